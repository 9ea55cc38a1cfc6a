/*
 * Runs the app's main list screen: a scrolling list of vouchers, merchants or promotions, an
 * auto-sliding ad pager, a three-cell header grid, a floating satellite menu and the filter and
 * rating dialogs. Filter state lives in static fields, so it outlasts a recreated view and other
 * screens can read it through the getters. On start, loadInitData runs a chain of requests that
 * fill session settings and end in actionAfterInitData, which calls spinnerChange and so loadData.
 * loadData picks the loader from currentMenuSelectID and pages through results with currentpage
 * and loadmore. VoucherArrayAdapter draws voucher or merchant cards depending on its selection.
 * Actions that need a login store their argument in pCustomParam through askLogin, and
 * runCustomAction replays them after the login.
 */
package com.solnovan.mygp_android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.lib.CallBackHappening;
import com.solnovan.mygp_android.lib.LinkMovementMethodExt;
import com.solnovan.mygp_android.lib.PopUpMenu;
import com.solnovan.mygp_android.satmenu.SatelliteMenu;
import com.solnovan.mygp_android.satmenu.SatelliteMenuItem;
import com.solnovan.mygp_android.widget.AutoResizeTextView;
import com.solnovan.mygp_android.widget.SimpleGridAdapter;
import com.solnovan.mygp_android.widget.SimpleMenuAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields below keep filter state across view rebuilds and across instances. Instance fields
 * hold views, dialogs, adapters and timers tied to one view hierarchy, and they are only valid
 * after initControl has bound them.
 */
public class FirstFragment extends Fragment {
	

	/**
	 * loadData maps this to a list: "0" loads vouchers, "1" merchants in section 2, "2" merchants
	 * in section 1 and "3" happenings in section 2. adapterValueChangeBySpinner also parses it
	 * into the adapter's card style, so it must stay numeric.
	 */
	static String currentMenuSelectID = "1";//Main menu id current selection
	static String currentMenuSelectTypeID = "1";//Main menu type id current selection
	static String currentMenuSelectString = "";//Main menu text current selection
	/**
	 * Holds the page to request next. Every non-empty response increments it, so after page 1
	 * arrives it is 2. The scroll listener only asks for more when it is above 1, and every loader
	 * replaces the adapter instead of appending when it is 1.
	 */
	static int currentpage = 1;//Paging for listview
	static int currentCategory = 0;//The category id current selection
	static int currentCategoryUplineID = 0;//The category upline id current selection
	static String currentSearch = "";//The search text current selection
	static String currentCategorySearch = "";//The category text current selection
	
	/**
	 * An empty value is replaced with "-1" by loadData before any request. filterClean and
	 * spinnerChange reset it to the stored default location ID.
	 */
	static String currentLocation = "";//The location id current selection
	static String currentLocationSearch = "";//The location text current selection
	/**
	 * "1" means nearest and "2" latest; filterSort also offers "3" under menu "3".
	 * currentSortSearch holds the chosen label, and an empty label tells makeSearchMenu that the
	 * default sort is in use.
	 */
	static String currentSort = "";//The sorting id current selection
	static String currentSortSearch = "";//The sorting text current selection
	
	//DATA FOR OTHER PAGE TO SHARE DATA
	public static Object pCustomParam = null;//Param variable for other fragment to share
	

	/**
	 * Each dialog is kept because a listener created before it exists must close it later. The
	 * section grid cancels sectionMenu, the keyboard search action cancels adText, and the rating
	 * Submit handler or the profile image dismisses alertRating.
	 */
	AlertDialog sectionMenu,adText,alertRating;
	/**
	 * Null until activateAutoSlide first runs. stopAutoSlide cancels it but never clears it, so a
	 * non-null timer means ads were shown at least once, and onResume and the pager listener use
	 * that to decide whether to restart sliding.
	 */
	Timer timer;
	PopUpMenu menu,menumerchant;
	
	Context context;
	VoucherArrayAdapter adapter;
	SimpleGridAdapter sga;
	
	GPSTracker gps;
	
	ListView listMenu;
	
	ViewPager vp;
	CirclePageIndicator indi;
	
	PullToRefreshListView listview;
	View popUpMenu;
	View mainView;
	
	SimpleGridAdapter simHeader;
	GridView gvHeader;
	
	LinearLayout panelLoading,panelTop;
	
	ProgressBar pbAds;
	
	SatelliteMenu satMenu;
	View satBack;
	LinearLayout pnlRefresh;
	
	RelativeLayout prbLoad;
	
	ProgressDialog progress;
	
	General general = new General(); 
	int defaultSelectionPage = 0;
	
	
	/**
	 * Mirrors the pager's scroll state as reported by the indicator. turnNextSlide moves only
	 * while it equals SCROLL_STATE_IDLE, so an auto-turn never fights a finger drag.
	 */
	int vpStateNow = 0;//state for autochange image in viewpager
	/**
	 * Milliseconds between automatic slides. It is also the first delay, the timer period and the
	 * maximum of the ad progress bar, so all three stay in step.
	 */
	int ADS_TURN_MS = 5000;
	/**
	 * Gates the next-page request. initControl sets it false, each successful response sets it
	 * true, and an empty page sets it false. The scroll listener clears it before firing, so only
	 * one next-page request is in flight at a time.
	 */
	boolean loadmore;//loadmore & panelLoading are for loading the next page
	
	
	/**
	 * Rows of the floating ad's children. Satellite item ids are their indexes here, so
	 * eventOccured can look a tapped item up directly.
	 */
	JSONArray floatingAdItems = null;
	JSONObject floatingAd = null;
	/**
	 * The smallest first-visible row index at which the floating menu appears. Closing the menu
	 * adds 30, so from the start value of 3 it next shows only when the first visible row is 33 or
	 * more.
	 */
	int floatingAdsDisplayOn = 3;
	
