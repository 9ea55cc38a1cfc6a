/*
 * Lists the vouchers of one merchant as cards and opens a detail page when a card is tapped. A
 * caller sets the merchant id with newFragmentWithData before the fragment is shown; onViewCreated
 * then binds the views in initControl and starts the request in loadVoucher, whose success handler
 * builds the inner adapter from the returned array. The merchant id is saved to and restored from
 * the instance state under the key "merchant". The adapter binds each row through a view holder
 * and keeps a counter that limits the entry animation to rows at or past the furthest position
 * reached so far.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantVoucherFragment  extends Fragment {
	General api = new General();
	Context context;
	Activity activity;
	/**
	 * The company this page lists, given by newFragmentWithData.
	 */
	String compId;

	Fragment parentFragment;

	MerchantVoucherArrayAdapter adapter;
	ListView listview;
	ProgressBar progressBar;
	RelativeLayout loadingLayout;
	TextView messageView;
	public MerchantVoucherFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override    public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		this.activity = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_card, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A page that the fragment manager restores takes its merchant back from its saved state.
		if (savedInstanceState != null)
			compId = savedInstanceState.getString("merchant");
		// initControl must run first, because loadVoucher writes into the views it looks up.
		try
		{
			initControl(view);
			initData();
		}
		catch(Exception ex)
		{

		}
	}

	protected void initControl(View rootView) {
		listview = (ListView)rootView.findViewById(R.id.list_card);
		messageView = (TextView)rootView.findViewById(R.id.lblMsg);
		progressBar = (ProgressBar)rootView.findViewById(R.id.prgLoadBar);
		loadingLayout = (RelativeLayout)rootView.findViewById(R.id.prgLoad);
		// A tap reads the row through the current adapter, so a tap before the first successful
		// load throws inside the try and is only printed.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
			                        int position, long id) {

				try {
					JSONObject voucher = adapter.getJSONItem(position);
					if(voucher != null) {
						// The detail page gets the voucher JSON plus the type "1" and this
						// merchant id, and is then pushed through the host activity.
						Fragment secFragment = Fragment.instantiate(getContext(), VoucherDetailFragment.class.getName());
						((VoucherDetailFragment) secFragment).storeData(voucher);
						((VoucherDetailFragment) secFragment).storeTypeNCompID("1", compId);

						redirectFragment(secFragment);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}

	protected void initData() {
		loadVoucher();
	}
	/**
	 * The loading overlay and spinner stay up until a result comes back; on failure the overlay
	 * stays with a message and only the spinner is hidden.
	 */
	protected void loadVoucher() {
		loadingLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		messageView.setText("");

		api.Voucher_ListByCompID(compId, new AsyncHttpResponseHandler() {


			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				messageView.setText("Please check your internet status and try again!");
				progressBar.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onSuccess(String response) {
				try {

					JSONArray jArray= api.XMLtoJsonArray(response);
					adapter = new MerchantVoucherArrayAdapter(context,jArray);
					listview.setAdapter(adapter);
					// Only a non-empty list hides the overlay; an empty one clears the list and
					// leaves the overlay showing the no-voucher message.
					if(jArray.length() > 0)
					{
						loadingLayout.setVisibility(View.GONE);
					}
					else
					{
						listview.setAdapter(null);
						messageView.setText("Ops! No voucher found!");
						progressBar.setVisibility(View.INVISIBLE);

					}
				} catch (Exception e) {

					// A response that cannot be parsed into an array gets the same message as a
					// network failure.
					messageView.setText("Please check your internet status and try again!");
					messageView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);

				}
			}
		});
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("merchant", compId);
	}

	/**
	 * Returns this, so creating and configuring the fragment can be chained in one expression.
	 */
	public Fragment newFragmentWithData(String companyId, Fragment parentFrag)
	{
		compId = companyId;
		parentFragment = parentFrag;
		return this;
	}
	/**
	 * The host activity must be MainActivity, or the cast throws.
	 */
	protected void redirectFragment(Fragment f)
	{
		((MainActivity) getActivity()).addFragment(f);
	}

	public class MerchantVoucherArrayAdapter extends BaseAdapter {
		private final Context context;
		/**
		 * Highest position still allowed to animate. Trace from 0: row 0 animates without
		 * counting, row 1 animates and sets 1, row 2 animates and sets 2; scrolling back to row 1
		 * gives 2 <= 1, so no animation.
		 */
		private int previous =0;

		private JSONArray values;
		public MerchantVoucherArrayAdapter(Context context, JSONArray values) {

			this.context = context;
			this.values = values;
		}
		/**
		 * If concatArray throws, the assignment never runs and the current rows stay as they were.
		 */
		public void addAll(JSONArray valuesAdd) {

			try {
				this.values =  api.concatArray(values,valuesAdd);
			} catch (JSONException e) {
			}
		}
		/**
		 * Returns null when the position is out of range or the entry is not an object, since
		 * getJSONObject throws JSONException for both.
		 */
		public JSONObject getJSONItem(int pos)
		{
			JSONObject ob = null;
			try {
				ob = values.getJSONObject(pos);
			} catch (JSONException e) {

			}
			return ob;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return cardVoucher(position, convertView, parent);
		}

		@Override
		public int getCount() {

			return (values == null) ? 0 : values.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; the tap handler reads rows through getJSONItem.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}


		/**
		 * Reuses a recycled row when one is given, otherwise inflates a new one, caches its views
		 * in a ViewHolder in the tag, and sets the image height from the session value once per
		 * inflated row.
		 */
		protected View cardVoucher(int position, View convertView, ViewGroup parent)
		{
			View rowView;
			try
			{
				rowView = convertView;
				if(rowView == null)
				{
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.row_voucher, parent,false);
					ViewHolder viewHolder = new ViewHolder();

					viewHolder.lblVoucherName = (TextView) rowView.findViewById(R.id.lblVoucherName);
					viewHolder.lblBought = (TextView) rowView.findViewById(R.id.lblBought);
					viewHolder.lblExp = (TextView) rowView.findViewById(R.id.lblExp);
					viewHolder.lblCredit = (TextView) rowView.findViewById(R.id.lblCredits);
					viewHolder.lblCompName_Voucher = (TextView) rowView.findViewById(R.id.lblCompName_Voucher);
					viewHolder.lblCompLocation = (TextView) rowView.findViewById(R.id.lblCompLocation);
					viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imgVoucher);
					viewHolder.lblB = (TextView)rowView.findViewById(R.id.textView2);
					viewHolder.lblD = (TextView)rowView.findViewById(R.id.TextView01);

					int voucherHeight = api.Session_GetVoucherHeight(MerchantVoucherFragment.this.context);

					viewHolder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, voucherHeight));


					rowView.setTag(viewHolder);
				}
				// fill data
				ViewHolder holder = (ViewHolder) rowView.getTag();
				// These labels are hidden on every bind, so a recycled row never shows them.
				holder.lblB.setVisibility(View.INVISIBLE);
				holder.lblD.setVisibility(View.INVISIBLE);



				try
				{
					// A missing key throws and stops the binding, so the fields after it keep
					// whatever the recycled row last showed.
					JSONObject node = (JSONObject)values.get(position);
					Picasso.with(MerchantVoucherFragment.this.context).load(node.getString("VoucherImage")).into(holder.imageView);

					String htmlText = Html.fromHtml(node.getString("VoucherName")).toString();
					holder.lblVoucherName.setText(htmlText);
					holder.lblBought.setVisibility(View.INVISIBLE);
					holder.lblExp.setText(node.getString("ExpDate"));
					holder.lblCredit.setText(node.getString("SellingPrice") + " credits");
					holder.lblCompName_Voucher.setText(node.getString("Mer_CompName"));
					holder.lblCompLocation.setVisibility(View.INVISIBLE);

				}
				catch(JSONException ex)
				{

				}

				// Animates only when the session setting is "1" and the row is not above the
				// counter.
				if(api.Session_GetAnimation(MerchantVoucherFragment.this.context).equals("1") && previous <= position) {
					if (position != 0)
						previous++;
					rowView.startAnimation(AnimationUtils.loadAnimation(MerchantVoucherFragment.this.context, R.anim.slide_up_left));
				}

			}
			catch(Exception ex)
			{
				// Any other failure still hands the list an empty view instead of throwing.
				rowView = new View(MerchantVoucherFragment.this.context);
			}
			return rowView;
		}


		class ViewHolder {
			public TextView lblVoucherName;
			public TextView lblBought;
			public TextView lblExp;
			public TextView lblCredit;
			public TextView lblCompName_Voucher;
			public TextView lblCompLocation;
			public TextView lblB;
			public TextView lblD;

			public ImageView imageView;
		}

	}

}
