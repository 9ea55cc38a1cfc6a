/*
 * Lists the member's vouchers in a pull-to-refresh list. loadData requests the voucher list for
 * the session member and current position, converts the XML reply to a JSONArray and shows it
 * through MyVoucherArrayAdapter. The loadmore flag is shared by the scroll listener and the reply
 * handler. Reaching the end of the list clears it and starts a request, and the reply or failure
 * sets it back. Tapping a row hands that voucher's JSON to MyVoucherDetailFragment.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVoucherFragment extends Fragment {
	
	Context context;
	GPSTracker gps;
	General general = new General();
	Activity activity;
    /**
     * Replaced on every reply that arrives while loadmore is true; it is null until the first such
     * reply, so an earlier tap throws inside onItemClick and is caught there.
     */
    MyVoucherArrayAdapter adapter;
    
    LinearLayout panelLoading;
    TextView messageView;
    ProgressBar progressBar;
    RelativeLayout loadingLayout;
    
    PullToRefreshListView listview;
    
    /**
     * When true, the next reply rebuilds the adapter, and scrolling to the end may start a
     * request. When false, a scroll-triggered request is pending, so further scroll events start
     * no duplicates.
     */
    boolean loadmore;
    View rootView;
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = activity;
        // Reset on every attach so the first reply builds the adapter.
        loadmore = true;
        // Assumes the host is MainActivity.
        gps = ((MainActivity)getActivity()).getGPS();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
        	R.layout.newslist, container, false);
        return rootView;
    }
	
	@Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	try
    	{
	    	initControl(view);
	        // Exceptions from setup or from starting the request are ignored.
	        loadData();	    	
    	}
    	catch (Exception e) { }
        
    }

	protected void initControl(View view)
	{
		messageView = (TextView) view.findViewById(R.id.lblMsg);        
        progressBar = (ProgressBar) view.findViewById(R.id.prgLoadBar);
        
        loadingLayout = (RelativeLayout) view.findViewById(R.id.prgLoad);
        
        listview = (PullToRefreshListView) view.findViewById(R.id.listnews);
        
        // The footer is inflated without a parent and added to the inner ListView, which is why
        // panelLoading is found through mylistView below.
        View footerView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_loading, null, false);
        ListView mylistView = listview.getRefreshableView();
        mylistView.addFooterView(footerView);
        
        panelLoading = (LinearLayout)mylistView.findViewById(R.id.panelLoading);
        // Hidden until a scroll-triggered load makes it visible.
        panelLoading.setVisibility(View.INVISIBLE);

        //when refresh
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull calls loadData without touching loadmore, so the reply rebuilds the list
				// only if loadmore is true.
				loadData();
			}
        	
        });
        
        listview.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {

			}

			// Listener fields, overwritten on each scroll callback; totalItemCount is only stored.
			int totalItemCount;
			int lastInScreen;
			
			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

                lastInScreen = firstVisibleItem + visibleItemCount;
                this.totalItemCount = totalItemCount;
                
                // totalItemCount comes from the ListView and so includes its header and footer
                // rows. For example, first 3, visible 5 and total 8 gives lastInScreen 8, which
                // starts a load.
                if ((lastInScreen == totalItemCount) &&
                		(loadmore == true)){
                	panelLoading.setVisibility(View.VISIBLE);
                	// Cleared before loadData so repeated scroll callbacks start no further
                	// requests until the reply or failure sets it back.
                	loadmore = false;
    				loadData();
                }
			}        	
        });
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
                try
        		{
            		JSONObject data = adapter.getJSONItem(position);
            		// getJSONItem returns null for positions with no voucher, such as the footer,
            		// so nothing opens.
            		if (data != null){
                		// The detail fragment reads a static object, so storeData must run before
                		// the redirect.
                		Fragment f = Fragment.instantiate(getContext(), MyVoucherDetailFragment.class.getName());
                		((MyVoucherDetailFragment)f).storeData(data);
            	        redirectFragment(f);
                    }
        		}
        		catch(Exception ex){ ex.printStackTrace(); }
            }

          });

	}

	protected void loadData()
	{
		// Every call asks for the whole list; no page or offset is sent.
		general.Voucher_ListByMemID(general.Session_GetMemID(context), 
				gps.getLatitude(), gps.getLongitude(),
		                new AsyncHttpResponseHandler() {
		                	
		                @Override
		                public void onFailure(Throwable error, String content) {
		                	super.onFailure(error, content);
		                	// Stops both the pull spinner and the footer panel and restores
		                	// loadmore so a later scroll can retry.
		                	listview.onRefreshComplete();
		                	panelLoading.setVisibility(View.INVISIBLE);
		                	loadmore = true;
		                	
		                	messageView.setText("Please check your internet status and try again!");
		                	progressBar.setVisibility(View.INVISIBLE);
		                }

		                @Override
		                public void onSuccess(String response) {
		                    try {
		                    	panelLoading.setVisibility(View.INVISIBLE);
		                    	listview.onRefreshComplete();
		                    	
		                		JSONArray list = general.XMLtoJsonArray(response);
		                		
		                		// True means a full load, so a new adapter replaces the old one.
		                		// False means a scroll-triggered reply: it is not added to the
		                		// list, and only the flag is restored.
		                		if (loadmore)
		                		{
		                			adapter = new MyVoucherArrayAdapter(context, list);
				                    listview.setAdapter(adapter);
		                		}
		                		else
		                		{
		                			loadmore = true;
		                		}
		                		
		                		// A non-empty list hides the loading overlay; an empty one
		                		// detaches the adapter and shows a message instead.
		                		if (list.length() > 0){
		                			loadingLayout.setVisibility(View.GONE);
		                		}
		                		else{
		                			listview.setAdapter(null);
		                			messageView.setText("You do not have any voucher! Please grab some at the home page!");
		                			progressBar.setVisibility(View.INVISIBLE);
		                		}
		                		
		                    } catch (Exception e) {
		                    	// If parsing fails on a scroll-triggered reply, loadmore stays
		                    	// false, so end-of-list scrolling starts no request until a later
		                    	// reply sets it back.
		                    	showAlert("Fail", "Please check your internet status and try again!");
		                    }
		                }
		            });
	}

	protected void redirectFragment(Fragment f)
	{
        ((MainActivity) getActivity()).addFragment(f);
	}

	/**
	 * Inner class, so it uses the fragment's general object and resources; it reads vouchers
	 * straight from the JSONArray it holds.
	 */
	public class MyVoucherArrayAdapter extends BaseAdapter {
		private final Context context;
		private JSONArray values; 
		class ViewHolder {
		    public TextView lblVoucherName;
		    public TextView lblStatus;
		    public ImageView imageView;
		    public ImageView imgSticker;
		}
		
		public MyVoucherArrayAdapter(Context context, JSONArray values) {
			this.context = context;
			this.values = values;
		}
		
		/**
		 * Appends valuesAdd after the current entries. On JSONException the current entries are kept
		 * unchanged.
		 */
		public void addAll(JSONArray valuesAdd)
		{
			try {
				this.values = general.concatArray(values, valuesAdd);
			} catch (JSONException e) {}
		}
		
		public JSONObject getJSONItem(int index)
		{
				// Returns null when index-1 is out of range or not an object; for example,
				// position 0 gives index -1 and null.
				JSONObject value = null;
				try {
					// click positions are offset by one row
					value = values.getJSONObject(index-1);
				} catch (JSONException e) {}
				
			return value;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Views are looked up once per inflated row and kept in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.row_myvoucher, parent, false);
				
			    // configure view holder
			    ViewHolder viewHolder = new ViewHolder();
			    viewHolder.lblVoucherName = (TextView) rowView.findViewById(R.id.lblVoucherName_My);
			    viewHolder.lblStatus = (TextView) rowView.findViewById(R.id.lblVoucherStatus_My);
			    viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imgVoucher_My);
			    viewHolder.imgSticker = (ImageView) rowView.findViewById(R.id.imgSticker);
			    rowView.setTag(viewHolder);
			}

			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			try {
				JSONObject node;
			    // Uses position directly, unlike getJSONItem, which subtracts one.
			    node = (JSONObject) values.get(position);			

			    String voucherName = "";
			    voucherName = node.getString("VoucherName");
			    holder.lblVoucherName.setText(voucherName);
			    
			    String status = node.getString("Status");
			    // The status label is always hidden; the branches below only set its colour.
			    holder.lblStatus.setVisibility(View.GONE);
			    
			    // "New" selects the bought sticker, "Expired" the expired one, and any other
			    // status the used one.
			    if (status.equals("New"))
			    {
			    	Picasso.with(context).load(R.drawable.sticker_bought).into(holder.imgSticker);
			    	holder.lblStatus.setTextColor(getResources().getColor(R.color.holo_blue_dark));
			    }
			    else if (status.equals("Expired"))
			    {
			    	Picasso.with(context).load(R.drawable.sticker_expired).into(holder.imgSticker);
			    	holder.lblStatus.setTextColor(getResources().getColor(R.color.holo_blue_dark));
			    }
			    else
			    {
			    	Picasso.with(context).load(R.drawable.sticker_used).into(holder.imgSticker);
			    	holder.lblStatus.setTextColor(getResources().getColor(R.color.holo_orange_dark));
			    }
			    
			    String imgPath = node.getString("VoucherImage");
			    
			    // An empty path loads white_v, so a recycled row does not keep the previous
			    // voucher's image.
			    if (imgPath.length() > 0)
			    {
			    	Picasso.with(context).load(node.getString("VoucherImage")).into(holder.imageView);
			    }
			    else
			    	Picasso.with(context).load(R.drawable.white_v).into(holder.imageView);
			    
			} catch (JSONException e) {}
		    

			return rowView;
		}
		
		@Override
		public int getCount() {
			// Counts only vouchers; the list view adds its own header and footer rows.
			return values.length();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position, not the voucher; getJSONItem gives the JSON.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}	
	}
	
	/**
	 * Modal dialog on the attached activity that can only be closed with Ok.
	 */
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