	@Override
	public void onResume() {
		if(timer!=null){
			activateAutoSlide();
		}
		super.onResume();
	}
	
	
	@Override
	public void onPause() {
		stopAutoSlide();
		super.onPause();
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden){
			stopAutoSlide();
		}else {
			activateAutoSlide();
		}
	}	

	/**
	 * Passed to Session_isNotifyDate in initControl to decide whether the rating prompt is due.
	 */
	long askingDays = 2;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		context = activity;
		loadmore = true;
		gps = ((MainActivity)getActivity()).getGPS();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { //Simply attach fragment xml of yours to fragment
		mainView = inflater.inflate(R.layout.voucherlist, container, false);
		
		return mainView;

	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initControl(view); //Then, init all controls
		loadInitData(true);
		checkVersion();
	}
	
	ProgressDialog pdURL;
	/**
	 * Handles a launch through an ACTION_VIEW intent with data. The link is sent to
	 * Apps_URLDecipher, and the first result row's AppAction and pParam are dispatched through
	 * redirectByActionType. loadHappenings calls this after each page, so the intent is checked
	 * more than once.
	 */
	protected void loadFromURL(){
		try{
			Intent intent = getActivity().getIntent();
			String action = intent.getAction();
	
			if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
				pdURL = ProgressDialog.show(context, "", "Loading From URL...");
				String dataURL = intent.getData().toString();
				// Clearing the intent data makes later calls find nothing, so one incoming link is
				// handled only once.
				getActivity().getIntent().setData(null);
				
				general.Apps_URLDecipher(dataURL, new AsyncHttpResponseHandler(){
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						pdURL.dismiss();
					}
					@Override
					public void onSuccess(String response) {
						try{
							pdURL.dismiss();
							JSONArray result = general.XMLtoJsonArray(response);
							// An empty result, or a parse error caught below, leaves the user on
							// the list with the progress dialog already closed.
							if(result.length()>0){
								JSONObject d = result.getJSONObject(0);
								redirectByActionType(d.getString("AppAction"),d.getString("pParam"));
							}
						}catch(Exception ex){

						}
					}
				});
			    
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Dispatches an action code from an ad, a floating menu item or a link. "WEB", and any code
	 * not listed, opens ActionParam in a browser. "MERCHANT" and "GPS" open merchant info, "NEWS"
	 * stores the parameter as the mail ID and opens news, and "PROMO" runs a text search.
	 * "VOUCHER" opens the voucher detail when the parameter is numeric and otherwise searches for
	 * it under menu "0".
	 */
	protected void redirectByActionType(String ActionType,String ActionParam){
		if(ActionType.equals("WEB")){	
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ActionParam));
			startActivity(browserIntent);
		}else if(ActionType.equals("MERCHANT")){
			Fragment fragment = Fragment.instantiate(getContext(), MerchantInfoFragment.class.getName());
			((MerchantInfoFragment) fragment).storeData(String.valueOf(ActionParam));
			redirectFragment(fragment);
		}else if(ActionType.equals("VOUCHER")){
			if(general.isNumeric(ActionParam)){
				Fragment fragment = Fragment.instantiate(getContext(), VoucherDetailFragment.class.getName());
				((VoucherDetailFragment) fragment).storePromo(ActionParam);
				redirectFragment(fragment);
			}else{
				try{
					// A non-numeric voucher parameter is treated as search text. The menu entry
					// with MenuID "0" becomes the current menu, and putTextParameter reloads the
					// list with the text. If no entry has that ID, nothing happens.
					JSONArray menu = new JSONArray(general.Session_getMenuList(context));
					if(menu.length()>0){
						for(int i=0;i<menu.length();i++){
							JSONObject d = (JSONObject) menu.get(i);
							if(d.getString("MenuID").equals("0")){
								currentMenuSelectID = d.getString("MenuID");
								currentMenuSelectString = d.getString("MenuName");
								currentMenuSelectTypeID = d.getString("TypeID");
								makeHeader();
								putTextParameter(ActionParam);
							}
						}
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
			}
		}
		else if(ActionType.equals("PROMO")){
			putTextParameter(ActionParam);
		}else if(ActionType.equals("NEWS")){
			// The mail ID is written to the session before the news screen is added.
			general.Session_SetMailID(context, ActionParam);
			Fragment fragment = Fragment.instantiate(getContext(), NewsFragment.class.getName());
			redirectFragment(fragment);
		}else if(ActionType.equals("GPS")){
			// Opens the same screen as "MERCHANT" but also passes a starter value of 0 through
			// storeStarter.
			Fragment fragment = Fragment.instantiate(getContext(), MerchantInfoFragment.class.getName());
			((MerchantInfoFragment) fragment).storeData(String.valueOf(ActionParam));
			((MerchantInfoFragment) fragment).storeStarter(0);
			redirectFragment(fragment);
		} 
		else{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ActionParam));
			startActivity(browserIntent);
		}

	}
	
	protected void checkVersion(){
		// Fetches the setting with code "1003". Its Set_Value is read as the newest version code
		// and compared with the installed one; for example, installed 41 against "42" shows the
		// update dialog with Set_Desc as the version name. A missing row or a non-numeric value is
		// ignored without notice.
		general.App_Setting_ByCode("1003", new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try{
					JSONArray result = general.XMLtoJsonArray(response);
					if(result.length()>0){
						JSONObject d = result.getJSONObject(0);
						int versionNow = context.getPackageManager()
							    .getPackageInfo(context.getPackageName(), 0).versionCode;
						int versionOfDB = Integer.parseInt(d.getString("Set_Value"));
						String versionName = d.getString("Set_Desc");

						if(versionNow<versionOfDB){
							notifyUpdate(versionName);
						}
					}
				}catch(Exception ex){
				}
			}
		});
	}

	protected void notifyRating(){
		// "Yes" and "No thanks" both clear the rating-check flag in the session, while "Not now"
		// only closes the dialog and leaves the flag for a later prompt.
		final CharSequence[] items = { "Yes", "Not now", "No thanks" };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rate Loyalbox on Play Store");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        if (item == 0) {
		        	general.Session_setRatingCheck(context, false);
		        	String appPackageName = context.getPackageName();
		        	// The market: URI is tried first. If no app handles it,
		        	// ActivityNotFoundException falls back to the store's web address for the same
		        	// package name.
		        	try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
					}
		        	
		        } else if (item == 1) {
		        	dialog.cancel();
		        }  else if (item == 2) {
		        	general.Session_setRatingCheck(context, false);
		        	dialog.cancel();
		        }
		    }
		});
		builder.create().show();
	}

	
	/**
	 * "Update Now" opens the store page with the same market-then-web fallback as notifyRating.
	 * "Later" only closes the dialog, so the check repeats on the next view creation.
	 */
	protected void notifyUpdate(String versionName){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		
		alertDialogBuilder.setTitle("Update available!");
		alertDialogBuilder.setMessage("A new version of Loyalbox Online Loyalty is available. Please update to version "+versionName+" now.")
		.setPositiveButton("Update Now",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String appPackageName = context.getPackageName();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
				
			}
		})
		.setNegativeButton("Later",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.cancel();
			}
		});
		alertDialogBuilder.create().show();
	}

	public void openTheMenu(){
		// Shows the header bar before the popup. menu is built by makeSearchMenu inside loadData,
		// so it is null until the first load has started.
		toggleCardBar(true);
		menu.show();
	}
	
	protected void initControl(View root){
		// An empty stored value is replaced with "1", which turns on the row slide-in animation
		// the adapter checks in both card builders.
		if(general.Session_GetAnimation(context).equals("")){
			general.Session_SetAnimation(context, "1");
		}
		listview = (PullToRefreshListView) root.findViewById(R.id.listvoucher);
		panelTop = (LinearLayout) root.findViewById(R.id.header_layout);
		gvHeader = (GridView) root.findViewById(R.id.gvHeader);
		satMenu = (SatelliteMenu) root.findViewById(R.id.satMenu);
		satBack = (View) root.findViewById(R.id.satBack);
		pnlRefresh = (LinearLayout) root.findViewById(R.id.pnlRefresh);
		// Stays hidden until startRefreshCount's ten-minute delay runs out. A tap reloads page 1
		// with the full-screen loader showing.
		pnlRefresh.setVisibility(View.INVISIBLE);
		pnlRefresh.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				currentpage = 1;
				prbLoad.setVisibility(View.VISIBLE);
				loadData();
			}
			
		});
		prbLoad = (RelativeLayout) root.findViewById(R.id.prgLoad);
		
		// The floating menu starts hidden and is revealed by the scroll listener once the first
		// visible row reaches floatingAdsDisplayOn and an ad exists.
		satMenu.initSize(getActivity());
		satMenu.setVisibility(View.INVISIBLE);
		// The main image dims the screen behind the menu and then opens or closes the satellite
		// items.
		satMenu.getImageMain().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				toggleSatBack();
				satMenu.onClick();
			}
			
		});
		satMenu.getImageClose().setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				toggleSatBack();
				setFloatAppearOut(satMenu);
				satMenu.removeBubblePop();
				
				//HIDE FLOATING ADS UNTIL 30 MORE ROWS ARE SCROLLED
				floatingAdsDisplayOn = floatingAdsDisplayOn + 30;
			}
			
			
		});
		
		// The id given here is the item's index in floatingAdItems, as makeFloatingAds assigns it,
		// so the row's ActionType and ItemParam drive redirectByActionType.
		satMenu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
			
			@Override
			public void eventOccured(int id) {
				toggleSatBack();
				try {
					JSONObject jsonData = floatingAdItems.getJSONObject(id);
					String adsActionType = jsonData.getString("ActionType");
					String adsActionParam = jsonData.getString("ItemParam");
					redirectByActionType(adsActionType, adsActionParam);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		// While the backdrop is visible it stops its parent from intercepting touches. It returns
		// true in every case, so touches that reach it go no further.
		satBack.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me)
			{
				if(satBack.getVisibility()==View.VISIBLE){
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}
		});
		
		ListView l = listview.getRefreshableView();	
		// A blank header row inside the list carries the ad progress bar, so the bar scrolls away
		// with the list.
		ViewGroup hv = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_blank, null);
		l.addHeaderView(hv);
		
		vp = (ViewPager) root.findViewById(R.id.pager_top);
		indi = (CirclePageIndicator) root.findViewById(R.id.indicator_top);
		// The bar sits below the pager with a top margin of -10, overlapping the pager's bottom
		// edge.
		LayoutParams pbParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pbParam.addRule(android.widget.RelativeLayout.BELOW, R.id.pager_top);
		pbParam.topMargin = -10;
		pbAds = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		pbAds.setLayoutParams(pbParam);
		
		hv.addView(pbAds);
		
		indi.setStrokeColor(getResources().getColor(R.color.background_holo_dark));
		indi.setFillColor(getResources().getColor(R.color.holo_red_dark));
		
		// A drag stops auto-sliding. Going back to idle restarts it, but only after the timer
		// exists, since before that no ads have loaded.
		indi.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				vpStateNow = state;
				if(vpStateNow==ViewPager.SCROLL_STATE_IDLE){
					if(timer!=null){
						activateAutoSlide();
					}
				}else{
					stopAutoSlide();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				
			}
		});
		// The pager height comes from a stored session value, not from the layout.
		int size = general.Session_GetAdsHeight(context);
		vp.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,size));
		
		// The footer's loading panel is shown while a next-page request runs and hidden by every
		// loader when it answers.
		View fv = LayoutInflater.from(context).inflate(R.layout.row_loading_lite, null);
		l.addFooterView(fv);
		panelLoading = (LinearLayout) fv.findViewById(R.id.panelLoadinglite);
		panelLoading.setVisibility(View.INVISIBLE);
		
		// Next-page loading stays off until the first successful response turns it on.
		loadmore = false;
		// Pulling down hides the header bar and reloads from page 1. Each loader calls
		// onRefreshComplete when it answers, whether it succeeds or fails.
		listview.setOnRefreshListener(new OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				panelTop.setVisibility(View.INVISIBLE);
				currentpage = 1;
				loadData();
			}
			
		});
		
		// Runs on every scroll step but does nothing while the full-screen loader prbLoad is
		// visible, which covers a first-page load.
		listview.setOnScrollListener(new OnScrollListener(){
			int lastInScreen; 
			int lastVisibleItem = 0;
			int totalItemCount;
				
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
 
	            if(prbLoad.getVisibility()==View.INVISIBLE){

	            	// Counts include the header and footer rows. For example, first visible 18
	            	// with 7 visible and 25 in total gives 25 == 25, so a next page is requested
	            	// when loadmore is set and currentpage is above 1.
	            	lastInScreen = firstVisibleItem + visibleItemCount;
	            	this.totalItemCount = totalItemCount;
			        if((lastInScreen==totalItemCount)&&loadmore&&currentpage>1){
			        	panelLoading.setVisibility(View.VISIBLE);
			        	loadmore = false;
			        	loadData();
			        }
		        
			        // Scrolling down the list hides the header bar and scrolling up shows it.
			        // Equal indexes leave it as it is.
			        if(firstVisibleItem>lastVisibleItem){
				    	toggleCardBar(false);
			        }else if(firstVisibleItem <lastVisibleItem){
			    		toggleCardBar(true);
			        }
			        
			        lastVisibleItem = firstVisibleItem;
			        
			        
				    // The floating menu shows only past the threshold and when floatingAd has at
				    // least one key. Scrolling back above the threshold hides it again.
				    if(firstVisibleItem>=floatingAdsDisplayOn){
				    	if(floatingAd!=null && floatingAd.length()>0){
				    		setFloatAppearIn(satMenu);
					    	satMenu.showBubblePop();
				    	}
				    }else{
				    	setFloatAppearOut(satMenu);
				    	satMenu.removeBubblePop();
				    }

	            }
	         }
		});
		
		// Only the voucher menu "0" opens a detail screen. Two is subtracted from the list
		// position to get the adapter index, so a tap on a header row asks for a negative index,
		// which getJSONItem returns as null.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					JSONObject data = adapter.getJSONItem(position-2);
					if(data!=null && currentMenuSelectID.equals("0")){
						Fragment fragment = Fragment.instantiate(getContext(), VoucherDetailFragment.class.getName());
						((VoucherDetailFragment) fragment).storeData(data);
						redirectFragment(fragment);
					}
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
		});
		
		
		// Rebuilds the floating menu from any ad this instance already holds. On the first
		// creation floatingAd is still null and nothing is built.
		makeFloatingAds();
		
		// A first-load value of 0 opens the intro gallery and stores 1; loadAds later stores 2.
		// Once the intro has been shown, the rating prompt appears instead when
		// Session_isNotifyDate reports it due.
		int checkFirst = general.Session_GetFirstLoad(context);
		if(checkFirst==0){
			PhotoGalleryFullFragment bf = new PhotoGalleryFullFragment();
			bf.StoreData("3","","1");
			redirectFragment(bf);
			general.Session_SetFirstLoad(context, 1);
		}else{
			if(general.Session_isNotifyDate(context, askingDays)){
				notifyRating();
			}
		}
		
	}
	
	/**
	 * Fades the backdrop in over 500 ms. When hiding, it waits 1000 ms and fades over 100 ms,
	 * while the menu's own closing animation runs.
	 */
	private void toggleSatBack(){
		if(satBack.getVisibility()==View.INVISIBLE){
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
			fadeIn.setDuration(500);
			satBack.setAnimation(fadeIn);
			satBack.setVisibility(View.VISIBLE);
		}else{
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;
			fadeOut.setStartOffset(1000);
			fadeOut.setDuration(100);
			satBack.setAnimation(fadeOut);
			satBack.setVisibility(View.INVISIBLE);
		}
		
	}
	
	public void makeFloatingAds(){
		try{
			// floatingAd.length() counts keys, so an object without fields counts as no ad. Any
			// missing key or non-numeric distance aborts the whole setup and leaves the menu as it
			// was.
			if(satMenu!=null && floatingAd!=null && floatingAd.length()>0){
				String AdsIcon = floatingAd.getString("AdsIcon");
				String BuddleDesc = floatingAd.getString("BuddleDesc");
				String BubbleTextColor = floatingAd.getString("BubbleTextColor");
				String BubbleColor = floatingAd.getString("BubbleColor");
				String DisplayStyle = floatingAd.getString("DisplayStyle");
				int ItemFirstDistance = Integer.parseInt(floatingAd.getString("ItemFirstDistance"));
				int ItemDistance = Integer.parseInt(floatingAd.getString("ItemDistance"));
				
				
				// Each item gets its array index as its id, which is what eventOccured uses to
				// find the tapped row again.
				List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
			
				if(floatingAdItems!=null){
					for(int i=0;i<floatingAdItems.length(); i++){
						JSONObject fa = floatingAdItems.getJSONObject(i);
						items.add(new SatelliteMenuItem(i, fa.getString("ItemIcon"),fa.getString("ItemDesc")));
					}
				}
	
				// "LINEUP" and "LINERIGHT" choose line animations, and any other value, including
				// an empty one, gives an arc.
				if(DisplayStyle.equals("LINEUP")){
					satMenu.setAnimationType(SatelliteMenu.ANIMATION_LINE_UP);
				}else if(DisplayStyle.equals("LINERIGHT")){
					satMenu.setAnimationType(SatelliteMenu.ANIMATION_LINE_RIGHT);
				}else{
					satMenu.setAnimationType(SatelliteMenu.ANIMATION_ARC);
				}
				
				
				// Distances arrive in dp and are converted to pixels for the current screen.
				satMenu.setSatelliteDistance((int) general.dpToPxExactly(ItemDistance, context));
				satMenu.setSatelliteFirstDistance((int) general.dpToPxExactly(ItemFirstDistance, context));
				
				satMenu.setMainImage(AdsIcon);
				// Items are cleared before adding, so calling this again, as loadData does on
				// every load, does not duplicate them.
				satMenu.resetAllItems();
				satMenu.addItems(items);
				satMenu.setBubblePop(BuddleDesc, BubbleColor, BubbleTextColor);
			}
		}catch(Exception ex){}
		
	}
	
	/**
	 * Rebuilds the three header cells: the current section, the category and the location. The
	 * section icon URL comes from the menu entry whose MenuName equals the current section text,
	 * and the last match wins. Tapping the first cell opens the section picker, and the other two
	 * open the host's search block with 0 or 1.
	 */
	public void makeHeader(){
		String imgURL = "";
		
		try{
			JSONArray menu = new JSONArray(general.Session_getMenuList(context));
			if(menu.length()>0){
				for(int i=0;i<menu.length();i++){
					JSONObject d = (JSONObject) menu.get(i);
					if(currentMenuSelectString.equals(d.getString("MenuName"))){
						imgURL = d.getString("MenuIcon");
					}
				}
			}
		}catch(JSONException ex){}

		// Icons and colours are matched to the three header cells by position.
		int[] HEADERS_ICON = { R.drawable.hot, R.drawable.tag,R.drawable.pin };
		String[] HEADERS_COLORS = {"#3498db", "#e67e22", "#e74c3c" };
		
		ArrayList<String> numbers_ID = new ArrayList<String>();
		ArrayList<String> headerString = new ArrayList<String>();
		
		

		numbers_ID.add("1");
		headerString.add(currentMenuSelectString);
		 
		numbers_ID.add("2");
		// An empty category is written back to the static field as "All Category", which
		// makeSearchMenu treats as no category filter.
		if(currentCategorySearch.equals("")){
			currentCategorySearch = "All Category";
		}
		headerString.add(currentCategorySearch);
		
		numbers_ID.add("3");
		headerString.add(currentLocationSearch);
		 
		simHeader = new SimpleGridAdapter(context, headerString,HEADERS_ICON,HEADERS_COLORS,imgURL);

		gvHeader.setAdapter(simHeader);

		gvHeader.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if(position==0){
					makeSectionMenu();
				}else if(position==1){
					((MainActivity)getActivity()).openSearchBlock(0);
				}else if(position==2){
					((MainActivity)getActivity()).openSearchBlock(1);
				}
			}
			
		});
		
		// Without this, the pull-to-refresh list could take over a touch that starts on the header
		// grid. Returning false lets the grid still handle the click.
		gvHeader.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch of child view
	            v.getParent().requestDisallowInterceptTouchEvent(true);
	            return false;
			}
			
		});
	}
	
	/**
	 * Changes only the search text and keeps category, location and sort. It then restarts at page
	 * 1 with the loader shown and rebuilds the header before loading.
	 */
	public void putTextParameter(String searchStr){
		currentSearch = searchStr;
		currentpage = 1;
		prbLoad.setVisibility(View.VISIBLE);
		makeHeader();
		loadData();
	}
	
	/**
	 * Replaces the search, category, location and sort ID together and restarts at page 1.
	 * currentSortSearch is not touched, so the sort label in the search menu keeps its earlier
	 * value.
	 */
	public void putParameter(String searchStr,String locationID,String locationString,int categoryID,String categoryString,String sortID,int categoryUpLine){
		currentSearch = searchStr;
		currentCategory = categoryID;
		currentCategorySearch = categoryString;
		currentLocation = locationID;
		currentLocationSearch = locationString;
		currentSort = sortID;
		currentpage = 1;
		currentCategoryUplineID = categoryUpLine;
		prbLoad.setVisibility(View.VISIBLE);
		makeHeader();
		loadData();
	}
	
	/**
	 * Returns true only when the view was not already visible. The scroll listener calls this on
	 * every step, so this guard keeps the animation from restarting each time.
	 */
	public boolean setFloatAppearIn(View forView){
		boolean changed = false;
		if(forView.getVisibility()!=View.VISIBLE){
			forView.setVisibility(View.VISIBLE);
			forView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom));
			changed = true;
		}
		return changed;
	}
	
	public boolean setFloatAppearOut(View forView){
		boolean changed = false;
		// The slide-out animation starts before the view is marked invisible, so it still plays.
		if(forView.getVisibility()!=View.INVISIBLE){
			forView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom));
			forView.setVisibility(View.INVISIBLE);
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Sets the sort to the menu's default in both branches: "1" for menu "1" and "2" for every
	 * other menu. MainActivity.condition 0 means a full reset of location, category, search and
	 * page. Any other value is used once: it is set back to 0 and the page is stepped back by one,
	 * so after pages 1 and 2 have loaded (currentpage 3) page 2 is requested again.
	 */
	public void spinnerChange(){
		if(currentMenuSelectID.equals("1")){
			currentSort = "1";//Default Sort by nearest
		}else{
			currentSort = "2";//Default Sort by latest
		}
		
		if(MainActivity.condition==0){
			listview.setEnabled(false);
			currentLocationSearch = general.Session_GetDefaultLocationName(context);
			currentLocation = general.Session_GetDefaultLocationID(context);
			
			currentCategorySearch = "All Category";
			currentCategory = 0;
			currentpage = 1;
			currentSearch = "";
			currentSortSearch = "";
			prbLoad.setVisibility(View.VISIBLE);
		}else{
			MainActivity.condition = 0;
			
			if(currentpage>1){
				currentpage--;
			}
			prbLoad.setVisibility(View.VISIBLE);
		}
		loadData();
	}

	/**
	 * The getters return the static filter state as last written by putParameter, filterClean,
	 * spinnerChange or the dialogs.
	 */
	public String getCurrentSearchStr(){
		return currentSearch;
	}
	
	public int getCurrentCategoryID(){
		return currentCategory;
	}
	
	public int getCurrentCategoryUplineID(){
		return currentCategoryUplineID;
	}
	
	public String getCurrentCategoryString(){
		return currentCategorySearch;
	}
	
	public String getCurrentLocationID(){
		return currentLocation;
	}
	
	public String getCurrentLocationString(){
		return currentLocationSearch;
	}
	
	public String getCurrentSortID(){
		return currentSort;
	}
	
	/**
	 * Index into the stored menu list, used by initMainMenuList. A value past the end of that list
	 * makes menu.get throw, and the chain shows Retry.
	 */
	public void setDefaultPage(int index){
		 defaultSelectionPage = index;
	}
	
	/**
	 * Rebuilt on every loadData, so each label shows the filter in use at that moment. The
	 * location label keeps the same text in both branches; only glowIcon depends on the
	 * comparison.
	 */
	protected void makeSearchMenu(){
		boolean glowIcon = false;
		String searchText = currentSearch;
		// "Reset All" appears when any filter differs from its default. That means a non-empty
		// search or sort text, a category other than "All Category" (makeHeader's label for
		// none), or a location other than the stored default.
		if(!searchText.equals("")){
			glowIcon = true;
		}else{
			searchText = "Showing All";
		}
		
		String categoryStr = currentCategorySearch;
		if(!categoryStr.equals("") && !categoryStr.equals("All Category")){
			glowIcon = true;
		}else{
			categoryStr = "Showing All";
		}
		
		String locationStr = currentLocationSearch;
		if(!locationStr.equals(general.Session_GetDefaultLocationName(context))){
			glowIcon = true;
		}else{
			locationStr = general.Session_GetDefaultLocationName(context);
		}
		
		String sortStr = currentSortSearch;
		if(!sortStr.equals("")){
			glowIcon = true;
		}else{
			if(currentSort.equals("2")){
				sortStr = "Latest";
			}else{
				sortStr = "Nearest";
			}
		}
		
		// The list anchors the popup: it is shown whenever this screen is, while the header bar
		// slides away on scroll and the popup would close with it.
		menu = new PopUpMenu(context,listview);
		// The search item is left out of the voucher menu "0".
		if(!currentMenuSelectID.equals("0")){
			menu.getMenu().add(1, 1, 1, "Search: " + searchText).setIcon(R.drawable.search);
		}
		
		menu.getMenu().add(2, 2, 2, "Category: " +categoryStr).setIcon(R.drawable.tag);
		menu.getMenu().add(3, 3, 3, "Location: " + locationStr).setIcon(R.drawable.pin);
		menu.getMenu().add(4, 4, 4, "Sort by: " + sortStr).setIcon(R.drawable.books);
		if(glowIcon){
			menu.getMenu().add(5, 5, 5, "Reset All").setIcon(R.drawable.reset);
		}
		
		menu.setShowIcon(true);
		menu.setOnMenuItemClickListener(new PopUpMenu.OnMenuItemClickListener() {  
            // Item 1 opens the text search, 4 the sort picker and 5 a full reset. Category (2) and
            // location (3) do nothing here. Returning false leaves the event unconsumed.
            public boolean onMenuItemClick(MenuItem mi) {
            	if(mi.getItemId()==1){
            	 	searchText();
            	}else if(mi.getItemId()!=2 && mi.getItemId()!=3){
            		if(mi.getItemId()==4){
            			filterSort();
            		}else if(mi.getItemId()==5){
            			filterClean(true);
            		}
            	}
				return false;
            }
        });
	}
	
	/**
	 * Resets every filter to its default and restarts at page 1. The category text becomes "",
	 * which makeHeader shows as "All Category". With needReload false only the state changes, and
	 * the loader already shown waits for the caller's own load.
	 */
	public void filterClean(boolean needReload){
		currentLocationSearch = general.Session_GetDefaultLocationName(context);
		currentLocation = general.Session_GetDefaultLocationID(context);
		
		currentCategorySearch = "";
		currentCategory = 0;
		currentpage = 1;
		currentSearch = "";
		currentSortSearch = "";
		prbLoad.setVisibility(View.VISIBLE);
		
		if(currentMenuSelectID.equals("1")){
			currentSort = "1";
		}else{
			currentSort = "2";
		}
		if(needReload){
			makeHeader();
			loadData();
		}
	}
	
	/**
	 * Forces the soft keyboard open for the search box. Search, the keyboard's search action and
	 * Reset each restart at page 1 and reload, but they do not rebuild the header.
	 */
	protected void searchText(){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
		alert.setMessage("What do you want to search?");
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View dt = inflater.inflate(R.layout.dialog_textview, null);
		final EditText input = (EditText) dt.findViewById(R.id.txtSearchText);
		
		alert.setView(dt);

		input.setText(currentSearch);
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

		alert.setPositiveButton("Search", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.cancel();
		  currentSearch = input.getText().toString();
		  
		  currentpage = 1;
		  prbLoad.setVisibility(View.VISIBLE);
		  loadData();
		}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.cancel();
		}
		});

		alert.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.cancel();
		  currentSearch = "";
		  
		  currentpage = 1;
		  prbLoad.setVisibility(View.VISIBLE);
		  loadData();
		}
		});

		// The shown dialog is kept so the keyboard action below can cancel it the same way the
		// Search button does.
		adText = alert.show();
		
		input.setOnEditorActionListener(
			    new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
			            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			                adText.cancel();
			                currentSearch = v.getText().toString();
			                
							currentpage = 1;
							prbLoad.setVisibility(View.VISIBLE);
							loadData();
			                handled = true;
			            }
						return handled;
					}
			    });

	}
	
	/**
	 * The names and ids lists are parallel: "Nearest" is "1" and "Latest" is "2", and "Expired
	 * Soon" is "3" only under menu "3". A pick stores the label for the search menu and the id for
	 * requests, then reloads page 1.
	 */
	protected void filterSort(){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Sorting ");

        
        ArrayList<String> names = new ArrayList<String>();
        names.add("Nearest");
        names.add("Latest");
        if(currentMenuSelectID.equals("3")){
        	names.add("Expired Soon");
        }

        ArrayList<String> ids = new ArrayList<String>();
        ids.add("1");
        ids.add("2");
        if(currentMenuSelectID.equals("3")){
        	ids.add("3");
        }
        
        final SimpleMenuAdapter sim = new SimpleMenuAdapter(context,names,ids);
        
        alert.setAdapter(sim, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            	currentSortSearch = sim.getDesc(which);
			    currentSort = sim.getID(which);
			    currentpage = 1;
				prbLoad.setVisibility(View.VISIBLE);
				loadData();
            }
        });
        
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    		}
        });
        
        alert.show();
	}
	
	/**
	 * Shows every stored menu entry in a grid. A pick makes it the current section, rebuilds the
	 * header and calls spinnerChange, which resets the filters (unless MainActivity.condition is
	 * set) and reloads. The dialog closes after any tap, even when a login is requested first.
	 */
	protected void makeSectionMenu(){
		try{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			
			
			LayoutInflater inflater = LayoutInflater.from(context);
			View dt = inflater.inflate(R.layout.simple_grid, null);
			GridView gvSimple = (GridView) dt.findViewById(R.id.gridSimple);
			
			
			// A stored menu list that is not valid JSON is caught below, and no dialog is shown.
			JSONArray menu = new JSONArray(general.Session_getMenuList(context));
			ArrayList<String> menuItem = new ArrayList<String>();
			ArrayList<String> menuItemID = new ArrayList<String>();
			ArrayList<String> menuItemTypeID = new ArrayList<String>();
			ArrayList<String> menuItemImageURL = new ArrayList<String>();
			if(menu.length()>0){
				for(int i=0;i<menu.length();i++){
					JSONObject d = (JSONObject) menu.get(i);
					menuItem.add(d.getString("MenuName"));
					menuItemID.add(d.getString("MenuID"));
					menuItemTypeID.add(d.getString("TypeID"));
					menuItemImageURL.add(d.getString("MenuIcon"));
				}
			}
			
			
			sga = new SimpleGridAdapter(context, menuItem,menuItemID,menuItemTypeID,menuItemImageURL,R.layout.row_header_item_big);

			gvSimple.setAdapter(sga);
	
			gvSimple.setOnItemClickListener(new OnItemClickListener(){
	
				@Override
				public void onItemClick(AdapterView<?> adapt, View arg1,
						int position, long arg3) {
					boolean proceed = true;
					
					String menuID = sga.getMenuID(position);
					String typeID = sga.getMenuTypeID(position);
					String menuName = sga.getDesc(position);
					
					// Menu "2" needs a logged-in member. Otherwise the choice is packed into a
					// string and replayed by runCustomAction with
					// MainActivity.REQUEST_LOGIN_FOR_SECTIONSELECT after login.
					if(menuID.equals("2")){ //CHECK LOGIN MEMBER
						if(!(general.Session_CheckMemberLogin(context))){
							proceed = false;
							//set data to selected parameter //menuID|TypeID|menuName
							String pParam = menuID + '|'+ typeID+ '|'+ menuName;
							askLogin(pParam,MainActivity.REQUEST_LOGIN_FOR_SECTIONSELECT);//ask to login
						}else{
							proceed = true;
						}
					}
					
					if(proceed){
						currentMenuSelectID = sga.getMenuID(position);
						currentMenuSelectTypeID = sga.getMenuTypeID(position);
						currentMenuSelectString = sga.getDesc(position);
						
						makeHeader();
						spinnerChange();
					}
					
					sectionMenu.cancel();
				}
				
			});
			
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			
		  alert.setView(dt);
		  sectionMenu = alert.show();
		
		}catch(JSONException ex){
			ex.printStackTrace();
		}

	}
	
	/**
	 * Animates only when the visibility really changes, so repeated calls from the scroll listener
	 * do not restart the slide.
	 */
	protected void toggleCardBar(boolean isShow){
		if(!isShow){
			if(panelTop.getVisibility()!=View.INVISIBLE){
				panelTop.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top));
				panelTop.setVisibility(View.INVISIBLE);
			}
		}else{
			if(panelTop.getVisibility()!=View.VISIBLE){
				panelTop.setVisibility(View.VISIBLE);
				panelTop.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top));
			} 
		}
	}
	
	//DATA LOAD SEQUENCE
	protected void loadInitData(final Boolean loadDefault){
		// This starts a fixed chain: default location, rating list, menu list, floating ad, its
		// items, public IP, then actionAfterInitData. Each step starts the next only from its
		// success callback. Any failure offers Retry, which restarts the whole chain with the same
		// loadDefault. With loadDefault false the location step is skipped.
		if(loadDefault){
			general.Apps_DefaultLocationFilter(new AsyncHttpResponseHandler(){
				@Override
				public void onFailure(Throwable arg0, String arg1) {
					super.onFailure(arg0, arg1);
					showAlertWithRetry("Fail", "Please check your internet status and try again!",loadDefault);
				}
				@Override
				public void onSuccess(String response) {
					try{
						JSONArray result = general.XMLtoJsonArray(response);
						if(result.length()>0){		
							if(result.length()>0){	
								// Each row overwrites the stored default, so the last row wins.
								// The current location is then read back from the session, which
								// makes it follow whatever was stored.
								for (int i = 0; i < result.length(); i++) {
									JSONObject d = (JSONObject) result.get(i);
									general.Session_SetDefaultLocationID(context, d.getString("Value"));
									general.Session_SetDefaultLocationName(context, d.getString("Name"));
									currentLocation = general.Session_GetDefaultLocationID(context);
									currentLocationSearch = general.Session_GetDefaultLocationName(context);
								}
							}
						}
						// The next step starts only here, after this response has been handled. A
						// parse error goes to the catch and offers Retry instead.
						initRatingList(loadDefault);
					}catch(Exception ex){
						showAlertWithRetry("Fail", "Please check your internet status and try again!",loadDefault);
					}
						
				}
			});
		}else{
			initRatingList(loadDefault);
		}
	}
	
	/**
	 * Stores the rating descriptions that getRatingDescByIndex looks up by position. An empty
	 * result keeps whatever list was stored before.
	 */
	protected void initRatingList(final Boolean loadDefault){
		general.App_Setting_RatingList(new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showAlertWithRetry("Fail", "Please check your internet status and try again!",loadDefault);
			}
			@Override
			public void onSuccess(String response) {
				try{
					JSONArray result = general.XMLtoJsonArray(response);
					if(result.length()>0){
						general.Session_setRatingList(context, result);
					}
					initMainMenuList(loadDefault);
				}catch(Exception ex){
					showAlertWithRetry("Fail", "Please check your internet status and try again!",loadDefault);
				}
			}
		});
	}
	
	protected void initMainMenuList(final Boolean loadDefault){
		general.App_MainMenu_List(new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showAlertWithRetry("Fail", "Please check your internet status and try again!",loadDefault);
			}
			@Override
			public void onSuccess(String response) {
				try{
					JSONArray result = general.XMLtoJsonArray(response);
					if(result.length()>0){
						// The list is stored in the session and read back, so the default entry is
						// taken from the same copy that makeHeader and makeSectionMenu read.
						general.Session_setMenuList(context, result);
						JSONArray menu = new JSONArray(general.Session_getMenuList(context));
						if(menu.length()>0){
							JSONObject d = (JSONObject) menu.get(defaultSelectionPage);
							// On a full load (loadDefault true) the chosen entry becomes the
							// current menu. A non-zero default page overrides the current menu
							// even on a partial load.
							if(loadDefault){
								currentMenuSelectID = d.getString("MenuID");
								currentMenuSelectString = d.getString("MenuName");
								currentMenuSelectTypeID = d.getString("TypeID");
							}
							
							
							if(defaultSelectionPage!=0){
								currentMenuSelectID = d.getString("MenuID");
								currentMenuSelectString = d.getString("MenuName");
								currentMenuSelectTypeID = d.getString("TypeID");
							}
							
						}
					}
					initFloatingAds(loadDefault);
				}catch(Exception ex){
					showAlertWithRetry("Fail", "Please check your internet status and try again!",loadDefault);
				}
			}
		});
	}
	
	protected void initFloatingAds(final Boolean loadDefault){	
		// Sends the member ID and the current GPS position. Only the first result row is kept as
		// the floating ad.
		general.Apps_FloatingAds_MainList(general.Session_GetMemID(context),gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showAlertWithRetry("Fail", "Please check your internet status and try again! fAds",loadDefault);
			}
			@Override
			public void onSuccess(String response) {
				try{
					JSONArray result = general.XMLtoJsonArray(response);
					// When no floating ad comes back, floatingAd keeps its previous value, which is
					// null on the first load.
					if(result.length()>0){
						floatingAd = ((JSONObject) result.get(0));
					}
					initFloatingAdsChild(loadDefault);
				}catch(Exception ex){
					showAlertWithRetry("Fail", "Please check your internet status and try again!",loadDefault);
				}
					
			}
		});
	}
	
	/**
	 * Without a floating ad the child request is skipped and the chain goes straight to the public
	 * IP step. Otherwise the child rows replace floatingAdItems in full.
	 */
	protected void initFloatingAdsChild(final Boolean loadDefault){
		try{
			
			if(floatingAd!=null){
				general.Apps_FloatingAds_ChildList(floatingAd.getString("ID"),new AsyncHttpResponseHandler(){
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						showAlertWithRetry("Fail", "Please check your internet status and try again! fAds",loadDefault);
					}
					@Override
					public void onSuccess(String response) {
						try{
							JSONArray result = general.XMLtoJsonArray(response);
							floatingAdItems = result;
							initPublicIP(loadDefault);
						}catch(Exception ex){
							showAlertWithRetry("Fail", "Please check your internet status and try again!",loadDefault);
						}
							
					}
				});
			}else{
				initPublicIP(loadDefault);
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * This step never blocks the chain. A failure, a parse error or an empty object stores "" as
	 * the public IP and still continues. The response is read as JSON with an "ip" key.
	 */
	protected void initPublicIP(final Boolean loadDefault){
		general.App_getPublicIP(new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				general.Session_SetPublicIP(context, "");
				actionAfterInitData(loadDefault);
			}
			@Override
			public void onSuccess(String response) {
				try{
					JSONObject result = new JSONObject(response);
					if(result.length()>0){
						general.Session_SetPublicIP(context, result.getString("ip"));
					}else{
						general.Session_SetPublicIP(context, "");
					}
					actionAfterInitData(loadDefault);
				}catch(Exception ex){
					general.Session_SetPublicIP(context, "");
					actionAfterInitData(loadDefault);
				}
			}
		});
	}
	
	protected void actionAfterInitData(Boolean loadDefault){
		try{
			// With loadDefault true this applies the default menu and filters, reads the
			// activity's parameters and builds the header. With loadDefault false it only
			// rebuilds the floating menu.
			if(loadDefault){
				spinnerChange();
				((MainActivity)getActivity()).extractParameter();
				makeHeader();
			} else{
				makeFloatingAds();
			}
		}catch(Exception ex){
			
		}
	}
	
	
	protected void loadData(){
		// Fills in defaults before any request: location "-1", and sort "1" for menu "1" or "2"
		// for other menus.
		if(currentLocation.equals("")){
			currentLocation = "-1";
		}
		if(currentSort.equals("")){
			if(currentMenuSelectID.equals("1")){
				currentSort = "1";//Default Sort by nearest
			}else{
				currentSort = "2";//Default Sort by latest
			}
		}
		
		// Both menus are rebuilt on every load so their labels match the current filters, and the
		// ad pager is reloaded every time as well.
		makeFloatingAds();
		makeSearchMenu();
		
		loadAds();
		
		// A menu ID other than "0" to "3" loads no list, but the refresh countdown still restarts.
		if(currentMenuSelectID.equals("0")){
			loadVoucher();
		}else if(currentMenuSelectID.equals("1")){
			loadMerchant(2);
		}else if(currentMenuSelectID.equals("2")){
			loadMerchant(1);
		}else if(currentMenuSelectID.equals("3")){
			loadHappenings(2);
		}
		
		startRefreshCount();
		
	}
	
	/**
	 * 600000 ms is ten minutes. Earlier callbacks are removed first, so only the countdown from
	 * the latest load can show the refresh panel.
	 */
	protected void startRefreshCount(){
		try{
			pnlRefresh.setVisibility(View.INVISIBLE);
			hRefresh.removeCallbacks(runRefresh);
			hRefresh.postDelayed(runRefresh, 600000);//SHOW REFRESH PANEL AFTER 10 mins
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	Handler hRefresh = new Handler();
	Runnable runRefresh = new Runnable() {
		  @Override
		  public void run() {
			pnlRefresh.setVisibility(View.VISIBLE);
		  }
	};
	
	protected void adapterValueChangeBySpinner(VoucherArrayAdapter adapter){
		// "0" gives voucher cards and "1" to "3" give merchant cards in getView. A non-numeric
		// menu ID throws here, and the calling loader's catch shows the failure alert.
		adapter.selection = Integer.parseInt(currentMenuSelectID);
	}
	
	protected void loadAds(){
		general.Apps_AdsList(new AsyncHttpResponseHandler(){
			// onFinish runs after success or failure. The first time the stored first-load value
			// is not 2, it is set to 2, after the intro check in initControl has seen 0 or 1.
			@Override
			public void onFinish() {
				int checkFirst = general.Session_GetFirstLoad(context);
				if(checkFirst!=2){
					final Handler h = new Handler();
					new Thread(new Runnable() {
					    @Override
					    public void run() {
					    	h.postDelayed( new Runnable() {
						        @Override
						        public void run() {
						        }
						    }, 4000 );
					    }
					}).start();
					
					general.Session_SetFirstLoad(context, 2);
				}
				
				super.onFinish();
			}
			@Override
			public void onSuccess(String response) {
				try{
					JSONArray result = general.XMLtoJsonArray(response);
											
					if(result.length()>0){
						AdsAdapter ads = new FirstFragment.AdsAdapter(getFragmentManager(),result);
						vp.setAdapter(ads);
						indi.setViewPager(vp);
						indi.setCurrentItem(0);
						vp.setVisibility(View.VISIBLE);
						activateAutoSlide();
					}else{
						vp.setVisibility(View.GONE);
					}
				}catch(Exception ex){
					
				}
			}
		});
	}
	
	protected void loadVoucher(){
		String pagenow = String.valueOf(currentpage);
		String catenow = String.valueOf(currentCategory);
		// Sends the member, category, page, location, sort, GPS position, menu type and search
		// text. The page is read from currentpage when the request is sent, so a second load
		// started before this one returns would ask for the same page.
		general.Voucher_ListByGPS(general.Session_GetMemID(context),catenow,pagenow,currentLocation,currentSort,gps.getLatitude(),gps.getLongitude(),currentMenuSelectTypeID,currentSearch,new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				listview.onRefreshComplete();
				panelLoading.setVisibility(View.INVISIBLE);
				toggleCardBar(true);
				prbLoad.setVisibility(View.INVISIBLE);
				showAlert("Fail", "Please check your internet status and try again!");
			}
			@Override
			public void onSuccess(String response) {
				try{
					panelLoading.setVisibility(View.INVISIBLE);
					listview.onRefreshComplete();
					
					if(currentpage==1){
						toggleCardBar(true);
					}
					
			        // Next-page loading is turned back on at once. An empty page below turns it
			        // off again.
			        if(!loadmore){
			        	loadmore = true;
			        }
					
					JSONArray result = general.XMLtoJsonArray(response);
					if(result.length()>0){		
						// Page 1 replaces the adapter and later pages append to it. For example,
						// page 1 with 10 rows creates the adapter and moves currentpage to 2; page
						// 2 appends and moves it to 3; an empty page 3 shows "No More Result" and
						// stops loading more, but keeps the rows already shown.
						if(currentpage==1){	
							adapter = new VoucherArrayAdapter(context,result);
							adapterValueChangeBySpinner(adapter);
							listview.setAdapter(adapter);
							
						}else{
							adapter.addAll(result);
							adapterValueChangeBySpinner(adapter);
							adapter.notifyDataSetChanged();
						}
						currentpage++;
					}else{
						showAlert("No More Result", "No more data found, please use the search function to load other category/location.");
						loadmore = false;
						// An empty first page detaches the adapter, so the list shows no rows.
						if(currentpage==1){
							listview.setAdapter(null);
							loadmore = false;
						}
					}
					
					// The full-screen loader is hidden only if it was showing, and the header bar
					// comes back with it.
					if(prbLoad.getVisibility()==View.VISIBLE){
						prbLoad.setVisibility(View.INVISIBLE);
						toggleCardBar(true);
					}
				}catch(Exception ex){
					// A bad response, or any exception while binding it, hides the loader and
					// shows the failure alert. loadmore keeps the value it had just been given.
					prbLoad.setVisibility(View.INVISIBLE);
					toggleCardBar(true);
					showAlert("Fail", "Please check your internet status and try again!");
				}
			}
		});
	}
	
	protected void loadHappenings(int section){
		String pagenow = String.valueOf(currentpage);
		String catenow = String.valueOf(currentCategory);
		String searchnow = currentSearch;
		String secStr = String.valueOf(section);
		
		// Sends a fixed "1", the section number, paging and filters, the GPS position, the wlan0
		// MAC address and the public IP stored by the init chain.
		general.Apps_Merchant_Happenings(general.Session_GetMemID(context)
				,"1"
				,secStr
				,pagenow,
				catenow,
				searchnow,
				gps.getLatitude(), 
				gps.getLongitude(),
				currentLocation,
				currentSort,
				currentMenuSelectTypeID,
				General.getMACAddress("wlan0"),
				general.Session_GetPublicIP(context),
				new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				listview.onRefreshComplete();
				panelLoading.setVisibility(View.INVISIBLE);
				toggleCardBar(true);
				prbLoad.setVisibility(View.INVISIBLE);
				showAlert("Fail", "Please check your internet status and try again!");
			}
			@Override
			public void onSuccess(String response) {
				try{
					panelLoading.setVisibility(View.INVISIBLE);
					listview.onRefreshComplete();
					
					if(currentpage==1){
						toggleCardBar(true);
					}
					
			        if(!loadmore){
			        	loadmore = true;
			        }
					
					JSONArray result = general.XMLtoJsonArray(response);
					if(result.length()>0){		
						if(currentpage==1){	
							adapter = new VoucherArrayAdapter(context,result);
							adapterValueChangeBySpinner(adapter);
							listview.setAdapter(adapter);
							
						}else{
							adapter.addAll(result);
							adapterValueChangeBySpinner(adapter);
							adapter.notifyDataSetChanged();
						}
						currentpage++;
					}else{
						showAlert("No More Result", "No more data found, please use the search function to load other category/location.");
						loadmore = false;
						if(currentpage==1){
							listview.setAdapter(null);
							loadmore = false;
						}
					}
					// A pending ACTION_VIEW link is handled after each page of this list, so on a
					// link launch it runs once the first happenings page has loaded.
					loadFromURL();
					if(prbLoad.getVisibility()==View.VISIBLE){
						prbLoad.setVisibility(View.INVISIBLE);
						toggleCardBar(true);
					}
					
				}catch(Exception ex){
					prbLoad.setVisibility(View.INVISIBLE);
					toggleCardBar(true);
					showAlert("Fail", "Please check your internet status and try again!");
				}
			}
		});
	}

	
	protected void loadMerchant(int section){
		String pagenow = String.valueOf(currentpage);
		String catenow = String.valueOf(currentCategory);
		String searchnow = currentSearch;
		String secStr = String.valueOf(section);
		
		// Uses the same parameter order as loadHappenings but calls the membership list service,
		// and it applies the same page, append and no-more-result rules as loadVoucher.
		general.Apps_MembershipListGet(general.Session_GetMemID(context)
				,"1"
				,secStr
				,pagenow,
				catenow,
				searchnow,
				gps.getLatitude(), 
				gps.getLongitude(),
				currentLocation,
				currentSort,
				currentMenuSelectTypeID,
				General.getMACAddress("wlan0"),
				general.Session_GetPublicIP(context),
				new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				listview.onRefreshComplete();
				panelLoading.setVisibility(View.INVISIBLE);
				toggleCardBar(true);
				prbLoad.setVisibility(View.INVISIBLE);
				showAlert("Fail", "Please check your internet status and try again!");
			}
			@Override
			public void onSuccess(String response) {
				try{
					panelLoading.setVisibility(View.INVISIBLE);
					listview.onRefreshComplete();
					
					if(currentpage==1){
						toggleCardBar(true);
					}
					
			        if(!loadmore){
			        	loadmore = true;
			        }
					
					JSONArray result = general.XMLtoJsonArray(response);
					if(result.length()>0){		
						if(currentpage==1){	
							adapter = new VoucherArrayAdapter(context,result);
							adapterValueChangeBySpinner(adapter);
							listview.setAdapter(adapter);
							
						}else{
							adapter.addAll(result);
							adapterValueChangeBySpinner(adapter);
							adapter.notifyDataSetChanged();
						}
						currentpage++;
					}else{
						showAlert("No More Result", "No more data found, please use the search function to load other category/location.");
						loadmore = false;
						if(currentpage==1){
							listview.setAdapter(null);
							loadmore = false;
						}
					}
					
					if(prbLoad.getVisibility()==View.VISIBLE){
						prbLoad.setVisibility(View.INVISIBLE);
						toggleCardBar(true);
					}
				}catch(Exception ex){
					prbLoad.setVisibility(View.INVISIBLE);
					toggleCardBar(true);
					showAlert("Fail", "Please check your internet status and try again!");
				}
			}
		});
	}
	

	protected void openBringMe(String pParam){
		// Opens the navigation dialog for one promo, keyed by the promo ID taken from the button
		// tag.
		HappenGPSDialogFragment hGPS = new HappenGPSDialogFragment();
		hGPS.newFragmentWithData(pParam);
		hGPS.show(getFragmentManager(), "Happen_GPS_Dialog");
	}
	
	/**
	 * The dialog cannot be dismissed by tapping outside it. param is stored in pCustomParam only
	 * when the user picks login, and requestCode tells runCustomAction how to read it back. "Next
	 * Time" stores nothing.
	 */
	protected void askLogin(final Object param,final int requestCode){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Member Login");
		alertDialogBuilder.setMessage("This feature is for member only, you need to Login / Sign Up to continue!")
		.setCancelable(false)
		.setPositiveButton("Login / Sign Up",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				try{
					setCustomParameter(param);
					((MainActivity)getActivity()).openLogin(requestCode);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton("Next Time",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.cancel();
			}
		});
		alertDialogBuilder.create().show();
	}
	
	
	
	
	private void postShareRecord(final String pRemarks){
		// Records the share with a null response handler, so its result is never looked at.
		general.Apps_ShareRecordInsert(general.Session_GetMemID(context), pRemarks, null);
	}
	
	/**
	 * The photo is downloaded only after "Yes". The dialog cannot be dismissed by tapping outside
	 * it.
	 */
	protected void askSavePhoto(final String pURL){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Save Image");
		alertDialogBuilder.setMessage("Are you sure to save this Image to your device? \n (This action will download this image to your device internal storage or SD Card)")
		.setCancelable(false)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				savePhotoFromURL(pURL);
				dialog.cancel();
			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.cancel();
			}
		});
		alertDialogBuilder.create().show();
	}
	
	/**
	 * Kept as a field so the target stays referenced while Picasso loads into it. The loaded
	 * bitmap is written as JPEG at quality 100 to a folder on external storage, then added to the
	 * media store.
	 */
	private Target savePhotoTarget = new Target() {
		@Override
		public void onBitmapLoaded (final Bitmap filledBmp, LoadedFrom arg1) {
			// 1. Saving the image
			String root = Environment.getExternalStorageDirectory().toString();
	        File myDir = new File(root + "/loyalbox");    
	        myDir.mkdirs();
	        // The file name uses a random number from 0 to 9999, so two saves can pick the same
	        // name, and a file already there is deleted before writing.
	        Random generator = new Random();
	        int n = 10000;
	        n = generator.nextInt(n);
	        String fname = "Image-"+ n +".jpg";
	        File file = new File (myDir, fname);
	        if (file.exists ()) file.delete (); 
	        try {
	               FileOutputStream out = new FileOutputStream(file);
	               filledBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
	               out.flush();
	               out.close();
	               Toast.makeText(context, "Image Saved to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
	               notifyImageGallery(file);
	        } catch (Exception e) {
	               e.printStackTrace();
	        }
		}

		@Override
		public void onBitmapFailed (Drawable arg0) { }

		@Override
		public void onPrepareLoad (Drawable arg0) { 
			Toast.makeText(context, "Saving Photo", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Writes the bitmap to one fixed temp.jpg, replacing the last one, then offers it through an
	 * ACTION_SEND chooser as a file URI with type image/jpeg.
	 */
	private Target sharePhotoTarget = new Target() {
		@Override
		public void onBitmapLoaded (final Bitmap filledBmp, LoadedFrom arg1) {
			// 1. Saving the image
			String root = Environment.getExternalStorageDirectory().toString();
	        File myDir = new File(root + "/loyalbox");    
	        myDir.mkdirs();
	        String fname = "temp.jpg";
	        File file = new File (myDir, fname);
	        if (file.exists ()) file.delete (); 
	        try {
	               FileOutputStream out = new FileOutputStream(file);
	               filledBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
	               out.flush();
	               out.close();
	        } catch (Exception e) {
	               e.printStackTrace();
	        }
	        
	        // 2. Share the saved image
	        Intent share = new Intent(Intent.ACTION_SEND);
	        share.setType("image/jpeg");

	        Uri uri = Uri.fromFile(file);
	        share.putExtra(Intent.EXTRA_STREAM, uri);

	        startActivity(Intent.createChooser(share, "Share Image To:"));
		}

		@Override
		public void onBitmapFailed (Drawable arg0) { }

		@Override
		public void onPrepareLoad (Drawable arg0) { 
			Toast.makeText(context, "Saving Photo", Toast.LENGTH_SHORT).show();
		}
	};
	
	private void savePhotoFromURL(final String pPhotoURL){
		
		// The actual download runs in Picasso, and the result lands in savePhotoTarget.
		Picasso.with(context).load(pPhotoURL).into(savePhotoTarget);

	}
	
	private void notifyImageGallery(File file){
		// Inserts a media-store row that points at the saved path, so gallery apps can list the
		// new image.
		ContentValues values=new ContentValues();
		values.put(MediaStore.Images.Media.DATA,file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
		
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	
	
	//CUSTOM PROGRESS Handler
	
	public void runCustomAction(int ActionCode){
		// This runs after login with the value stored by askLogin. Nothing happens unless a value
		// was stored and the member is now logged in. The cast for each code must match what its
		// askLogin caller stored: REQUEST_LOGIN_FOR_COMMENT a String[] of position and promo ID,
		// REQUEST_LOGIN_FOR_LIKEMERCHANT an Integer position, and REQUEST_LOGIN_FOR_SECTIONSELECT
		// a "menuID|TypeID|menuName" string.
		if(pCustomParam!=null && general.Session_CheckMemberLogin(context)){
			if(ActionCode == MainActivity.REQUEST_LOGIN_FOR_COMMENT){
				String[] param = (String[]) pCustomParam;
				loadRating(Integer.parseInt(param[0]),param[1],"");
			}else if(ActionCode == MainActivity.REQUEST_LOGIN_FOR_LIKEMERCHANT){
				askConfirm((Integer.valueOf(pCustomParam.toString())));
			}else if(ActionCode == MainActivity.REQUEST_LOGIN_FOR_SECTIONSELECT){
				// The limit of -1 keeps empty trailing parts, so "2|5|" gives three parts with an
				// empty name rather than two parts.
				String[] param = pCustomParam.toString().split("\\|",-1);
				currentMenuSelectID = param[0];
				currentMenuSelectTypeID = param[1];
				currentMenuSelectString = param[2];
						
				makeHeader();
				spinnerChange();
			}
		}
	}
	
	public void setCustomParameter(Object value){
		pCustomParam = value;
	}
	
	/**
	 * Opens the full gallery view for one promo in mode "2". It passes the remark HTML and cover
	 * image, then the day-ago text, view count, share text and company ID. A missing key in the
	 * node ends the method in the catch before the screen opens.
	 */
	protected void redirectPromo(JSONObject node){
		try {
			PhotoGalleryFullFragment bf = new PhotoGalleryFullFragment();
			
			String SN = node.getString("Mer_SN");
			String NAME = node.getString("Mer_CompName");
			String PROMOID = node.getString("Mer_PromoID");
			String URL = "http://m.loyalbox.example/mr/mpromo.aspx?m="+SN+"&i="+PROMOID;
			String mID = node.getString("Mer_CompID");
			String htmlPromoTitle = Html.fromHtml(node.getString("Mer_PromoTitle")).toString();
			
			bf.StoreData(node.getString("Mer_PromoRemarkHTML"),node.getString("Mer_CoverPath"),"2");
			bf.StoreSecondaryData(node.getString("Mer_PromoDayAgo"), node.getString("Mer_ViewCnt"),sharePromoText(URL,NAME,htmlPromoTitle),mID);
			redirectFragment(bf);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens merchant info for the adapter row's Mer_CompID. Any failure, such as a missing row, is
	 * ignored.
	 */
	protected void redirectMerchantInfo(int position){
		try {
			String ID = adapter.getJSONItem(position).getString("Mer_CompID");
			Fragment fragment = Fragment.instantiate(getContext(), MerchantInfoFragment.class.getName());
			((MerchantInfoFragment) fragment).storeData(ID);
			redirectFragment(fragment);
		} catch (Exception e) {

		}
	}
	
	/**
	 * The first item reads "Follow" only when the row has an empty ID and Liked is not "1"; every
	 * other case reads "Followed". The row position is stored on the popup so the click handler
	 * reads it back.
	 */
	protected void makeMerchantMenu(View v,int position){
		String pLike = "Followed";
		int likeButton = R.drawable.liked;

		
		try{
			JSONObject MerInfo = adapter.getJSONItem(position);
			if(MerInfo.getString("ID").equals("")){
				pLike = "Follow";
				likeButton = R.drawable.like;
			}
			
			if(MerInfo.getString("Liked").equals("1")){
				pLike = "Followed";
				likeButton = R.drawable.liked;
			}
		}catch(Exception ex){}
		
		menumerchant = new PopUpMenu(context,v);
		menumerchant.getMenu().add(1, 1, 1, pLike).setIcon(likeButton);
		menumerchant.getMenu().add(2, 2, 2, "Share Merchant").setIcon(R.drawable.share);
		menumerchant.getMenu().add(3, 3, 3, "Show All Content").setIcon(R.drawable.search);
		menumerchant.setValues(position);
		menumerchant.setShowIcon(true);
		menumerchant.setOnMenuItemClickListener(new PopUpMenu.OnMenuItemClickListener() {  
            public boolean onMenuItemClick(MenuItem mi) {
            	// Tapping "Followed" only reports that the merchant is already followed. Otherwise
            	// a logged-in member goes to the confirmation, and anyone else goes to login with
            	// the position stored for REQUEST_LOGIN_FOR_LIKEMERCHANT.
            	if(mi.getItemId()==1){ //FOLLOW MERCHANT
           	 		if(mi.getTitle().equals("Followed")){
           	 			showAlert("", "You already Followed this merchant!");
           	 		}else{
           	 			int pos = menumerchant.getValues();
           	 			if(general.Session_CheckMemberLogin(context)){
           	 				askConfirm(pos);
           	 			}else{
           	 				askLogin(pos,MainActivity.REQUEST_LOGIN_FOR_LIKEMERCHANT);//ask to login
           	 			}
           	 		}
            	}else if(mi.getItemId()==2){//SHARE
            		try{
            			int pos = menumerchant.getValues();
            			JSONObject MerInfo = adapter.getJSONItem(pos);
                		String SN = MerInfo.getString("Mer_SN");
                		String NAME =  MerInfo.getString("Mer_CompName");
                		String URL = "http://m.loyalbox.example/mr/MRTerms.aspx?m="+SN;
            			sharer(URL, NAME);
            		}catch(Exception ex){

            		}
            	}else if(mi.getItemId()==3){
            		try {
            			int pos = menumerchant.getValues();
						JSONObject MerInfo = adapter.getJSONItem(pos);
						String NAME =  MerInfo.getString("Mer_CompName");
						currentSearch = NAME;
						currentpage = 1;
						prbLoad.setVisibility(View.VISIBLE);
						loadData();
					} catch (Exception e) {
						e.printStackTrace();
					}
            		
            	}
				return false;
            }
        });
		
		menumerchant.show();
	}
	
	/**
	 * Shares plain text built from the merchant name and link through the system chooser.
	 */
	protected void sharer(String URL,String NAME){
		String finalShare = "I recommend this to you,"+NAME+" - "+URL+"\n\nI also recommend you to download Loyalbox Online Loyalty apps by clicking this link http://d.loyalbox.example";
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalShare);
		startActivity(Intent.createChooser(sharingIntent, "Share To:"));
	}
	
	protected String sharePromoText(String URL,String NAME,String itemName){
			
		return "Hey, check out: "+itemName+" - "+URL+" by "+NAME+"\n\nDownload Loyalbox Online Loyalty apps by clicking this link http://d.loyalbox.example";
	}
	
	/**
	 * "Share Photo" passes the image URL so the picture is downloaded and shared as a file. "Share
	 * Link" passes "" so only the text is shared.
	 */
	protected void askShareChoice(final String ShareText,final String promoImage){
		final String txtShare = ShareText;
		final String pImage = promoImage;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Share");
		alertDialogBuilder.setCancelable(true)
	    .setPositiveButton("Share Photo",new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog,int id) {
	    		sharer_Promo(txtShare,pImage);
	    		
	    		dialog.cancel();
	    	}
	    })
	    .setNeutralButton("Share Link",new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog,int id){
	    		sharer_Promo(txtShare,"");
	    		
	    		dialog.cancel();
	    	}
	    });

		alertDialogBuilder.create().show();
	}
	
	protected void sharer_Promo(String ShareText,String promoImage){
		
		// Any non-empty image URL takes the photo path through sharePhotoTarget. An empty one
		// sends the text directly.
		if(promoImage.length()>0){
			Picasso.with(context).load(promoImage).into(sharePhotoTarget);
		}else{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ShareText);
			startActivity(Intent.createChooser(sharingIntent, "Share To:"));
		}
		

	}
	
	protected void redirectFragment(Fragment fragment){
		((MainActivity)getActivity()).addFragment(fragment);
	}
	
	
	/**
	 * After a successful follow the row is marked Liked "1" in place, so the next merchant popup
	 * shows "Followed" without reloading the list.
	 */
	protected void askConfirm(final int pos){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Confirm Follow?");
		alertDialogBuilder.setMessage("Are you sure to Follow this merchant?")
		.setCancelable(false)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				try {
					String ID = adapter.getJSONItem(pos).getString("Mer_CompID");
					general.Apps_MemberLikeMerchant(general.Session_GetMemID(context),ID, gps.getLatitude(), gps.getLongitude(),new AsyncHttpResponseHandler(){
						@Override
						public void onFailure(Throwable arg0, String arg1) {
							super.onFailure(arg0, arg1);
							showAlert("Fail", "Please check your internet status and try again!");
						}
						@Override
						public void onSuccess(String response) {
							try{
								adapter.getJSONItem(pos).put("Liked", "1");
								showAlert("Success", "Follow Successful!");
							}catch(Exception ex){
								
							}
								
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		alertDialogBuilder.create().show();
	}
	
	private void loadRating(int position, String pPromoID,String pErrorReturn){
		// The progress dialog is closed in both callbacks. With no rating row, the window opens
		// with rating "0", an empty comment and no date line.
		progress = ProgressDialog.show(context, "", "Loading your rating...");
		final int pPos = position;
		final String pPID = pPromoID;
		general.App_Merchant_HappeningsHeartGet(pPID,general.Session_GetMemID(context), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					progress.dismiss();
					JSONArray result = general.XMLtoJsonArray(response);
					
					String pRating = "0";
					String pComment = "";
					String pDate = "";
					if (result.length()>0) {
						final JSONObject d = (JSONObject) result.get(0);
						pRating = d.getString("HeartCnt");
						pComment = d.getString("Comments");
						pDate = d.getString("TxnDateTime");
					}
					
					showRatingWindow(pPos,pPID,pRating,pComment,pDate);
				} catch (Exception ex) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				progress.dismiss();
				showAlert("Fail", "Please check your internet status and try again!");
			}

		});
	}
	
	/**
	 * The original rating and comment let addRating reject a submit that changes nothing. The
	 * position and promo ID tell the submit and the list refresh which row to update.
	 */
	String pRatingOriginal = "";
	String pCommentOriginal = "";
	int pPromoIDPosition;
	String pPromoIDToAdd;
	/**
	 * Fills the dialog from the member's saved rating and profile. A social profile picture is
	 * loaded into a rounded image; otherwise the default avatar is shown.
	 */
	private void showRatingWindow(int position,String promoID,String pRating,String pComment,String pDate){
		pRatingOriginal = pRating;
		pCommentOriginal = pComment;
		pPromoIDToAdd = promoID;
		pPromoIDPosition = position;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
	 
		LayoutInflater inflater = LayoutInflater.from(context);
		View dt = inflater.inflate(R.layout.dialog_rating, null);
		final EditText input = (EditText) dt.findViewById(R.id.txtComment);
		final RatingBar rt = (RatingBar) dt.findViewById(R.id.ratingbar_big);
		final TextView lblRate = (TextView) dt.findViewById(R.id.lblRateLabel);
		final TextView lblRatingName = (TextView) dt.findViewById(R.id.lblRatingName);
		final TextView lblDate = (TextView) dt.findViewById(R.id.lblUpdateDate);
		imgProRating = (ImageView) dt.findViewById(R.id.imgProRating);
		
		input.setText(pComment);
	    
		try{
			JSONObject meminfo = general.Session_GetMemInfor(context);
			lblRatingName.setText(meminfo.getString("mem_FullName"));
			if(meminfo.getString("SocialProfilePic").length()>0){
				Picasso.with(context).load(meminfo.getString("SocialProfilePic")).into(profilePicTarget);
			}else{
				Picasso.with(context).load(R.drawable.avatar).into(imgProRating);
			}
		}catch(JSONException ex){}
		
		if(pDate.length()>0){
			lblDate.setText("Last rating on: "+pDate);
		}
		// The stored rating is parsed as a float. "3" gives 3.0, index 2 and the third
		// description. "0" gives index -1, which getRatingDescByIndex turns into "".
		rt.setRating(Float.parseFloat(pRating));
		lblRate.setText(getRatingDescByIndex((int) rt.getRating()-1));

		alert.setView(dt);
		
		rt.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {

					try {
						lblRate.setText(getRatingDescByIndex((int) rating-1));	
					} catch (Exception ex) {
	
					}
					
			}
		});
		
		imgProRating.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Fragment fragment = Fragment.instantiate(getContext(), MyProfileFragment.class.getName());
				// The rating dialog is closed before the profile screen is added, so it does not
				// stay over the new screen.
				alertRating.dismiss();
				redirectFragment(fragment);
			}
			
		});
		
		alert.setCancelable(true)
		.setPositiveButton("Submit",new DialogInterface.OnClickListener() {
		// This empty listener is replaced after show() below. getButton returns null until the
		// dialog is shown, and the replacement keeps the dialog open when addRating rejects the
		// input.
		public void onClick(DialogInterface dialog,int id) {
		}
		})
		.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
			dialog.cancel();
		}
		});

		
		alertRating = alert.create();
		alertRating.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		alertRating.show();
		
		alertRating.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The rating bar's value is cut to a whole number before it is sent, so 4.5 is
            	// sent as "4".
            	addRating(""+(int) rt.getRating(), input.getText().toString());
            }
        });
	}
	
	Boolean closeDialog = false;
	/**
	 * Checks run in order: a zero rating, then an unchanged rating and comment, then a comment
	 * over 500 characters. The first one that fails shows its alert and sends nothing. Once sent,
	 * success needs a numeric Column1 in the first row; the list row is then refreshed and the
	 * rating dialog closed.
	 */
	private Boolean addRating(String pRating,String pComment){
		closeDialog = false;
		if(pRating.equals("0")){
			showAlert("Alert", "Please give a rating to continue!");
		}else if(pRating.equals(pRatingOriginal) && pComment.equals(pCommentOriginal)){
			showAlert("Alert", "Your rating or comment must be changed only able to continue!");
		}else if(pComment.length()>500){
			showAlert("Alert", "Your comment cannot exceed 500 characters!");
		}else{
			progress = ProgressDialog.show(context, "", "Submiting your rating...");
			general.App_Merchant_HappeningsHeartAdd(pPromoIDToAdd,general.Session_GetMemID(context),pRating ,pComment ,gps.getLatitude(), gps.getLongitude(),new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						progress.dismiss();
						JSONArray result = general.XMLtoJsonArray(response);
						if (result.length()>0) {
							final JSONObject d = (JSONObject) result.get(0);
							String resultString = d.getString("Column1");
							if(general.isNumeric(resultString)){
								updateListViewForRating(pPromoIDPosition,pPromoIDToAdd);
								alertRating.dismiss();
								showAlert("Success", "Thank you very much for your rating and comments!");
							}else{
								showAlert("Alert", "Unable to submit your rating, please try again later!");
							}
						}
					} catch (Exception ex) {
						showAlert("Fail", "Please check your internet status and try again!");
					}
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					super.onFailure(arg0, arg1);
					progress.dismiss();
					showAlert("Fail", "Please check your internet status and try again!");
				}
			});
		}
		return closeDialog;
	}
	
	/**
	 * Rejects an empty description or one over 500 characters before sending. On success it closes
	 * alertRating and thanks the user.
	 */
	private Boolean addSuggestion(String pTypeID,String pDESC){
		closeDialog = false;
		if(pDESC.equals("")){
			showAlert("Alert", "Please fill up the form to continue!");
		}else if(pDESC.length()>500){
			showAlert("Alert", "Your comment cannot exceed 500 characters!");
		}else{
			progress = ProgressDialog.show(context, "", "Submiting...");
			general.Apps_Suggestion_Insert(pTypeID, pDESC, general.Session_GetMemID(context), gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						progress.dismiss();
						alertRating.dismiss();
						showAlert("Success", "Thank you very much for your support!");
					} catch (Exception ex) {
						showAlert("Fail", "Please check your internet status and try again!");
					}
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					super.onFailure(arg0, arg1);
					progress.dismiss();
					showAlert("Fail", "Please check your internet status and try again!");
				}
			});
		}
		return closeDialog;
	}
	
	ImageView imgProRating;
	/**
	 * Draws the loaded profile picture with a corner radius of 100 into the image field set by
	 * showRatingWindow.
	 */
	private Target profilePicTarget = new Target() {
		@Override
		public void onBitmapLoaded(final Bitmap bitmap, LoadedFrom arg1) {
			imgProRating.setImageBitmap(general.getRoundedCornerBitmap(bitmap,100));
		}

		@Override
		public void onBitmapFailed(Drawable arg0) {
			
		}

		@Override
		public void onPrepareLoad(Drawable arg0) {
			
		}
	};
	
	/**
	 * Fetches the promo's updated heart count and writes it into Mer_HeartCnt of the stored row,
	 * the field cardMerchant splits at "|". The row at pPromoIDPosition is then redrawn.
	 */
	private void updateListViewForRating(int position,String pPromoID){
		general.App_Merchant_HappeningsHeartGet_ByPromoID(pPromoID, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					if (result.length()>0) {
						JSONObject d = (JSONObject) result.get(0);
						JSONObject dNow = adapter.getJSONItem(pPromoIDPosition);
						dNow.put("Mer_HeartCnt", d.getString("HeartCnt"));
						adapter.setJSONItem(pPromoIDPosition, dNow);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {
				}
			}
		});
	}
	
	
	/**
	 * i is zero-based. A negative index, an empty list or an index past its end, which is caught,
	 * all return "".
	 */
	private String getRatingDescByIndex(int i){
		String s = null;
		try{
			s = "";
			JSONArray ja = new JSONArray(general.Session_getRatingList(context));
			if(ja.length()>0 && i>=0){
				s = ja.getJSONObject(i).getString("Set_Desc");
			}
		}catch(JSONException ex){}
		return s;	
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it and is closed only with "Ok". Any
	 * exception while building or showing it is printed and swallowed.
	 */
	private void showAlert(String title,String msg){
		try{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			alertDialogBuilder.create().show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * It offers only a Retry button and cannot be dismissed by tapping outside it, so the user
	 * either retries or stays. Retry restarts the whole chain from the first step with the same
	 * loadDefault.
	 */
	private void showAlertWithRetry(String title,String msg,final Boolean loadDefault){
		try{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					loadInitData(loadDefault);
					dialog.cancel();
				}
			});
			alertDialogBuilder.create().show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Stops any running timer first, so only one schedule exists. The TimerTask runs on the
	 * timer's own thread and posts each turn to a Handler made on the calling thread. The first
	 * turn comes after one full period, and the progress bar is restarted to count that period.
	 */
	protected void activateAutoSlide(){
		try{
			stopAutoSlide();
			if(vp.getAdapter().getCount()>0){
				final Handler mHandler = new Handler();
				
				final Runnable mUpdateResults = new Runnable() {
	                 @Override
	                 public void run() {
	                        turnNextSlide();
	                 }
	         };
	        
	         int delay = ADS_TURN_MS;
	         int period = ADS_TURN_MS;
	        
	         timer = new Timer();
	        
	         timer.scheduleAtFixedRate(new TimerTask() {
	                 public void run() {
	                        mHandler.post(mUpdateResults);
	                 }
	         }, delay, period);
	         
	         initProgressBar(period);
			}
		}catch(Exception ex){}
		
	}
	
	CountDownTimer cdt;
	int count = 0;
	/**
	 * Counts up in 50 ms ticks over the period plus 100 ms, with the maximum set to the period.
	 * For a 5000 ms period the count reaches about 100 ticks, or about 5000 of progress, and
	 * onFinish sets the bar to full in case ticks were missed.
	 */
	protected void initProgressBar(int toRunTotal){
		if(cdt!=null){
			cdt.cancel();
		}
		pbAds.setMax(toRunTotal);
		pbAds.setProgress(0);
		count = 0;
		cdt = new CountDownTimer(toRunTotal+100,50) {
		     public void onTick(long millisUntilFinished) {
		    	 count++;
		    	 pbAds.setProgress(count*50);
		     }

		     public void onFinish() {
		    	 pbAds.setProgress(pbAds.getMax());
		     }

		}.start();
	}
	
	protected void turnNextSlide(){
		try{
			if(vpStateNow==ViewPager.SCROLL_STATE_IDLE){
				// totalItem is the last index. With 3 ads it is 2, so slide 2 goes back to 0. A
				// single ad gives 0 and nothing moves, not even the progress bar.
				int totalItem = vp.getAdapter().getCount()-1;
				if(totalItem>0){
					int now = vp.getCurrentItem()+1;
					if(now<=totalItem){
						vp.setCurrentItem(now,true);
					}else{
						vp.setCurrentItem(0,true);
					}
					initProgressBar(ADS_TURN_MS);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The timer is cancelled but not cleared, which is what later non-null checks rely on to
	 * restart sliding.
	 */
	protected void stopAutoSlide(){
		if(timer!=null){
			timer.cancel();
		}
		
		if(cdt!=null){
			cdt.cancel();
		}

	}
	
	/**
	 * Pages through the ad rows, making one AdsFragment per row from its AdsImage and AdsLocation.
	 * A row missing those keys gives a null fragment for that page.
	 */
	public class AdsAdapter extends FragmentStatePagerAdapter {  
		  public JSONArray pData;
		  
		  public AdsAdapter(FragmentManager fm) {
		    super(fm);  
		  }  

		  public AdsAdapter(FragmentManager fm,JSONArray value) {
		    super(fm);
		    pData = value;
		  }

		  public JSONObject getJsonObject(int position){
			  JSONObject object = null;
			  try {
					object = (JSONObject) pData.get(position);
				} catch (JSONException e) {
					
				}
			  return object;
		  }
		  
		  @Override  
		  public Fragment getItem(int position) {
			  
			  AdsFragment fragment;
			  
			  try{
				  JSONObject ad = (JSONObject) pData.get(position);
				  fragment = new AdsFragment();
	              fragment.StoreData(ad,ad.getString("AdsImage"),ad.getString("AdsLocation"));
			  }catch(Exception ex){
				  fragment = null;
			  }
			  
	          return fragment; 
		  }  
		  
		  @Override  
		  public int getCount() {  
			return pData.length(); 
		  }
	}


	

	
	/*ArrayAdapter - Voucher*/
	public class VoucherArrayAdapter extends BaseAdapter {
		/**
		 * values is replaced, not mutated, when a page is appended. previous drives the first-show
		 * animation, and selection picks the card style.
		 */
		private final Context context;
		private JSONArray values;
		private int previous = 0;
		public int selection = 0;
		public VoucherArrayAdapter(Context context,JSONArray values) {
			this.context = context;
			this.values = values;
		}

		/**
		 * Appends a later page through concatArray. If it fails, the list keeps its old rows.
		 */
		public void addAll(JSONArray valuesAdd){
			try {
				values = general.concatArray(values, valuesAdd);
			} catch (JSONException e) {
				
			}
		}
		
		/**
		 * Replaces the row at position in place, so list positions held in tags and popups still
		 * point at the same row.
		 */
		public void setJSONItem(int position,JSONObject itemChanged){
			try {
				values.put(position, itemChanged);
			} catch (JSONException e) {
				
			}
		}
		
		/**
		 * Returns null for any index that has no JSONObject, including negative ones.
		 */
		public JSONObject getJSONItem(int position){
			JSONObject object = null;
			try {
				object = values.getJSONObject(position);
			} catch (JSONException e) {}		
			return object;
		}
		

		
		/**
		 * Caches the voucher card's views on the row's tag, so a recycled row skips findViewById.
		 */
		class ViewHolder {
			public TextView lblVoucherName,lblBought,lblExp,lblCredit,lblCompName_Voucher,lblCompLocation;
			public ImageView imageView,imgSticker;

		}
		
		class ViewHolderMerchant {
			public TextView lblViewMore,lblCompName,lblRateCount,lblStartAgo,lblCompDesc,lblRank,lblCredit,lblPromo,lblViews,lblTimes;
			public AutoResizeTextView lblPromoRemark;
			public ImageView imageCover,imageProfile,imagePromo,imagePromoIcon;
			public ImageButton imgMore;
			public RatingBar rt;
			public LinearLayout panelRating;
			public RelativeLayout panelMain,panelTopic,panelReloadPromo;
			public Button btnReload,btnShare,btnRate,btnSave,btnBringMe;
			public LinearLayout panelInfo,panelMem2,panelmem3;
			public View panelMem1,topLine;
			public ProgressBar proImgPromo;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(selection==0){
				return cardVoucher(position, convertView, parent);
			}else if(selection==1 || selection==2 || selection==3){
				return cardMerchant(position, convertView, parent);
			}else{
				return null;
			}
			
		}
		
		@Override
		public int getCount() {
			return values==null ? 0 : values.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; row data is read through getJSONItem instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		protected View cardVoucher(int position, View convertView, ViewGroup parent) {
			View view;
			try{
				view = convertView;
				ViewHolder viewHolder;
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.row_voucher, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.lblVoucherName = (TextView) view.findViewById(R.id.lblVoucherName);
					viewHolder.lblBought = (TextView) view.findViewById(R.id.lblBought);
					viewHolder.lblExp = (TextView) view.findViewById(R.id.lblExp);
					viewHolder.lblCredit = (TextView) view.findViewById(R.id.lblCredits);
					viewHolder.lblCompName_Voucher = (TextView) view.findViewById(R.id.lblCompName_Voucher);
					viewHolder.lblCompLocation = (TextView) view.findViewById(R.id.lblCompLocation);
					
					viewHolder.imageView = (ImageView) view.findViewById(R.id.imgVoucher);
					viewHolder.imgSticker = (ImageView) view.findViewById(R.id.imgSticker);
					
					// The voucher image height comes from a stored session value, set once when
					// the row view is created.
					int size = general.Session_GetVoucherHeight(context);
					viewHolder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,size));
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				JSONObject node;

				try {
					node = (JSONObject) values.get(position);
					
					Picasso.with(context).load(node.getString("VoucherImage")).into(viewHolder.imageView);
					
					String htmlText = Html.fromHtml(node.getString("VoucherName")).toString();
					viewHolder.lblVoucherName.setText(htmlText);
					viewHolder.lblBought.setText(node.getString("SoldAmt"));
					viewHolder.lblExp.setText(node.getString("ExpDate"));
					viewHolder.lblCredit.setText(node.getString("SellingPrice")+" credits");
					
					
					viewHolder.lblCompName_Voucher.setText(node.getString("Mer_CompName"));
					// Spaces are removed from the distance, so "1.2 km" is shown as "1.2km".
					String distance = node.getString("Distance").replace(" ","");
					viewHolder.lblCompLocation.setText(distance);
					
					
					// The "new" sticker shows when VoucherNew is not "0". An Amt of 5 or less then
					// shows the "less" sticker instead, so Amt "3" with VoucherNew "1" ends with
					// the "less" sticker.
					if(node.getString("VoucherNew").equals("0")){
						viewHolder.imgSticker.setVisibility(View.INVISIBLE);
					}else{
						viewHolder.imgSticker.setVisibility(View.VISIBLE);
						viewHolder.imgSticker.setImageResource(R.drawable.sticker_new);
					}
					
					if(Integer.parseInt(node.getString("Amt"))<=5){
						viewHolder.imgSticker.setVisibility(View.VISIBLE);
						viewHolder.imgSticker.setImageResource(R.drawable.sticker_less);
					}
					
					
				} catch (JSONException e) {
					
				}
				
				if(general.Session_GetAnimation(context).equals("1")){
					// Rows animate only the first time the list reaches them going down. Starting
					// at 0, positions 0, 1 and 2 animate and leave previous at 2; scrolling back
					// to position 1 fails the previous <= position check, so it does not animate.
					if (previous <= position) {
						if(position!=0){
							previous++;
						}
						
						view.startAnimation(AnimationUtils.loadAnimation(
								context, R.anim.slide_up_left));

					}
				}
			}catch(Exception ex){
				// Any failure while building the row returns an empty View, so one bad row does
				// not stop the list from drawing.
				view = new View(context);
			}
			return view;
		}
		


		/**
		 * Builds one of three merchant card layouts from Mer_AccType: "1" a cover card, "3" a
		 * promo card with rating, share, save and navigation controls, and any other value a
		 * minimal card with most panels hidden. The member panels show only when the row's ID is
		 * not empty.
		 */
		protected View cardMerchant(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			try{
				if (rowView == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.row_merchant, parent, false);
					ViewHolderMerchant viewHolder = new ViewHolderMerchant();
					viewHolder.lblCompName = (TextView) rowView.findViewById(R.id.lblCompName_merchant);
					viewHolder.lblCompDesc = (TextView) rowView.findViewById(R.id.lblDesc_merchant);
					viewHolder.lblRank = (TextView) rowView.findViewById(R.id.lblRank);
					viewHolder.lblCredit = (TextView) rowView.findViewById(R.id.lblCredit_Merchant);
					
					viewHolder.lblPromo = (TextView) rowView.findViewById(R.id.lblPromo);
					viewHolder.lblPromoRemark = (AutoResizeTextView) rowView.findViewById(R.id.lblPromoRemark);
					
					viewHolder.imageCover = (ImageView) rowView.findViewById(R.id.imgCompCover);
					viewHolder.imageProfile = (ImageView) rowView.findViewById(R.id.imgComp);
					viewHolder.imagePromo = (ImageView) rowView.findViewById(R.id.imgPromo);
					
					viewHolder.imgMore = (ImageButton) rowView.findViewById(R.id.imgMore);
					
					viewHolder.panelMem1 = (View) rowView.findViewById(R.id.panelmem1);
					viewHolder.topLine = (View) rowView.findViewById(R.id.topLine);
					viewHolder.panelMem2 = (LinearLayout) rowView.findViewById(R.id.panelmem2);
					viewHolder.panelmem3 = (LinearLayout) rowView.findViewById(R.id.panelmem3);
					viewHolder.panelTopic = (RelativeLayout) rowView.findViewById(R.id.panelTopic);
					viewHolder.panelInfo = (LinearLayout) rowView.findViewById(R.id.panelinfo1);
					viewHolder.panelMain = (RelativeLayout) rowView.findViewById(R.id.panelMain);
					viewHolder.btnShare = (Button) rowView.findViewById(R.id.btnShare);
					viewHolder.lblViews = (TextView) rowView.findViewById(R.id.lblViews);
					viewHolder.lblTimes = (TextView) rowView.findViewById(R.id.lblTime);
					
					viewHolder.imagePromoIcon = (ImageView) rowView.findViewById(R.id.imgPromoIcon);
					
					viewHolder.panelRating = (LinearLayout) rowView.findViewById(R.id.panelRating);
					viewHolder.rt = (RatingBar) rowView.findViewById(R.id.ratingbar);
					viewHolder.lblRateCount = (TextView) rowView.findViewById(R.id.lblRate);
					viewHolder.lblStartAgo = (TextView) rowView.findViewById(R.id.lblStartAgo);
					viewHolder.proImgPromo = (ProgressBar) rowView.findViewById(R.id.proImgPromo);
					viewHolder.panelReloadPromo = (RelativeLayout) rowView.findViewById(R.id.frameReloadPromo);
					viewHolder.btnReload = (Button) rowView.findViewById(R.id.btnReloadPromo);
					
					viewHolder.btnSave = (Button) rowView.findViewById(R.id.btnKeepHappen);
					viewHolder.btnRate = (Button) rowView.findViewById(R.id.btnRateHappen);
					viewHolder.btnBringMe = (Button) rowView.findViewById(R.id.btnNaviHappen);
					viewHolder.lblViewMore = (TextView) rowView.findViewById(R.id.lblViewMore);
					
					// Set once when the row is created, so it reads the current position from
					// imgMore's tag, which every bind updates.
					rowView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							ViewHolderMerchant items = (ViewHolderMerchant) v.getTag();
							redirectMerchantInfo(Integer.parseInt(items.imgMore.getTag().toString()));
						}
						
					});
					
					// Cover and promo image heights come from stored session values.
					int size = general.Session_GetCoverHeight(context);
					viewHolder.imageCover.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,size));
					int sizePromo = general.Session_GetPromoHeight(context);
					viewHolder.imagePromo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,sizePromo));
					
					rowView.setTag(viewHolder);
				}
		
				
				ViewHolderMerchant holder = (ViewHolderMerchant) rowView.getTag();
				
				try {
					
					final JSONObject node = (JSONObject) values.get(position);
					
					// Recycled rows keep the visibility left by their earlier item, so every panel
					// is made visible again before this item's rules hide some.
					holder.panelMem1.setVisibility(View.VISIBLE);
					holder.panelMem2.setVisibility(View.VISIBLE);
					holder.panelmem3.setVisibility(View.VISIBLE);
					holder.imageCover.setVisibility(View.VISIBLE);
					holder.topLine.setVisibility(View.VISIBLE);
					holder.panelTopic.setVisibility(View.VISIBLE);
					
					String htmlText = Html.fromHtml(node.getString("Mer_CompName")).toString();
					holder.lblCompName.setText(htmlText);
					String dis = node.getString("distance").replace(" ","");
					holder.lblCompDesc.setText(node.getString("Mer_State")+"("+dis+")");
					holder.imgMore.setTag(position+"");
					holder.btnReload.setTag(position+"");
					
					holder.imgMore.setOnClickListener(new OnClickListener(){ 
						@Override
						public void onClick(View v) {
							makeMerchantMenu(v,Integer.parseInt(v.getTag().toString()));
						}
						
					});
					String MerType = node.getString("Mer_Type");

					// The second character of Mer_Type decides whether the credit label shows. For
					// example, "01" gives "1" and shows it.
					String isGivePoint = MerType.charAt(1)+"";
					String isMember = node.getString("ID");
					
					if(isMember.equals("")){
						holder.panelMem1.setVisibility(View.GONE);
						holder.panelMem2.setVisibility(View.GONE);
					}else{
						holder.panelMem1.setVisibility(View.VISIBLE);
						holder.panelMem2.setVisibility(View.VISIBLE);
						holder.lblRank.setText(node.getString("Rnk_Name"));
						holder.lblCredit.setText(node.getString("wal_value"));
						
						if(!isGivePoint.equals("1")){
							holder.lblCredit.setVisibility(View.GONE);
						}else{
							holder.lblCredit.setVisibility(View.VISIBLE);
						}
					}
					
					
					// The info panel sits below the cover by default. Promo cards move it below
					// the topic panel further down.
					LayoutParams p = (RelativeLayout.LayoutParams)holder.panelInfo.getLayoutParams();                                                                  
				    p.addRule(RelativeLayout.BELOW, holder.imageCover.getId());
				    holder.panelInfo.setLayoutParams(p);
				    
				    holder.panelMain.setBackgroundResource(R.drawable.card_background);
					
					String accType = node.getString("Mer_AccType");
					if(accType.equals("1")){
						holder.panelmem3.setVisibility(View.GONE);
						
						holder.topLine.setVisibility(View.GONE);
						holder.panelTopic.setVisibility(View.GONE);
						Picasso.with(context).load(node.getString("Mer_CoverPath")).into(holder.imageCover);
					}else if(accType.equals("3")){
						holder.panelMain.setBackgroundResource(R.drawable.card_background_nopad);
						
						holder.imageCover.setVisibility(View.GONE);
						holder.panelMem2.setVisibility(View.GONE);
						holder.panelMem1.setVisibility(View.GONE);
						
						holder.panelReloadPromo.setVisibility(View.INVISIBLE);
						
						holder.proImgPromo.setVisibility(View.VISIBLE);
						int changed = 0;
						try{
							// A missing "changed" key leaves changed at 0.
							changed = node.getInt("changed");
						}catch(Exception ex){
							ex.printStackTrace();
						}
						
						if(changed>0){
							holder.proImgPromo.setVisibility(View.VISIBLE);	
						}
						
						// CallBackHappening receives the promo's progress bar and reload frame for
						// when the image finishes or fails.
						Picasso.with(context).load(node.getString("Mer_CoverPath")).into(holder.imagePromo,new CallBackHappening(holder.proImgPromo,holder.panelReloadPromo));
						
						
						
						String iconURL = node.getString("Mer_PromoIcon");
						if(iconURL.length()>0){
							Picasso.with(context).load(iconURL).into(holder.imagePromoIcon);
						}

						holder.lblStartAgo.setText(node.getString("Mer_StartAgo"));
						
						holder.imagePromo.setTag(node);
						holder.lblViewMore.setTag(node);
						holder.btnShare.setTag(node);
						// The promo colour tints both the title and the top line. A value
						// Color.parseColor cannot read throws, and the outer catch turns the row
						// into an empty View.
						String colorHex = node.getString("Mer_PromoColor");
						holder.lblPromo.setTextColor(Color.parseColor(colorHex));
						holder.topLine.setBackgroundColor(Color.parseColor(colorHex));
						String htmlPromoTitle = Html.fromHtml(node.getString("Mer_PromoTitle")).toString();
						// The remark is passed through fromHtml twice as plain text, and then once
						// more below to build the Spanned that is shown.
						String htmlPromoRemark = Html.fromHtml(Html.fromHtml(node.getString("Mer_PromoRemarkHTML")).toString()).toString();
						holder.lblPromo.setMovementMethod(LinkMovementMethod.getInstance());
						
					    // Opens numeric links as promos of that list position, other links in the browser
					    Handler handler = new Handler() {
							@Override
					        public void handleMessage(Message msg) {
								// Only messages with what MSG_SPANS_CLICKED are handled, and their
								// obj is read as an array of spans. A numeric link is taken as a
								// position in this list.
								if (msg.what == LinkMovementMethodExt.MSG_SPANS_CLICKED) {
									
					                Object[] spans = (Object[]) msg.obj;
					                for (Object span:spans) 
								    {
										if (span instanceof URLSpan) {
								            String URL = ((URLSpan)span).getURL();
								            if(general.isNumeric(URL)){
								            	JSONObject nodeOfPromo = adapter.getJSONItem(Integer.parseInt(URL));
								            	redirectPromo(nodeOfPromo);
								            }else{
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
												startActivity(browserIntent);
								            }
											
										}
									}
					            } 
					        }};
					    holder.lblPromoRemark.setMovementMethod(LinkMovementMethodExt.getInstance(handler,URLSpan.class));
					    Spanned sp = Html.fromHtml(htmlPromoRemark);
						
						holder.lblPromo.setText(htmlPromoTitle);
					    
					    holder.lblPromoRemark.setText(sp);
					    // The row position is handed to the remark view along with its text.
					    holder.lblPromoRemark.setJsonDataPosition(position);
						
					    p.addRule(RelativeLayout.BELOW, holder.panelTopic.getId());
					    
					    holder.panelInfo.setLayoutParams(p);
					    
						String viewCount = node.getString("Mer_ViewCnt");
						try{
							// A value such as "12|4.5" sets the bar to 4.5 and the count label to
							// "( 12 )". A value without "|" sets neither.
							String heartOriginal = node.getString("Mer_HeartCnt");
							if(heartOriginal.contains("|")){
								String[] heartItems = heartOriginal.split("\\|",-1);
								String heartCount = heartItems[0];
								String heartValue = heartItems[1];
								
								holder.rt.setRating(Float.parseFloat(heartValue));
								holder.lblRateCount.setText("( "+heartCount+" )");
							}							
						}catch(Exception ex){}
						
						
						
						node.getString("Mer_CommentCnt");
						String promoCount = node.getString("Mer_PromoDayAgo");
						
						holder.lblViews.setText(viewCount+" views"); 
						holder.lblTimes.setText(promoCount);
						// Rating tags join position and promo ID, such as "4|881", which the
						// rating click handlers split apart again.
						holder.panelRating.setTag(position+"|"+node.getString("Mer_PromoID"));
						
						holder.btnRate.setTag(position+"|"+node.getString("Mer_PromoID"));
						holder.btnSave.setTag(node.getString("Mer_CoverPath"));
						
						holder.btnBringMe.setTag(node.getString("Mer_PromoID"));
					}else{
						holder.panelmem3.setVisibility(View.GONE);
						holder.panelMem2.setVisibility(View.GONE);
						holder.imageCover.setVisibility(View.GONE);
						holder.panelMem1.setVisibility(View.GONE);
						
						holder.topLine.setVisibility(View.GONE);
						holder.panelTopic.setVisibility(View.GONE);
					}
					
					Picasso.with(context).load(node.getString("Mer_LogoPath")).into(holder.imageProfile);
					
					// Listeners are set on every bind and read their data from tags, so a recycled
					// row acts on its current item.
					holder.lblViewMore.setClickable(true);
					holder.panelRating.setClickable(true);
					holder.panelRating.setOnClickListener(new OnClickListener(){ 
						@Override
						public void onClick(View theButton) {
							try{
								String[] param = theButton.getTag().toString().split("\\|",-1);
								if(general.Session_CheckMemberLogin(context)){
									loadRating(Integer.parseInt(param[0]), param[1],"");
								}else{
									// The String[] from the tag is what runCustomAction expects
									// for REQUEST_LOGIN_FOR_COMMENT: position first, promo ID
									// second.
									askLogin(param,MainActivity.REQUEST_LOGIN_FOR_COMMENT);//ask to login
								}
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
						
					});
					
					holder.btnSave.setOnClickListener(new OnClickListener(){ 
						@Override
						public void onClick(View theButton) {
							try{
								// The save button's tag holds the promo's cover URL, set during
								// the promo-card bind.
								askSavePhoto(theButton.getTag().toString());
							}catch(Exception ex){}
						}
						
					});
					
					holder.btnRate.setOnClickListener(new OnClickListener(){ 
						@Override
						public void onClick(View theButton) {
							try{
								String[] param = theButton.getTag().toString().split("\\|",-1);
								if(general.Session_CheckMemberLogin(context)){
									loadRating(Integer.parseInt(param[0]), param[1],"");
								}else{
									askLogin(param,MainActivity.REQUEST_LOGIN_FOR_COMMENT);//ask to login
								}
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
						
					});
					
					holder.btnBringMe.setOnClickListener(new OnClickListener(){ 
						@Override
						public void onClick(View theButton) {
							try{
								openBringMe(theButton.getTag().toString());
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
						
					});
					
					holder.imagePromo.setOnClickListener(new OnClickListener(){ 
						@Override
						public void onClick(View v) {
							JSONObject node = (JSONObject) v.getTag();
			            	redirectPromo(node);
						}
						
					});
					
					holder.lblViewMore.setOnClickListener(new OnClickListener(){ 
						@Override
						public void onClick(View v) {
							JSONObject node = (JSONObject) v.getTag();
							redirectPromo(node);
						}
						
					});
					
					// Increments the row's "changed" count and redraws the list. The rebind then
					// starts the promo image load again with its progress bar showing.
					holder.btnReload.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try{
								int position = Integer.parseInt(v.getTag().toString());
								JSONObject item = adapter.getJSONItem(position);
								
								int changed = 0;
								try{
									changed = item.getInt("changed");
								}catch(Exception ex){
									ex.printStackTrace();
								}
								
								item.put("changed", (changed+1));
								
								adapter.setJSONItem(position, item);
								adapter.notifyDataSetChanged();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
					});
					
					holder.btnShare.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							try{
								// Shares only the link text for the promo, then records the share
								// with a "PROMOID:" prefix.
								JSONObject node = (JSONObject) v.getTag();
								
								String SN = node.getString("Mer_SN");
								String NAME = node.getString("Mer_CompName");
								String PROMOID = node.getString("Mer_PromoID");
								String URL = "http://m.loyalbox.example/mr/mpromo.aspx?m="+SN+"&i="+PROMOID;
								
								String htmlPromoTitle = Html.fromHtml(node.getString("Mer_PromoTitle")).toString();
					            node.getString("Mer_CoverPath");
			            		sharer_Promo(sharePromoText(URL,NAME,htmlPromoTitle),"");
			            		postShareRecord("PROMOID:"+PROMOID);
							}catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					});
					
				} catch (JSONException e1) {
					
				}
				
				// Uses the same first-show animation rule as the voucher cards, with the same
				// previous counter.
				if(general.Session_GetAnimation(context).equals("1")){
					if (previous <= position) {
						if(position!=0){
							previous++;
						}
						rowView.startAnimation(AnimationUtils.loadAnimation(
								context, R.anim.slide_up_left));
					}
				}
				
			}catch(Exception ex){
				// Any failure while building the merchant card returns an empty View in place of
				// the row.
				rowView = new View(context);
			}
			
			return rowView;
			
		}
	}

}
