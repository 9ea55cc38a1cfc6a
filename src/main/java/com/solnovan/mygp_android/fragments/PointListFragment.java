/*
 * Shows the member's current location as a map image with its coordinates, a QR code for the
 * member, and a list of point balances per merchant. Once the view is built, the controls are
 * wired and loadData runs half a second later to fetch all three. The refresh button first asks
 * the host activity to re-check GPS and re-reads its tracker, then repeats the load. The QR
 * content comes from the server using the member ID and the current coordinates; if that request
 * or its parsing fails, the member code cached in the session is used instead. The host must be
 * MainActivity, since the tracker and fragment navigation are taken from it by cast.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.qrcode.QRCodeEncoder;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointListFragment extends Fragment {
	Context context;
	Activity activity;
	ImageView imgQR, imgLocation;
	TextView lblGPS;
	/**
	 * Tracker owned by the host activity; it is re-read on every refresh, so coordinates always
	 * come from the activity's current instance.
	 */
	GPSTracker gps;
	General general = new General();
	ListView listPoint;
	PointArrayAdapter adapter;
	Button btnRefresh, btnHowto;
	LinearLayout lpoint;
	ScrollView scrollMain;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		this.activity = activity;
		// The cast requires the host to be MainActivity; any other host makes attaching throw
		// ClassCastException.
		gps = ((MainActivity) getActivity()).getGPS();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pointlist, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			initControl(view);
			// loadData runs on the UI thread 500 ms later rather than during view creation; if
			// initControl throws, the exception is swallowed and no load is scheduled at all.
			view.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadData();
				}
			}, 500);
		} catch (Exception e) {

		}
	}

	protected void initControl(View view) {
		imgQR = (ImageView) view.findViewById(R.id.imgQR);
		imgLocation = (ImageView) view.findViewById(R.id.imgLocation);
		lblGPS = (TextView) view.findViewById(R.id.lblGPS);
		btnRefresh = (Button) view.findViewById(R.id.btnRefreshLocation);
		listPoint = (ListView) view.findViewById(R.id.listview_points);
		btnHowto = (Button) view.findViewById(R.id.btnHowTo);
		lpoint = (LinearLayout) view.findViewById(R.id.panelPoints);
		scrollMain = (ScrollView) view.findViewById(R.id.scrollMain);

		btnHowto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Fragment fragment = Fragment.instantiate(getContext(),
						HowToFragment.class.getName());
				redirectFragment(fragment);
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).checkGPSValid();
				gps = ((MainActivity) getActivity()).getGPS();
				loadData();
			}
		});
		// The map image takes its height from a cover height stored in the session and fills the
		// parent's width.
		int size = general.Session_GetCoverHeight(context);
		imgLocation
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, size));
	}

	/**
	 * The map and label are set synchronously, then two independent requests start whose callbacks
	 * may complete in either order.
	 */
	protected void loadData() {
		loadMapImg();
		loadQR();
		loadPoints();
	}

	protected void loadMapImg() {
		double plat = gps.getLatitude();
		double plong = gps.getLongitude();
		// Example: latitude 3.1 and longitude 101.6 give "3.1,101.6", which serves as the map
		// centre and the marker position and is also shown in the label.
		String gpsString = plat + "," + plong;
		String mapURL = "http://maps.googleapis.com/maps/api/staticmap?center="
				+ gpsString
				+ "&zoom=17&size=500x179"
				+ "&maptype=roadmap"
				+ "&markers=color:blue|label:|"
				+ gpsString
				+ "&sensor=false";
		lblGPS.setText(gpsString);
		Picasso.with(context).load(mapURL).into(imgLocation);
	}

	/**
	 * Draws the QR from the cached mem_code. It does nothing when the cached info is empty, and a
	 * missing key is swallowed, so the previous image stays.
	 */
	protected void loadOfflineQR() {
		try {
			JSONObject meminfo = general.Session_GetMemInfor(context);
			if (meminfo.length() >= 1) {
				String memCode = meminfo.getString("mem_code");
				showQR(memCode);
			}
		} catch (JSONException e) {

		}
	}
	protected void loadQR() {

		// On success, the first element of the parsed response must carry a "result" string, which
		// becomes the QR content; any parsing error falls back to the cached code.
		general.Apps_QRMake(general.Session_GetMemID(context),
				gps.getLatitude(), gps.getLongitude(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						
						loadOfflineQR();
					}

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject node = (JSONObject) general
									.XMLtoJsonArray(response).get(0);
							showQR(node.getString("result"));
						} catch (Exception e) {
							
							loadOfflineQR();
						}

					}
				});

	}

	/**
	 * Each successful response builds a new adapter and replaces the old one, so the list shows
	 * only the latest result.
	 */
	protected void loadPoints() {
		general.APP_Point_iMoreGet(general.Session_GetMemID(context),
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						showAlert("Fail",
								"Please check your internet status and try again!");
					}

					@Override
					public void onSuccess(String response) {
						try {
							JSONArray result = general
									.XMLtoJsonArray(response);
							adapter = new PointArrayAdapter(context, result);
							listPoint.setAdapter(adapter);

							// The list height is fixed at 80 dp per row rather than wrapping its
							// content. Example: 3 points where 80 dp is 240 px give 720 px. With
							// no rows, the previous height is kept.
							if (result.length() > 0) {
								int size = general.dpToPx(80, context);
								size = size * result.length();
								listPoint.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, size));
								int params = size + btnRefresh.getMeasuredHeight();
							}
							// Returns the outer scroll view to the top after the list is resized.
							scrollMain.smoothScrollTo(0, 0);
						} catch (Exception e) {
							showAlert("Fail",
									"Please check your internet status and try again!");
						}
					}
				});
	}

	/**
	 * Encodes msg as a 500-pixel QR bitmap; any encoding failure leaves the previous image in
	 * place.
	 */
	protected void showQR(String msg) {
		try {

			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(msg, null,
					"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);

			Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();

			imgQR.setImageBitmap(bitmap);

		} catch (Exception e) {

		}
	}

	protected void redirectFragment(Fragment fragment) {
		((MainActivity) getActivity()).addFragment(fragment);
	}

	private void showAlert(String title, String msg) {
		if (!isAdded()) return; // the screen is gone, and its activity may be destroyed
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Adapter over a JSONArray of point records. Each row shows the value with its unit, the
	 * wallet name and, when present, the merchant logo.
	 */
	public class PointArrayAdapter extends BaseAdapter {

		private final Context context;
		private JSONArray values;

		public PointArrayAdapter(Context context, JSONArray values) {
			this.context = context;
			this.values = values;
		}

		public void addAll(JSONArray valuesAdd) {
			try {
				values = general.concatArray(this.values, valuesAdd);
			} catch (JSONException e) {

			}
		}

		
		public JSONObject getJSONItem(int position) {
			JSONObject object = null;
			try {
				object = values.getJSONObject(position-1);
			} catch (JSONException e) {
				
			}
			return object;
		}
		
		@Override
		public int getCount() {
			return values.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.row_news, parent, false);
			TextView pointsView = (TextView) rowView
					.findViewById(R.id.news_text1);
			TextView nameView = (TextView) rowView
					.findViewById(R.id.news_text2);
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.news_imageView);

			try {
				JSONObject node;

				node = (JSONObject) values.get(position);

				// Example: wal_value "120" and Type_Unit "pts" show "120 pts". A missing key stops
				// filling at that point, leaving the later views at their layout defaults.
				pointsView.setText(node.getString("wal_value") + " "
						+ node.getString("Type_Unit"));
				nameView.setText(node.getString("wal_Name"));
				// An empty logo URL skips the load, so the image keeps its layout default;
				// otherwise Picasso fills it asynchronously using the fragment's context.
				if (node.getString("Mer_Logo").length() > 0)
					Picasso.with(PointListFragment.this.context).load(node.getString("Mer_Logo"))
							.into(imageView);
			} catch (JSONException e) {
				
			}
			return rowView;
		}

	}
}
