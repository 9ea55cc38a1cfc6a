/*
 * Shows one merchant web page in a WebView, the terms page with selection 0 and the about-us page
 * with 1, both addressed by the merchant id. A button opens the terms page in an outside browser.
 * The parent pager sets the id, parent and selection through newFragmentWithData before the view
 * exists, and only the id is saved and restored. Links opened from the page go through photoWVC:
 * image links become an in-app gallery page, waze links go to that app or its store listing, and
 * every other link goes to an outside viewer.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;

public class MerchantTermsFragment extends Fragment {
	Context context;
	/**
	 * Static, so the page set up last decides the parent for all instances.
	 */
	static Fragment parentFragment;
	Activity activity;
	
	/**
	 * Each page's own merchant and addresses. URL is recomputed in each initData before loading.
	 */
	String data;
	String URL;
	String termsURL;
	
	WebView wv;
	
	Button btnSmall;
	Button btnMedium;
	Button btnLarge;
	Button btnTerm;
	
	/**
	 * 0 picks the terms page and 1 the about-us page; any other value loads the terms page.
	 */
	int selection = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = activity;
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.merchant_term, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // A page that the fragment manager restores takes its merchant back from its saved state.
        if (savedInstanceState != null)
            data = savedInstanceState.getString("merchant");
        try {
            initControl(view);
        	initData();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("merchant", data);
    }
	
    protected void initControl(View view) {
    	wv = (WebView)view.findViewById(R.id.wvTerms);
    	btnTerm = (Button)view.findViewById(R.id.btnTerm);
    	
    	btnTerm.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// termsURL is always the terms page, whatever the selection.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsURL));
				startActivity(browserIntent);
			}
		});
    }
    
    protected void initData() {
    	// The pages' address is a setting: the system property "mygp.web".
    	String web = System.getProperty("mygp.web", "http://m.rewardpoint.example/");
    	// With the default address and data 42, URL ends in mr/mobileterms.aspx?WTID=42, or in
    	// mr/mobileaboutus.aspx?WTID=42 for selection 1.
    	URL = web + "mr/mobileterms.aspx?WTID=" + data;
    	termsURL = web + "mr/MRTerms.aspx?WTID=" + data;
    	if(selection == 1)
    		URL = web + "mr/mobileaboutus.aspx?WTID=" + data;
    	
    	wv.setPadding(0, 0, 0, 0);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.setScrollbarFadingEnabled(false);
		
		// Loading is asynchronous, so the client set below is in place before the user can tap a
		// link on the page.
		wv.loadUrl(URL);
		wv.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
		
		photoWVC wvc = new photoWVC();
		wv.setWebViewClient(wvc);
    }
    
    protected void selectButton(Button btn) {
    	btnSmall.setSelected(false);
    	btnMedium.setSelected(false);
    	btnLarge.setSelected(false);
    	
    	btn.setSelected(true);
    }
    
    protected class photoWVC extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The suffix check is case-sensitive, so a link ending in .PNG goes to the outside
			// viewer instead of the gallery.
			if(url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) {
				PhotoGalleryFullFragment bf = new PhotoGalleryFullFragment();
				// The gallery page receives the merchant id and the image address.
				bf.StoreData(data, url, "0");
				redirectFragment(bf);
			} else {
				if(url.startsWith("waze://")) {
					// startActivity throws ActivityNotFoundException when no app handles the waze
					// scheme; the fallback then tries the store app and, failing that, the store
					// web page.
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch(Exception ex) {
						try {
					        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
					    } catch (ActivityNotFoundException anfe) {
					        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.waze")));
					    }
					}
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			}
			
			// Returning true stops the WebView from following any link itself, so the shown page
			// stays the one loaded by initData.
			return true;
		}
	}
    
    /**
     * Returns this for chaining; initData reads data and selection when the view is created.
     */
    public Fragment newFragmentWithData(String d, Fragment f, int sel) {
    	data = d;
    	parentFragment = f;
    	selection = sel;
    	return this;
    }
    
    protected void redirectFragment(Fragment fragment) { ((MainActivity)getActivity()).addFragment(fragment); }
}
