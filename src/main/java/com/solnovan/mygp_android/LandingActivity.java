/*
 * Runs the app's entry screen: it clears the cache, asks for location permission on Android 6.0
 * and up, and starts a GPSTracker. It then shows a three-page parallax pager whose first two pages
 * are LandingFragment and whose last page is LoginFragment. A saved session with a usable member
 * ID triggers a profile fetch that ends in MainActivity, or in a result back to the caller when
 * launched with REQUESTLOGIN. Without one, the pager moves to page 1. closeThisPage decides
 * whether onPause finishes the screen once another activity covers it.
 */
package com.solnovan.mygp_android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.fragments.LandingFragment;
import com.solnovan.mygp_android.fragments.LoginFragment;
import com.solnovan.mygp_android.widget.ParallaxViewPager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends FragmentActivity {
	
	/**
	 * Set true by openPage so that the next onPause finishes this screen; openPageReg and
	 * onBackPressed set it false.
	 */
	boolean closeThisPage = false;
	
	private ImageView imgRingRed;
	GPSTracker gps;
	General general = new General();
	ProgressDialog progress;
	PageLanding plAdapter;
	HorizontalScrollView hWhite;
	
	private ParallaxViewPager mViewPager;
	
	public static void deleteCache(Context context) {
	    try {
	        File dir = context.getCacheDir();
	        if (dir!= null && dir.isDirectory()) {
	            deleteDir(dir);
	        }
	    } catch (Exception e) {}
	}

	/**
	 * Deletes depth-first and stops at the first child that fails, returning false and leaving the
	 * rest in place. A plain file skips the loop and goes straight to delete, so deleteCache
	 * removes the cache directory itself as well as its contents.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir!= null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	/**
	 * Only keeps the latest non-null fix on the tracker; the status and provider callbacks do
	 * nothing.
	 */
	protected LocationListener GPSListen = new LocationListener(){
		public void onLocationChanged(Location location){
			if(location != null){
				gps.location = location;
			}
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};
	
	/***** For Android 6.0 up ****/
	private void startLocationPermission(){
		LocationPermissions permissions = new LocationPermissions(this);
		permissions.checkAndRequestPermission();
	}
		
		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
			// The result is only logged; no location work waits on it, and other request codes are
			// ignored.
			switch(requestCode){
				case LocationPermissions.REQUEST_CODE:
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Log.e("Permission", "Granted");
					}else{
						Log.e("Permission", "Not Granted");
					}
					return;
				}
		}
	/***** For Android 6.0 up ****/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cache is cleared before the EXIT check, so it also happens on a launch that closes
		// at once.
		deleteCache(this);
		// A launch with EXIT true finishes before any layout or GPS setup.
		if(getIntent().getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			startLocationPermission();
		}
		// Creates gps, which onPause later uses to stop updates.
		checkGPSValid();
		
		setContentView(R.layout.activity_landing);
		getActionBar().hide();
		
		mViewPager = (ParallaxViewPager)findViewById(R.id.viewPager);
		imgRingRed = (ImageView) findViewById(R.id.imgRingRed);
		hWhite = (HorizontalScrollView) findViewById(R.id.layer1);

		// Only layer0 scrolls as a parallax layer; layer1 (hWhite) is faded in and out by the page
		// listener instead.
		mViewPager.addLayer((HorizontalScrollView) findViewById(R.id.layer0));

		FragmentManager fm = getSupportFragmentManager();
		
		// Only the array's length is read, so the pager has three pages (0 and 1 landing, 2
		// login).
		plAdapter = new PageLanding(fm, new int[]{1, 2, 3});
		
		mViewPager.setAdapter(plAdapter);
		mViewPager.setScrollDurationFactor(5);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {}

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            	// position is the page at the left edge, and with three pages it can only be 2
            	// while the login page fills the screen. The overlay then fades in over 1000 ms
            	// and the login keyboard is opened; any other position fades it out over 500 ms
            	// after a 1000 ms delay and hides the keyboard.
            	if(position == 2) {
            		if(hWhite.getVisibility() == View.INVISIBLE) {
	                    Animation fadeIn = new AlphaAnimation(0, 1);
	                    fadeIn.setDuration(1000);        
	                    hWhite.setAnimation(fadeIn);
	                    hWhite.setVisibility(View.VISIBLE);
                    }
            		plAdapter.openKeyboardInLogin();
            	} else {
            		if(hWhite.getVisibility() == View.VISIBLE) {
	                    Animation fadeOut = new AlphaAnimation(1, 0);
	                    fadeOut.setStartOffset(1000);
	                    fadeOut.setDuration(500);        
	                    hWhite.setAnimation(fadeOut);
	                    hWhite.setVisibility(View.INVISIBLE);
                    }
            		plAdapter.closeKeyboardInLogin();
            	}
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
		
		// Check the session status has exists or not.
		memberCheck();
		
		// Setup the red ring animation
		loadAnimation();
	}
	
	private void loadAnimation() {
		Animation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
		scale.setDuration(1250);
		scale.setRepeatCount(ScaleAnimation.INFINITE);       
		imgRingRed.setAnimation(scale);
	}
	
	/**
	 * A session that is empty, has a non-numeric ID or has the ID "-1" counts as logged out and
	 * moves the pager on. Any other ID shows "Welcome Back" and loads that member; a JSONException
	 * is only logged.
	 */
	private void memberCheck() {
		try {
			JSONObject meminfo = general.Session_GetMemInfor(this);
			if (meminfo.length() < 1 || !general.isNumeric(general.Session_GetMemID(this))) {
				toNextSlide();
			} else {
				if (general.Session_GetMemID(this).equals("-1"))
					toNextSlide();
				else {
					progress = ProgressDialog.show(LandingActivity.this, "Login", "Welcome Back", true);
					submitGetMemInfo(general.Session_GetMemID(this));
				}
			}
		} catch (JSONException e) {
			Log.d("Test", e.getMessage());
		}
	}
	
	public Boolean isLogin(){
		return getIntent().getBooleanExtra("REQUESTLOGIN", false);
	}
	
	// Method to get the next page
	private void toNextSlide() {
		// In REQUESTLOGIN mode the pager moves to page 1 at once. Otherwise it moves after 5000
		// ms, and only if the user is still on page 0, so an earlier swipe is not undone.
		if (getIntent().getBooleanExtra("REQUESTLOGIN", false))
			mViewPager.setCurrentItem(1, true);
		else {
			Handler handler = new Handler();
			Runnable r = new Runnable() {
			     public void run() {
			    	 if (mViewPager.getCurrentItem() == 0)
			    		 mViewPager.setCurrentItem(1, true);
			     }
			};

			handler.postDelayed(r, 5000);
		}
	}
	
	private void submitGetMemInfo(String pMemID){
		// A launch with a saved member shows "Welcome Back" first; this dialog takes its place.
		if (progress != null) progress.dismiss();
		progress = ProgressDialog.show(LandingActivity.this,"Login", "Loading your profile", true);
		// The member ID is stored in the session before the request, so it is already set whether
		// the fetch succeeds or fails.
		general.Session_SetHPNum(LandingActivity.this, "");
		general.Session_SetMemID(LandingActivity.this, pMemID);
		
		// Kept outside the handler, where this would refer to the handler rather than the
		// activity.
		Context activity = this;
		
		general.Apps_MemberInfoGet(pMemID, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				progress.dismiss();
				showAlert("Login Fail", "Please check your internet status and try again!");
			}
			
			@Override
			public void onSuccess(String response) {
				try {
					// Only the first converted node is used; an empty result or a conversion error
					// lands in the catch and shows the connection message.
					JSONObject node = (JSONObject) general.XMLtoJsonArray(response).get(0);
					progress.dismiss();
					if (node.length() > 0) {
						general.Session_SetMemInfor(activity, node);
						openPage();
					} else {
						showAlert("Login Fail", "We unable to get your information, please try again!");
					}
				} catch (Exception er) {
					progress.dismiss();
					showAlert("Login Fail", "Please check your internet status and try again!");
				}
			}
		});
	}
	
	
	public void openPage(){
		// With the flag set, onPause finishes this screen once MainActivity covers it, so the
		// landing screen is not left under it.
		setCloseLanding(true);
		
		if (getIntent().getBooleanExtra("REQUESTLOGIN", false)) {
			// REQUESTLOGIN mode returns RESULT_OK with an empty param to the caller instead of
			// opening MainActivity.
			Intent resultData = new Intent();
			resultData.putExtra("param", "");
			setResult(RESULT_OK, resultData);
			finish();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}
	
	public void openPageReg() {
		// The flag stays false so this screen is still there to receive the registration result.
		setCloseLanding(false);
		Intent intent = new Intent(LandingActivity.this, RegisterActivity.class);
		// Request code 7701 must match the check in onActivityResult.
		startActivityForResult(intent, 7701);
	}
	
	private void showAlert(String title, String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LandingActivity.this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	protected void checkGPSValid(){
		gps = new GPSTracker(this, GPSListen);
		if(!gps.canGetLocation()){
			gps.showSettingsAlert();
		}
	}
	
	public void onResume(){
		super.onResume();		
	}
	
	public void onPause(){
		super.onPause();
		// Location updates stop every time the screen leaves the foreground and are not restarted
		// in onResume.
		gps.stopUsingGPS(GPSListen);
		
		if(closeThisPage)
			finish();
	}
	
	public void setCloseLanding(boolean closeThis){
		closeThisPage = closeThis;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// In REQUESTLOGIN mode Back reports RESULT_CANCELED. Otherwise Back on the login page
		// returns to page 1, and on any other page it closes the screen.
		if (getIntent().getBooleanExtra("REQUESTLOGIN", false)) {
			setCloseLanding(false);
			Intent resultData = new Intent();
			resultData.putExtra("param", "");
			setResult(RESULT_CANCELED, resultData);
			finish();
		} else {
			if (mViewPager.getCurrentItem() == 2)
				mViewPager.setCurrentItem(1, true);
			else
				finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished registration returns the new member ID in param, which is then loaded like a
		// saved session.
		if(requestCode == 7701 && resultCode == RESULT_OK) {
			String memID = data.getStringExtra("param");
			submitGetMemInfo(memID);
		}	
	}
	
	public GPSTracker getGPS(){
		// Creates the tracker on first use if onCreate has not done so.
		if(gps == null) checkGPSValid();
		return gps;
	}
	
	/**
	 * Creates a new fragment on each getItem call. lf always points to the most recently created
	 * login fragment, so the keyboard calls reach that instance.
	 */
	public class PageLanding extends FragmentStatePagerAdapter {
		public int[] pData;
		LoginFragment lf;
		LandingFragment mf;
		
		public PageLanding(FragmentManager fm) {
			super(fm);
		}
		
		public PageLanding(FragmentManager fm, int[] value) {
			super(fm);
			pData = value;
		}
		
		@Override
		public Fragment getItem(int position) {
			try {
				if(position == 2) {
					lf = new LoginFragment();
					return lf;
				} else {
					mf = new LandingFragment();
					// The landing fragment gets its page index and the pager.
					mf.StoreData(position, mViewPager);
					return mf;
				}
			} catch (Exception e) {
			}
			// Reached only when building a fragment throws.
			return null;
		}
		
		@Override
		public int getCount() {
			return pData.length;
		}
		
		public void openKeyboardInLogin() {
			try {
				// lf is null until the pager has built page 2, and until then both keyboard calls
				// do nothing.
				if(lf != null) {
					lf.openKeyboard();
				}
			} catch (Exception e) {
			}
		}
		
		public void closeKeyboardInLogin() {
			try {
				if(lf != null) {
					lf.hideKeyboard();
				}
			} catch (Exception e) {}
		}	
	}
}
