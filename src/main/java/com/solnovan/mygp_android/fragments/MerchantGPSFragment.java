/*
 * Lists a merchant's branches near the device's current location and offers actions for each
 * branch. The caller supplies the merchant value through newFragmentWithData, which writes static
 * fields shared by every instance. onViewCreated binds the views and calls loadGPS, which sends
 * that value with the GPS coordinates and fills a MerchantGPSArrayAdapter from the reply. Tapping
 * a row fetches that record from the adapter and opens a popup menu to navigate, show the branch
 * on MainActivity's map, dial, or share a link. The host must be a MainActivity.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.lib.PopUpMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Fragment display gps of merchant
 * 
 */
public class MerchantGPSFragment extends Fragment {

	Context context;
	Activity activity;
	General general = new General();
	GPSTracker gps;

	ProgressBar pb;
	RelativeLayout rl;

	ListView listview;
	TextView tv;

	/**
	 * Static, so every instance shares it and the last newFragmentWithData call wins.
	 */
	static String data;
	static Fragment parentFragment;
	MerchantGPSArrayAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.context = activity;
		this.activity = activity;
		this.gps = ((MainActivity) this.getActivity()).getGPS();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_normal, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any setup exception is swallowed, leaving the screen in whatever state it had reached.
		try {
			initControl(view);
			initData();
		} catch (Exception e) {
		}
	}

	protected void initControl(View m) {
		listview = (ListView) m.findViewById(R.id.list_normal);
		tv = (TextView) m.findViewById(R.id.lblMsg);
		pb = (ProgressBar) m.findViewById(R.id.prgLoadBar);
		rl = (RelativeLayout) m.findViewById(R.id.prgLoad);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// get click record
					final JSONObject dataItem = adapter.getJSONItem(position);
					if (dataItem != null) {
						// show menu
						makeMenu(view, dataItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void makeMenu(View v, final JSONObject dataItem) {
		try {

			PopUpMenu menu = new PopUpMenu(context, v);
			// Item IDs 1 to 4 match the branches of the click listener below; item 3 is only added
			// when the branch phone is non-empty, so the IDs can skip 3.
			menu.getMenu().add(1, 1, 1, "Navigate").setIcon(R.drawable.navigate);
			menu.getMenu().add(2, 2, 2, "Show on Map").setIcon(R.drawable.showonmap);
			if (dataItem.getString("Mer_BranchTel").length() > 0) {
				menu.getMenu().add(3, 3, 3, "Call " + dataItem.getString("Mer_BranchTel")).setIcon(R.drawable.call);
			}
			menu.getMenu().add(4, 4, 4, "Share Location").setIcon(R.drawable.share);

			menu.setShowIcon(true);
			menu.show();

			menu.setOnMenuItemClickListener(new PopUpMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem mi) {
					try{
						if (mi.getItemId() == 1) {// navigate
							String title = dataItem.getString("Mer_CompName") + " " + dataItem.getString("Mer_BranchName");
							String pLat = dataItem.getString("Mer_Latitude");
							String pLong = dataItem.getString("Mer_Longitude");

							String query = pLat + "," + pLong + "(" + title + ")";
							String encodedQuery = Uri.encode(query);
							// Opens a geo URI holding only the coordinates, e.g. "geo:1.5,2.5".
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("geo:" + pLat + "," + pLong));
							startActivity(intent);

						} else if (mi.getItemId() == 2) {// view map
							String title = dataItem.getString("Mer_CompName");
							String desc = dataItem.getString("Mer_BranchName");
							String pLat = dataItem.getString("Mer_Latitude");
							String pLong = dataItem.getString("Mer_Longitude");

							// show map marker
							((MainActivity) getActivity()).setMapSINGLE(title, desc, pLat, pLong);
						} else if (mi.getItemId() == 3) {// Dial Phone
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dataItem.getString("Mer_BranchTel")));
							startActivity(intent);
						} else if (mi.getItemId() == 4) {// Share Location
							String pName = dataItem.getString("Mer_CompName") + " - " + dataItem.getString("Mer_BranchName");
							// The share link carries the record's SN and ID fields as its m and b
							// parameters.
							String URL = "http://m.rewardly.example/mr/mbr.aspx?m=" + dataItem.getString("SN") + "&b=" + dataItem.getString("ID");
							sharer(URL, pName);
						}
					}catch(Exception ex){
						
					}
					
					// Returns false for every item.
					return false;
				}
			});

		} catch (Exception e) {
		}
	}

	protected void sharer(String URL, String NAME) {
		// Puts the branch name first with the link in parentheses, then a fixed download line, and
		// offers the text through a system chooser.
		String finalShare = "Lets meet at " + NAME + "(" + URL + ") \n\nor Download Rewardly Online Loyalty apps http://d.rewardly.example";
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalShare);
		startActivity(Intent.createChooser(sharingIntent, "Share To:"));
	}

	/*
	 * Load initial data
	 */
	protected void initData() {

		loadGPS();
	}

	protected void loadGPS() {
		// Shows the loading overlay with its spinner and clears any old message before the
		// request.
		rl.setVisibility(View.VISIBLE);
		pb.setVisibility(View.VISIBLE);
		tv.setText("");

		// load merchant branches by current location
		general.Apps_MembershipBranchGetByComp2(data, gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);

				tv.setText("Please check your internet status and try again!");
				pb.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onSuccess(String response) {
				try {
					// convert xml to JSONarray
					JSONArray result = general.XMLtoJsonArray(response);

					// load listview array
					adapter = new MerchantGPSArrayAdapter(context, result);
					// The adapter is installed before the length check and removed again when the
					// result is empty.
					listview.setAdapter(adapter);

					// if response no data
					if (result.length() > 0) {
						// The overlay is hidden only when rows exist; on empty or failed results
						// it stays up to show the message.
						rl.setVisibility(View.GONE);
					} else {
						listview.setAdapter(null);// clear adapter
						tv.setText("Ops! No GPS found!");
						pb.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					// A parse failure shows the same message as a network failure.
					tv.setText("Please check your internet status and try again!");
					tv.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * Stores both values in static fields and returns this for chaining; it must run before the
	 * view is created, because loadGPS reads data.
	 */
	public Fragment newFragmentWithData(String d, Fragment pF) {
		data = d;
		parentFragment = pF;
		return this;
	}

	/*
	 * Open the given fragment in the main activity
	 */
	protected void redirectFragment(Fragment fragment) {
		((MainActivity) getActivity()).addFragment(fragment);
	}

	/**
	 * 
	 * Adapter for gps
	 * 
	 * 
	 */
	public class MerchantGPSArrayAdapter extends BaseAdapter {
		private final Context context;
		private JSONArray values;

		public MerchantGPSArrayAdapter(Context context, JSONArray values) {
			this.context = context;
			this.values = values;
		}

		public void addAll(JSONArray valuesAdd) {

			try {
				// If concatArray throws a JSONException, values keeps its previous array.
				this.values = general.concatArray(this.values, valuesAdd);
			} catch (JSONException e) {
			}
		}

		public JSONObject getJSONItem(int position) {
			JSONObject object = null;
			try {
				object = this.values.getJSONObject(position);
			} catch (JSONException e) {
			}
			return object;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return cardVoucher(position, convertView, parent);
		}

		@Override
		public int getCount() {
			// A null array gives zero rows instead of an exception.
			return (this.values == null) ? 0 : this.values.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the record; callers use getJSONItem to get the JSON
			// object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public TextView lblTitle;
			public TextView lblAddress;
			public TextView lblTel;
		}

		protected View cardVoucher(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			try {
				// Only new rows are inflated and given a ViewHolder; recycled rows reuse the
				// holder stored in their tag.
				if (rowView == null) {
					// infalte layout
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.row_merchantgps, parent, false);

					ViewHolder viewHolder = new ViewHolder();
					viewHolder.lblTitle = (TextView) rowView.findViewById(R.id.lblTitle);
					viewHolder.lblAddress = (TextView) rowView.findViewById(R.id.lblAddress);
					viewHolder.lblTel = (TextView) rowView.findViewById(R.id.lblTel);
					rowView.setTag(viewHolder);
				}

				ViewHolder holder = (ViewHolder) rowView.getTag();
				try {
					// get node value
					JSONObject node = (JSONObject) this.values.get(position);

					// decode html entities
					String htmlText = Html.fromHtml(node.getString("Mer_BranchName")).toString();
					String htmlAdd = Html.fromHtml(node.getString("Mer_BranchAddr04")).toString();

					// display value
					holder.lblTitle.setText(htmlText);
					holder.lblAddress.setText(htmlAdd);
					holder.lblTel.setText(node.getString("Mer_BranchTel"));
				} catch (JSONException e) {
				}
			} catch (Exception e) {
				// Any other failure yields an empty placeholder View; a JSONException inside
				// leaves a recycled row showing its earlier text.
				rowView = new View(MerchantGPSFragment.this.context);
			}

			return rowView;
		}
	}
}
