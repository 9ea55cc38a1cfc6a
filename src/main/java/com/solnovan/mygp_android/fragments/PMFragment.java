/*
 * Lists private messages kept in the session rather than fetched from the network, with a header
 * row whose Clear button empties that store. onViewCreated calls initControl to find the views and
 * then loadData, which parses the stored string into a JSONArray, toggles the empty-state overlay
 * and the Clear button, and hands non-empty data to the inner adapter. Each message is itself a
 * JSONArray read by index for two image URLs and the text.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMFragment extends Fragment {
	General g = new General();
	Context context;
	ListView listview;
	TextView tv;
	Activity activity;
	View rootView;
	ProgressBar pb;
	RelativeLayout rl;
	Button btnClear;
	PMFragment.PMAdapter adapter;

	public PMFragment() {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.list_normal, container, false);
		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// loadData reads tv, pb, rl and btnClear, so initControl must run before it; exceptions
		// from either are swallowed.
		try {
			initControl(view);
			loadData();
		} catch (Exception ex) {

		}

	}

	protected void initControl(View view) {
		listview = (ListView) view.findViewById(R.id.list_normal);
		View fv = LayoutInflater.from(context).inflate(R.layout.row_clear, null);
		// The header is a list row, so list positions run one ahead of adapter indices.
		listview.addHeaderView(fv);
		btnClear = (Button) fv.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				// Emptying the store and reloading takes the empty branch, which shows the message
				// and hides this button.
				g.Session_cleanPMList(context);
				loadData();
				
			}
		});
		
		tv = (TextView) view.findViewById(R.id.lblMsg);
		pb = (ProgressBar) view.findViewById(R.id.prgLoadBar);
		rl = (RelativeLayout) view.findViewById(R.id.prgLoad);
	}

	protected void loadData() {
		// The overlay and spinner are shown first and hidden only once the stored list parses; on
		// a JSONException they stay visible.
		rl.setVisibility(View.VISIBLE);
		pb.setVisibility(View.VISIBLE);
		tv.setText("");
	
		try {
			JSONArray result = new JSONArray(g.Session_getPMList(context));
			if (result.length() > 0) {
				rl.setVisibility(View.GONE);
				btnClear.setVisibility(View.VISIBLE);

			} else {
				listview.setAdapter(null);
				tv.setText("You do not have private message yet!");
				pb.setVisibility(View.INVISIBLE);
				btnClear.setVisibility(View.GONE);

			}

			// The adapter is replaced only when there are messages; the empty case already cleared
			// it above.
			if (result.length() > 0) {
				adapter = new PMFragment.PMAdapter(context, result);
				listview.setAdapter(adapter);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	private void showAlert(String title, String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		alertDialogBuilder.setTitle(title);

		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public class PMAdapter extends BaseAdapter {
		private final Context context;
		private JSONArray values;

		public PMAdapter(Context context, JSONArray values) {

			this.context = context;
			this.values = values;

		}

		public void addAll(JSONArray valuesAdd) {
			try {
				values = g.concatArray(values, valuesAdd);
			} catch (JSONException e) {

			}
		}

		public JSONObject getJSONItem(int position) {
			JSONObject object = null;

			try {
				// Subtracts one to skip the Clear header row; returns null when the index is out
				// of range or the element there is not a JSONObject.
				object = values.getJSONObject(position - 1);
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
			View rowView;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			rowView = inflater.inflate(R.layout.row_pm, parent, false);

			TextView textView = (TextView) rowView
					.findViewById(R.id.lblMsg);

			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.img1_PM);
			ImageView imageView2 = (ImageView) rowView
					.findViewById(R.id.img2_PM);
			try {
				// Index 1 and index 3 are image URLs loaded into img1_PM and img2_PM only when
				// non-empty, and index 4 is the message text; a JSONException leaves the row
				// partly filled.
				JSONArray node = (JSONArray) values.get(position);

				if (node.getString(3).length() > 0) {
					Picasso.with(PMFragment.this.context).load(node.getString(3))
							.into(imageView2);
				}
				if(node.getString(1).length() > 0)
				{
					Picasso.with(PMFragment.this.context).load(node.getString(1))
							.into(imageView);
					
				}
				
				textView.setText(node.getString(4));
			} catch (JSONException e) {

			}
			return rowView;
		}

	}

}
