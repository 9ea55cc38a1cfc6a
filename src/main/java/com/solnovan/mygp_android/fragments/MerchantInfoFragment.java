/*
 * Shows one merchant's profile for the signed-in member. Once the view exists, it asks the server,
 * through General, about the merchant set by storeData. It fills the labels and the follow and
 * call buttons from the first record of the reply, and only then builds a five-page pager that
 * gives each page the merchant id. The follow button confirms, sends a like request and relabels
 * itself, while the call button opens the dialer on the shown number. The merchant id survives
 * recreation through the saved state. The static thisFragment, noti and SN hand this screen and
 * reply values to the pages as they are built.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantInfoFragment extends Fragment {
	Context context;
	/**
	 * Set to the instance whose view was created last; every pager page receives it as its parent.
	 */
	static Fragment thisFragment;
	General general = new General();
	
	Button btnLike;
	Button btnCall;
	ImageView imgComp;
	TextView lblMerchantName;
	TextView lblRank;
	TextView lblLocation;
	TextView lblCredit;
	
	/** Pager */
	ViewPager vp;
	TitlePageIndicator indicator;
	MerchantPageAdapter pAdapter;
	/**
	 * The page the pager opens on, 1 (eFlyer) unless storeStarter changes it; positions run from 0
	 * to 4 as in getPageTitle.
	 */
	int currentItemIndex = 1;
	
	/**
	 * data is this screen's merchant, from storeData; it must be set before the view is created
	 * because initData sends it. noti and SN are static, so all instances share them and the
	 * latest answer wins.
	 */
	String data;
	static String noti;
	static String SN;
	
	Activity activity;
	/**
	 * Taken from the host in onAttach; its latitude and longitude go with both the info request
	 * and the follow request.
	 */
	GPSTracker gps;
	/**
	 * Shown when initData starts and cancelled by either response callback before anything else
	 * runs.
	 */
	ProgressDialog progress;
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);	
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be MainActivity or the cast below throws; context, activity and gps all
		// come from here, so nothing that uses them may run before attachment.
		context = activity;
		this.activity = activity;
		gps = ((MainActivity)getActivity()).getGPS();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.merchantinfo, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // A screen that the fragment manager restores takes its merchant back from its saved state.
        if (savedInstanceState != null)
            data = savedInstanceState.getString("merchant");
        // initData only starts an asynchronous request and the pager is built in its success
        // callback, which runs after this method returns, so thisFragment is set before any page
        // reads it.
        try {
            initControl(view);
        	initData();
        	
        	thisFragment = MerchantInfoFragment.this;
        } catch (Exception ex) {
        }
    }
	
    protected void initControl(View view) {
    	imgComp = (ImageView)view.findViewById(R.id.imgComp);
    	lblMerchantName = (TextView)view.findViewById(R.id.lblMerchantName);
    	lblRank = (TextView)view.findViewById(R.id.lblRank);
    	lblLocation = (TextView)view.findViewById(R.id.lblLocation);
    	lblCredit = (TextView)view.findViewById(R.id.lblCredit);
    	
    	btnLike = (Button)view.findViewById(R.id.btnLike);
    	btnCall = (Button)view.findViewById(R.id.btnCall);
    	
    	/** Pager */
    	vp = (ViewPager)view.findViewById(R.id.pager_merchant);
    	indicator = (TitlePageIndicator)view.findViewById(R.id.indicator);
    	
    	btnLike.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The label is the only follow state kept here. initData sets it to Followed and
				// disables the button; a successful follow below sets it too but leaves the button
				// enabled, so this alert answers later taps.
				if(btnLike.getText().equals("Followed")) 
					showAlert("", "You already followed this merchant!");
				else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setTitle("Confirm Follow?");
					alertDialogBuilder
						.setMessage("Are you sure to follow this merchant?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// Sends the session member id, this merchant and the current
								// position; on success only the label changes and the reply body
								// is not read.
								general.Apps_MemberLikeMerchant(general.Session_GetMemID(context), data, gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler() {
									@Override
									public void onFailure(Throwable arg0, String arg1) {
										super.onFailure(arg0, arg1);
										showAlert("Fail", "Please check your internet status and try again!");
									}
									@Override
									public void onSuccess(String response) {
										try {
											btnLike.setText("Followed");
											showAlert("Success", "Follow Successful!");
										} catch(Exception ex) {}
									}
								});
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						});
	
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});
    	
    	btnCall.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is the phone number set by initData, so a label of 0123 dials
				// tel:0123; ACTION_DIAL only opens the dialer with the number filled in and places
				// no call.
				String number = "tel:" + btnCall.getText().toString();
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
				startActivity(phoneIntent);			
			}
		});
    }
    
    protected void loadPagerViewer() {
    	pAdapter = new MerchantPageAdapter(getChildFragmentManager(), data);
    	
    	/** Viewer */
		vp.setOffscreenPageLimit(4);
		vp.setAdapter(pAdapter);
		
		indicator.setViewPager(vp);
		// Must follow setAdapter and setViewPager; with the default index 1 the screen opens on
		// the eFlyer page.
		vp.setCurrentItem(currentItemIndex);
		
		// Sizes are given in dp and turned into pixels: at density 2.0 the footer line is 2 px and
		// the indicator 3 × 2 = 6 px.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setBackgroundColor(0xFFFFFF);
		indicator.setFooterColor(0xFFAA2222);
		indicator.setFooterLineHeight(1 * density); //1dp
		indicator.setFooterIndicatorHeight(3 * density); //3dp
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		// Unselected titles use a lower alpha byte than the selected one, which is also bold.
		indicator.setTextColor(0xAA000000);
		indicator.setSelectedColor(0xFF000000);
		indicator.setSelectedBold(true);
    }
    
    protected void initData() {
    	progress = ProgressDialog.show(context, "", "Loading merchant information...", true);
    	
    	general.Apps_MembershipInfoGet(general.Session_GetMemID(context), data, gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				progress.cancel();
				showAlert("Fail", "Please check your internet status and try again!");
			}
			
			@Override
			public void onSuccess(String response) {
				try {					
					progress.cancel();
					
					// General turns the XML reply into a JSON array, and only its first record is
					// used.
					JSONArray result = general.XMLtoJsonArray(response);
					JSONObject node;

			        // An empty array gets its own message; a missing key or a parse error lands in
			        // the catch below instead.
			        if (result.length() > 0) {
			        	node = (JSONObject) result.get(0);
			        	
			        	/**Data*/
			        	String htmlText = Html.fromHtml(node.getString("Mer_CompName")).toString();
						String pts = node.getString("wal_value");
						
						lblMerchantName.setText(htmlText);
						lblRank.setText(node.getString("Rnk_Name"));
						// For example, wal_value 120 with Type_Unit pts shows as 120 pts.
						lblCredit.setText(pts + " " + node.getString("Type_Unit"));
						
						// Spaces in the distance are dropped, so state StateA with distance 2.5 km
						// gives StateA (2.5km).
						lblLocation.setText(node.getString("Mer_State") + " (" + node.getString("distance").replace(" ", "") + ")");
						// noti, SN and the name label must be set before loadPagerViewer, because
						// the More page reads them when it is created.
						SN = node.getString("Mer_SN");
						
						String ID = node.getString("ID");
						// A numeric ID in the reply shows the button as Followed and disabled; any
						// other ID offers Follow.
						if(general.isNumeric(ID)) {
							btnLike.setText("Followed");
							btnLike.setEnabled(false);
						} else {
							btnLike.setText("Follow");
							btnLike.setEnabled(true);
						}
						
						btnLike.setVisibility(View.VISIBLE);
						
						String MerType = node.getString("Mer_Type");
						// Only the second character of Mer_Type decides: 01 shows the credit label
						// and 00 hides it; a value shorter than two characters throws and ends in
						// the catch with the connection alert.
						if(!(MerType.charAt(1)+"").equals("1"))
							lblCredit.setVisibility(View.GONE);
						else
							lblCredit.setVisibility(View.VISIBLE);
						
						// Picasso loads the logo asynchronously into imgComp; an empty path leaves
						// the image as it was.
						if (node.getString("Mer_LogoPath").length() > 0)
							Picasso.with(context).load(node.getString("Mer_LogoPath")).into(imgComp);
						
						noti = node.getString("Mer_Noti");
						btnCall.setText(node.getString("Mer_Tel"));
						btnCall.setVisibility(View.VISIBLE);
						
						// Called only after a successful reply, so the pages see this reply's SN
						// and noti.
						loadPagerViewer();
			        } else
			        	showAlert("Fail", "Unable to get merchant information, please try again later!");
				} catch(Exception ex) {
					showAlert("Fail", "Please check your internet status and try again!");
				}
			}
		});
    }
    
    /**
     * Creates the five pages lazily as the pager asks for them, each a new fragment given pData
     * and the static thisFragment; the position decides both the page type and its title.
     */
    public class MerchantPageAdapter extends FragmentStatePagerAdapter {

    	/**
    	 * Stays null when the one-argument constructor is used.
    	 */
    	public String pData;
    	
    	@Override
        public int getItemPosition(Object object){
        	return super.getItemPosition(object);
        }
    	
    	public MerchantPageAdapter(FragmentManager fm) {
    		super(fm);
    	}
    	
    	public MerchantPageAdapter(FragmentManager fm, String rData) {
            super(fm);
            pData = rData;
        }

        @Override
        public Fragment getItem(int i) {
        	Fragment fragment;
        	
        	// Positions 1 and 2 use the same page type and differ only in the last argument: 0
        	// loads the terms page and 1 the about-us page.
        	if(i == 0) {
        		fragment = new MerchantGPSFragment();
        		((MerchantGPSFragment)fragment).newFragmentWithData(pData, thisFragment);
        	} else if(i == 1) {
        		fragment = new MerchantTermsFragment();
        		((MerchantTermsFragment)fragment).newFragmentWithData(pData, thisFragment, 0);
        	} else if(i == 2) {
        		fragment = new MerchantTermsFragment();
        		((MerchantTermsFragment)fragment).newFragmentWithData(pData, thisFragment, 1);
        	} else if(i == 3) {
        		fragment = new MerchantMoreFragment();
        		((MerchantMoreFragment)fragment).newFragmentWithData(pData, lblMerchantName.getText().toString(), noti, thisFragment, SN);
        	} else {
        		fragment = new MerchantVoucherFragment();
        		((MerchantVoucherFragment)fragment).newFragmentWithData(pData, thisFragment);
        	}
        	
        	return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
	    	String title;
	    	if(position == 0)
	    		title = "GPS";
	    	else if(position == 1)
	    		title = "eFlyer";
	    	else if(position == 2)
	        	title = "About Us";
	    	else if(position == 3)
	        	title = "More";
	    	else
	    		title = "eVoucher";
	    	
	    	return title;
	    }
        
        @Override
        public int getCount() {
        	return 5;
        }
    }
    
    /**
     * Stores the merchant id used by initData, the follow request and every pager page.
     */
    public void storeData(String DataID) { data = DataID; }
    /**
     * Chooses the opening page, for example 3 for More; loadPagerViewer reads it once when the
     * pager is built.
     */
    public void storeStarter(int index) { currentItemIndex = index; }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onViewCreated, which reads the same key back.
        outState.putString("merchant", data);
    }
    
    /**
     * Each alert has only an Ok button and cannot be dismissed with back or an outside tap.
     */
    private void showAlert(String title, String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		  });
	
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Hands the fragment to the host MainActivity's addFragment.
	 */
	protected void redirectFragment(Fragment fragment) { ((MainActivity)getActivity()).addFragment(fragment); }
}
