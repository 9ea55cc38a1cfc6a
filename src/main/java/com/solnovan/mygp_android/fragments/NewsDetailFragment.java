/*
 * Shows one news item taken from a JSON object passed through storeData. The object is static, so
 * every instance shows the one stored last. Once the view exists, initData fills the title,
 * merchant name and logo, and shows the message in a zoomable WebView. It also reports the view to
 * the server with member, location and device details. The merchant button opens a popup menu that
 * either shares a link through the system chooser or opens MerchantInfoFragment for the ID kept on
 * the button's tag.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.lib.PopUpMenu;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailFragment extends Fragment {

	Context context;
	GPSTracker gps;
	General general = new General();
	Activity activity;
	
	Button btnViewMerchant;
	TextView lblMerName, lblTitle;
	ImageView imgNews;
	WebView webNews;
	
	/**
	 * Static and shared by all instances; it must be set before the view is created.
	 */
	static JSONObject data;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = activity;
        // Assumes the host is MainActivity.
        gps = ((MainActivity)getActivity()).getGPS();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(
        	R.layout.news_detail, container, false);
    }
	
	@Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// Any exception, including a null data object, is ignored and leaves the screen partly
    	// filled.
    	try
    	{
	    	initControl(view);
	        initData();
    	}
    	catch (Exception e) { }
    }
	
	protected void initControl(View view)
	{
		imgNews = (ImageView) view.findViewById(R.id.imageView_News);
		lblMerName = (TextView) view.findViewById(R.id.lblMerchantName_news);
		lblTitle = (TextView) view.findViewById(R.id.lblTitle_news);
		btnViewMerchant = (Button) view.findViewById(R.id.btnViewMerchant_news);
		
		webNews = (WebView) view.findViewById(R.id.webView_news);
		
		btnViewMerchant.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openMenu();			
			}
		});
	}
	
	protected void openMenu()
	{
		// The item IDs 1 and 2 added here are the ones onMenuItemClick checks.
		PopUpMenu menu = new PopUpMenu(activity, btnViewMerchant); 
		menu.getMenu().add(1, 1, 1, "Share").setIcon(R.drawable.share);
		menu.getMenu().add(2, 2, 2, "View This Merchant").setIcon(R.drawable.view);
		
		menu.setShowIcon(true);
		
	    menu.setOnMenuItemClickListener(new PopUpMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem mi) {
				try {
					if (mi.getItemId() == 1)
					{

						// A missing key throws JSONException, which is printed, and nothing is
						// shared.
						String title = data.getString("Title");
						String ID = data.getString("ID");
						String SN = data.getString("SN");
						
						String msg = shareNewsText(ID, SN, title);
						
						Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						startActivity(Intent.createChooser(sharingIntent, "Share To:"));
					}
					else if (mi.getItemId() == 2)
					{
						Fragment f = Fragment.instantiate(getContext(), MerchantInfoFragment.class.getName());
						((MerchantInfoFragment)f).storeData(btnViewMerchant.getTag().toString());
						redirectFragment(f);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Returns false for every item.
				return false;
			}
		});
	    
	    menu.show(); 
	}
	
	protected String shareNewsText(String ID, String SN, String title)
	{
		// SN goes into m and ID into g exactly as given; for example, SN "12" and ID "7" give
		// "...?m=12&g=7".
		String URL = "http://m.pointly.example/mr/mad.aspx?m=" + SN + "&g=" + ID;
		
		return "Hey, check out: " + title + " - " + URL + "\n\n" + "Download Pointly Online Loyalty apps by clicking this link http://d.pointly.example"; 
	}
	
	protected void redirectFragment(Fragment f)
	{
        ((MainActivity) getActivity()).addFragment(f);
	}
	
	protected void initData()
	{
		try
		{
			// The Spanned result is set as is, so simple formatting survives here, unlike in the
			// message body.
			lblTitle.setText(Html.fromHtml(data.getString("Title")));
			lblMerName.setText(Html.fromHtml(data.getString("Mer_CompName")));
			
			btnViewMerchant.setTag(data.getString("WalTypeID"));
			// The logo is only requested when its path is non-empty.
			if (data.getString("Mer_LogoPath").length() > 0)
				Picasso.with(context).load(data.getString("Mer_LogoPath")).into(imgNews);
			
			// The message is reduced to plain text and then wrapped in a page whose viewport
			// allows zoom from 1 to 10.
			String html = Html.fromHtml(data.getString("Msg")).toString();
			html = "</html><head><meta name='viewport' content='initial-scale=1.0,minimum-scale=1.0,maximum-scale=10.0' /></head><body>" + html + "</body></html>";
			
			webNews.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
			// Overview mode and a wide viewport make the page fit the view width, with zoom
			// controls enabled.
			webNews.getSettings().setLoadWithOverviewMode(true);
			webNews.getSettings().setUseWideViewPort(true);
			
			webNews.getSettings().setSupportZoom(true);
			webNews.getSettings().setBuiltInZoomControls(true);
			
			String pNewsID = data.getString("ID");
			// Records the view with the news ID, member ID, coordinates, the wlan0 MAC and the
			// stored public IP; the null handler means the reply is ignored.
			general.Apps_News_ViewAdd(pNewsID, 
					general.Session_GetMemID(context), 
					gps.getLatitude(), 
					gps.getLongitude(), 
					General.getMACAddress("wlan0"), 
					general.Session_GetPublicIP(context), 
					null);
		}
		catch (JSONException e) {
			// A missing key stops initData at that point, so the view record is skipped too.
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the static field shared by every instance.
	 */
	public void storeData(JSONObject data){
		this.data = data;
	}
	
	private void showAlert(String title, String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
 
		// set title
		alertDialogBuilder.setTitle(title);
 
		// set dialog message
		alertDialogBuilder
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// close the dialog
					dialog.cancel();
				}
			  });
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
	}
}
