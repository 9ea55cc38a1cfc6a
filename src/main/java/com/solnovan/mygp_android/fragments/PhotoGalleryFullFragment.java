/*
 * Shows a full-screen, swipeable image pager in one of three modes picked by tType: "1" pages
 * through tutorial images fetched from the server with a Next button, "2" shows one promo image
 * with its caption, and any other value fetches a merchant's photo list and opens it at the photo
 * matching nowURL. StoreData, and StoreSecondaryData for the labels, share text and merchant id,
 * must be called before the view is created, because initControl reads those values. They are
 * static, as are the image and caption lists, so every instance shares them. Each mode clears the
 * lists, refills them, sets a new FullScreenImageAdapter and fills the title, caption and counters
 * through updatePanel, which each later page change calls again. While shown, the fragment hides
 * the action bar and turns off the drawer gesture; sharing either downloads the image with Picasso
 * and sends it as a file, or sends the share text alone.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.widget.CustomViewPager;
import com.solnovan.mygp_android.widget.FullScreenImageAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGalleryFullFragment extends Fragment {

	/**
	 * Both this and activity are set to the host activity in onAttach; dialogs, the adapter,
	 * Picasso and toasts use them.
	 */
	Context context;
	Activity activity;
	
	private Button btnClose;	
	private Button btnNext;	
	private TextView txtTitle;
	private RelativeLayout panelWhole;
	private RelativeLayout panelTop;
	private RelativeLayout panelBottom;
	private RelativeLayout panelControl;
	private ImageView imgToggle;
	private ScrollView scrollCaption;
	private CustomViewPager viewPager;
	private Button btnViewMerchant;
	private Button btnShare;
	private TextView txtCaptions;
	private TextView lblViews;
	private TextView lblTimes;
	/**
	 * Created by loadTutorial and loadPhotoBrowser and cancelled first thing in both of their
	 * callbacks; it stays null in promo mode.
	 */
	ProgressDialog progress;

	/**
	 * Static, so shared by every instance; each load clears both lists before refilling them. When
	 * captions exist they match the paths index for index, and tutorial mode leaves them empty.
	 */
	private static ArrayList<String> imagePaths = new ArrayList<String>();
	private static ArrayList<String> imageCaptions = new ArrayList<String>();
	
	/**
	 * Set by StoreData: data is the request argument in tutorial and photo-browser mode and the
	 * caption in promo mode, nowURL is the image to open and to share, and tType picks the mode.
	 */
	static String data, nowURL, tType;
	static String timeAgo, viewCount, shareText, MerchantCompID;
	
	General gCls = new General();
	
	/**
	 * Mirrors onViewCreated: hiding the fragment restores the action bar and the drawer gesture,
	 * and showing it again hides and disables them.
	 */
	@Override
    public void onHiddenChanged(boolean hidden) {
            if(hidden){
            	getActivity().getActionBar().show();
            	((MainActivity)getActivity()).drawerONGesture();
            }else {
            	getActivity().getActionBar().hide();
            	((MainActivity)getActivity()).drawerOFFGesture();
            }
            super.onHiddenChanged(hidden);
    }
	
	/**
	 * Restores the action bar and the drawer gesture, which stay off for as long as the fragment
	 * is shown.
	 */
	@Override
	public void onDestroy(){
		getActivity().getActionBar().show();
    	((MainActivity)getActivity()).drawerONGesture();
		
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		this.activity = activity;
	}
		
	 @Override  
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	    				
		 return inflater.inflate(R.layout.activity_fullscreen_view, container, false);
	 }
	 
	    @Override 
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	    	super.onViewCreated(view, savedInstanceState);
	    	getActivity().getActionBar().hide();
	    	((MainActivity)getActivity()).drawerOFFGesture();
	    	
	    	initControl(view);
	    }
	    
	    protected void initControl(View view){
	    	getActivity().getActionBar().setTitle("Photo Browse");
	    	getActivity().getActionBar().setSubtitle("");
	    	
	    	viewPager = (CustomViewPager)view.findViewById(R.id.pager);
	    	btnClose = (Button)view.findViewById(R.id.btnClose);
	    	btnNext = (Button)view.findViewById(R.id.btnNext);
	    	txtTitle = (TextView)view.findViewById(R.id.txtTitle);
	    	panelTop = (RelativeLayout)view.findViewById(R.id.panelTop);
	    	panelBottom = (RelativeLayout)view.findViewById(R.id.panelBottom);
	    	panelWhole = (RelativeLayout)view.findViewById(R.id.panelWhole);
	    	panelControl = (RelativeLayout)view.findViewById(R.id.panelControl);
	    	txtCaptions = (TextView)view.findViewById(R.id.txtCaption);
	    	lblViews = (TextView)view.findViewById(R.id.lblViews);
	    	lblTimes = (TextView)view.findViewById(R.id.lblTime);
	    	btnShare = (Button)view.findViewById(R.id.btnShare);
	    	btnViewMerchant = (Button)view.findViewById(R.id.btnMerchantView);
	    	imgToggle = (ImageView)view.findViewById(R.id.imgArrow);
	    	scrollCaption = (ScrollView)view.findViewById(R.id.scrollCaption);
	    	
	    	// Keeps one built page on each side of the current one.
	    	viewPager.setOffscreenPageLimit(1);
	    	viewPager.setPagingEnabled(true);
	    			    	  	    		
	    	btnNext.setOnClickListener(new View.OnClickListener(){		
				@Override
				public void onClick(View v) {
					// With no pages (the tutorial could not load), Next leaves the screen at once.
					int total = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount() - 1;
					
			    	// On the last page Next leaves the screen; ViewPager clamps an index past the
			    	// end, so the increment below leaves the pager where it is.
			    	if( total == viewPager.getCurrentItem()){
			    		activity.onBackPressed();  
			    	}

					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);  				
				}			
			});	
	    	
	    	btnViewMerchant.setOnClickListener(new View.OnClickListener(){		
				@Override
				public void onClick(View v) {
					redirectMerchantInfo();
				}			
			});	    	
	    	btnClose.setOnClickListener(new View.OnClickListener(){		
				@Override
				public void onClick(View v) {
					activity.onBackPressed();  
				}			
			});	 
	    	btnShare.setOnClickListener(new View.OnClickListener(){		
				@Override
				public void onClick(View v) {
					askShareChoice();					
				}			
			});		    	
	    	
	    		    	
	    	// tType is dereferenced here, so StoreData must have set it first, or a
	    	// NullPointerException is thrown. Tutorial mode shows Next instead of Close and hides
	    	// the top panel that holds the page title.
	    	if(tType.equals("1")){
		    	btnNext.setVisibility(View.VISIBLE);	
		    	btnClose.setVisibility(View.GONE);
		    	panelTop.setVisibility(View.INVISIBLE);
	    		loadTutorial();
	    	}else if(tType.equals("2")){
		    	btnNext.setVisibility(View.GONE);	    		
		    	loadPromo();	
	    	}else{
		    	btnNext.setVisibility(View.GONE);
	    	
		    	loadPhotoBrowser();
	    	}

			// Each page change refreshes the panel and relabels Next: in a 4-page tutorial,
			// position 3 equals count − 1 = 3 and shows "Start Browsing". The label is only set
			// here, so the first page keeps the text from the layout.
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				 
				@Override
				public void onPageScrollStateChanged(int arg0) {	
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) { }
	 
				@Override
				public void onPageSelected(int position) {	
					updatePanel(position);
					
					int total = viewPager.getAdapter().getCount() - 1;
			    	if( total == position ){
			    		btnNext.setText("Start Browsing");
			    	} else {
			    		btnNext.setText("Next");
			    	}

				}
				
			});	
			
			imgToggle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// checkToggle is 0 while the caption is collapsed and 1 while it is expanded.
					// The expanded height is the value from Session_GetDeviceHeight less the
					// control panel, the arrow and a margin of 100: with 1920, 200 and 80 that
					// gives 1920 − 200 − 80 − 100 = 1540.
					if(checkToggle == 0){
						checkToggle = 1;
						int calculateFullSize = gCls.Session_GetDeviceHeight(context);
						calculateFullSize -= panelControl.getMeasuredHeight();
						calculateFullSize  = calculateFullSize - imgToggle.getMeasuredHeight() - 100;
						
						expand(scrollCaption, calculateFullSize);  
						scrollCaption.setScrollbarFadingEnabled(true);
						imgToggle.setImageResource(R.drawable.arrow_circle_bottom);
					}else{
						checkToggle = 0;
						collapse(scrollCaption);  
						scrollCaption.setScrollbarFadingEnabled(false);
						imgToggle.setImageResource(R.drawable.arrow_circle_top);						
					}

				}				
			});
			
	    }

	    /**
	     * Set by expand and read by collapse. Collapse only runs while checkToggle is 1, which
	     * happens only after an expand, so this field always holds the recorded height by then.
	     */
	    int initialHeight = 0;
	    int checkToggle = 0;
	    
	    
	    /**
	     * No duration is set on the animation, so the view jumps straight to targetHeight instead
	     * of growing. The height it collapses back to, 110 dp, is recorded here.
	     */
	    public void expand(final View v, final int targetHeight){
	        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
	        initialHeight = gCls.dpToPx(110, context);
	        Log.d("Test", "" + initialHeight);
	        v.setVisibility(View.VISIBLE);  
	        
	    	Animation animation = new Animation(){  
	            @Override             
	            protected void applyTransformation(float interpolatedTime, Transformation t) {  
	                // Applies the final height on every frame, whatever interpolatedTime is.
	                v.getLayoutParams().height = targetHeight;  
	                v.requestLayout();  
	            }  
	                      
	            @Override  
	            public boolean willChangeBounds() {  
	                return true;  
	            }  
	        };  
	          
	      
	        v.startAnimation(animation);      
	    }
	    
	    /**
	     * Sets the view back to the height expand recorded, in the same single step.
	     */
	    public void collapse(final View v){
	        	
	    	Animation animation = new Animation(){  
	            @Override  
	            protected void applyTransformation(float interpolatedTime, Transformation t) {  
	                v.getLayoutParams().height = initialHeight;  
	                v.requestLayout();  
	            }  
	                      
	            @Override  
	            public boolean willChangeBounds() {  
	                return true;  
	            }  
	        };  
	          
	        v.startAnimation(animation);      
	    }		
		
		/**
		 * Opens the merchant info screen for MerchantCompID on top of this one. Any exception is
		 * swallowed and the current screen stays.
		 */
		protected void redirectMerchantInfo(){
			try
			{	
				Fragment fragment;
				
				fragment = Fragment.instantiate(getContext(), MerchantInfoFragment.class.getName());
				((MerchantInfoFragment) fragment).storeData(MerchantCompID);		
				redirectFragment(fragment);
			}
			catch (Exception ex)
			{
			}	
		}
	
		protected void redirectFragment(Fragment fragment) {
			((MainActivity)getActivity()).addFragment(fragment);
		}	    
		/**
		 * The title is 1-based: position 2 with 10 images gives "3 Of 10".
		 */
		protected void updatePanel(int position) {
			String title = "";
			
			int NowPage = position+1;
			title = (NowPage) + " Of " + imagePaths.size();
			txtTitle.setText(title);			
			
			if(imageCaptions.size() >0){
				// Captions arrive escaped twice. Two decodes turn "&amp;lt;b&amp;gt;" into "<b>",
				// and the third parse applies it as markup. The lookup by position relies on the
				// caption list matching the path list whenever it is not empty.
				String htmlPromoRemark = Html.fromHtml(Html.fromHtml(imageCaptions.get(position)).toString()).toString();				
				Spanned sp = Html.fromHtml(htmlPromoRemark);
				// Makes the links in the caption clickable.
				txtCaptions.setMovementMethod(LinkMovementMethod.getInstance());
				txtCaptions.setText(sp);  
			}else{
				txtCaptions.setText("");
			}
			
			// viewCount and timeAgo are static values from the last StoreSecondaryData call; if no
			// call was made, string concatenation shows "null views".
			lblViews.setText(viewCount + " views");
			lblTimes.setText(timeAgo);

		}
		
		protected void loadPromo(){
			// Cleared first because the static lists may still hold images from an earlier
			// instance.
			imagePaths.clear();	
			imageCaptions.clear();
			
			imagePaths.add(nowURL);
			imageCaptions.add(data);
			
			// The promo shows one page, with data as its caption. updatePanel is called directly
			// because the page listener is not attached yet, and setCurrentItem(0) on a fresh
			// adapter selects no new page.
			adapter = new FullScreenImageAdapter(activity, imagePaths, context);						
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(0);				
			updatePanel(0);
		}
		
		/**
		 * Both choices capture shareText and nowURL when the dialog opens, and nowURL is the image
		 * the screen was opened with, not the page now shown. Share Photo downloads that image,
		 * while Share Link passes an empty path so that only the text is sent.
		 */
		protected void askShareChoice(){	
			final String txtShare = shareText;
			final String pImage = nowURL;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
	 
			alertDialogBuilder.setTitle("Share");
	 
			alertDialogBuilder
				.setCancelable(true)
				.setPositiveButton("Share Photo",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						sharer_Promo(txtShare,pImage);
						dialog.cancel();
					}
				  })
				.setNeutralButton("Share Link",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						sharer_Promo(txtShare,"");
						dialog.cancel();
					}
				});
	 
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
		}

		/** This method will direct how the system to share the content */
		protected void sharer_Promo(String ShareText, String promoImage){
			// A non-empty path starts an asynchronous Picasso download whose result reaches
			// sharePhotoTarget; otherwise the text is shared at once as text/plain through a
			// chooser.
			if(promoImage.length() > 0){
				Picasso.with(context).load(promoImage).into(sharePhotoTarget);
			}else{	
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);			 
     	 	 
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ShareText);
				startActivity(Intent.createChooser(sharingIntent, "Share To:"));
			}		
		};
		
		protected void loadTutorial(){
			// The progress dialog is indeterminate.
			progress = ProgressDialog.show(context, "", "Loading Tutorial...", true);
			// Tutorial pages show no control or bottom panel and sit on a white background.
			panelControl.setVisibility(View.GONE);
			panelBottom.setVisibility(View.GONE);
			panelWhole.setBackgroundColor(Color.parseColor("#FFFFFF"));
			
			imagePaths.clear();	
			imageCaptions.clear();
			
			// On failure an alert is shown and the pager gets no adapter.
			gCls.Apps_HowToImageGet(data, new AsyncHttpResponseHandler()
			{
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					progress.cancel();
					showAlert("Fail","Please check your internet status and try again!" );
				}			   
				@Override
				public void onSuccess(String response) {
					try{
						progress.cancel();
						// Only ImagePath is read, so imageCaptions stays empty and updatePanel
						// clears the caption. An empty list or a parse error leaves the pager
						// without an adapter, and the exception is swallowed.
						JSONArray photos = gCls.XMLtoJsonArray(response);
									
						if(photos.length() >0){
							for (int i = 0; i < photos.length(); i++) {
								JSONObject photo = (JSONObject)photos.get(i);				
								imagePaths.add(photo.getString("ImagePath")); 
							}
							
							adapter = new FullScreenImageAdapter(activity, imagePaths, context);						
							viewPager.setAdapter(adapter); 
							viewPager.setCurrentItem(0);				
							updatePanel(0);
						}									    
					} catch (Exception e) { }
				}
			});	
			
		}
		
		/**
		 * Rebuilt by each load, always over the static imagePaths list.
		 */
		private FullScreenImageAdapter adapter;
		
		protected void loadPhotoBrowser(){

			progress = ProgressDialog.show(context, "", "Loading Photo Browser...", true);
			// A move to another page updates the panel through onPageSelected, which is attached
			// after this call; the response arrives asynchronously, so the listener is in place by
			// then. The first page selects no new page, so its panel is filled directly.
			panelControl.setVisibility(View.GONE);
			
			imagePaths.clear();	
			imageCaptions.clear();
			
			gCls.Apps_MerchantTermPhotoList(data, new AsyncHttpResponseHandler()
			{
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					progress.cancel();
					showAlert("Fail","Please check your internet status and try again!" );
				}			   
				@Override
				public void onSuccess(String response) {
					try{
						progress.cancel();
						JSONArray photos = gCls.XMLtoJsonArray(response);
						// If several photos match nowURL, the last match wins. If none match, the
						// pager shows the first page.
						int nowCount = -1;
									
						if(photos.length() >0){
							for (int i = 0; i < photos.length(); i++) {
								JSONObject photo = (JSONObject)photos.get(i);				
								// Path and remark are added in the same pass, which keeps the two
								// lists aligned by index.
								imagePaths.add(photo.getString("Mer_PhotoPath")); 
								imageCaptions.add(photo.getString("Mer_PhotoRemark")); 
								
								if(photo.getString("Mer_PhotoPath").equals(nowURL)){
									nowCount = i;
								}
							}
							
							adapter = new FullScreenImageAdapter(activity, imagePaths, context);						
							viewPager.setAdapter(adapter); 
							
							// A match at index 0, or no match, skips setCurrentItem because the
							// pager already starts at 0, so the panel is filled directly. With 5
							// photos and a match at 3, setCurrentItem(3) fires onPageSelected(3),
							// which shows "4 Of 5".
							if(nowCount > 0){
								viewPager.setCurrentItem(nowCount);		
							}else
								updatePanel(0);
													
						}									    
					} catch (Exception e) { }
				}
			});		
		}
	    
		/**
		 * Writes static fields through this, so the values are shared by every instance and
		 * outlive this one. It must run before the view is created.
		 */
		public void StoreData(String newData, String newUrl, String newType){
			this.data = newData;
			this.nowURL = newUrl;
			this.tType = newType;
		}		
		/**
		 * Supplies the counters shown by updatePanel, the text used by both share choices and the
		 * merchant id used by the View Merchant button.
		 */
		public void StoreSecondaryData(String newTimeAgo, String newViewCount, String newShareText, String newMerchantCompID) {
			this.timeAgo = newTimeAgo;
			this.viewCount = newViewCount;
			this.shareText = newShareText;
			this.MerchantCompID = newMerchantCompID;
	    }

		/**
		 * Held in a field because Picasso keeps only a weak reference to a target, so a local one
		 * could be collected before the image arrives. A failed download does nothing, so no share
		 * follows.
		 */
		private Target sharePhotoTarget = new Target(){
		      @Override
		      public void onBitmapFailed(Drawable arg0) {
		             
		      }
		      
		      @Override
		      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
					// The bitmap is saved as mygp/temp.jpg under external storage, replacing any
					// earlier file, at JPEG quality 100, so that the share intent can point at a
					// file URI.
					String root = Environment.getExternalStorageDirectory().toString();
		            File myDir = new File(root + "/mygp");
		            myDir.mkdirs();
		            String fname = "temp.jpg";
		            File file = new File (myDir, fname);
		       	   
		            if (file.exists ()) file.delete (); 
		            try {
		                   FileOutputStream out = new FileOutputStream(file);
		                   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		                   out.flush();
		                   out.close();
		            } catch (Exception e) {
		                   // A write failure is only logged; the share intent below is still sent
		                   // with the file URI.
		                   e.printStackTrace();
		            }
		            Intent share = new Intent(Intent.ACTION_SEND);
		            share.setType("image/jpeg");
		            Uri uri = Uri.fromFile(file);
		            share.putExtra(Intent.EXTRA_STREAM, uri);
		            startActivity(Intent.createChooser(share, "Share Image To:"));
		      }
		      
		      @Override
		      public void onPrepareLoad(Drawable arg0) {
		             Toast.makeText(context, "Saving Photo", Toast.LENGTH_SHORT).show();
		      }
		};
		
		/**
		 * Modal alert with a single Ok button, used when a load fails.
		 */
		private  void showAlert(String title, String msg) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
	 
			alertDialogBuilder.setTitle(title);
	 
			alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				  });
	 
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		
		
}
