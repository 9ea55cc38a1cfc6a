/*
 * Shows a pull-to-refresh list of news items fetched over HTTP and opens a detail fragment for the
 * one tapped. onViewCreated wires the list through initControl and then calls loadData, whose
 * asynchronous handler parses the XML reply into a JSONArray for the inner adapter. The loadmore
 * flag is shared by the scroll listener and the handler: a scroll to the end clears it, and any
 * reply sets it again, so only one end-of-list fetch runs at a time. After a load, an item
 * matching a numeric mail ID held in the session is opened once.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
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
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
	General g = new General();
	Context context;
	PullToRefreshListView listview;
	TextView tv;
	Activity activity;
	View rootView;
	NewArrayAdapter adapter;
	ProgressBar pb;
	RelativeLayout rl;
	LinearLayout panelLoading;
	/**
	 * True while no end-of-list fetch is pending; onAttach starts it true, so the first load and
	 * pull refreshes rebuild the adapter.
	 */
	boolean loadmore;

	public NewsFragment() {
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
		loadmore = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.newslist, container, false);
		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initControl must run first because loadData's handler uses the views it finds; any
		// exception from either is swallowed.
		try {
			initControl(view);
			loadData();
		} catch (Exception ex) {

		}

	}

	protected void initControl(View view) {
		tv = (TextView) view.findViewById(R.id.lblMsg);
		pb = (ProgressBar) view.findViewById(R.id.prgLoadBar);
		rl = (RelativeLayout) view.findViewById(R.id.prgLoad);

		listview = (PullToRefreshListView) view.findViewById(R.id.listnews);
		View fv = LayoutInflater.from(context).inflate(R.layout.row_loading,
				null);
		ListView l = listview.getRefreshableView();
		// The loading footer is a list row, so it counts in the totalItemCount the scroll listener
		// compares against.
		l.addFooterView(fv);
		panelLoading = (LinearLayout) l.findViewById(R.id.panelLoading);
		panelLoading.setVisibility(View.INVISIBLE);

		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();

			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			int lastInScreen;
			int totalItemCount;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 10 plus 6 visible rows gives 16; with a total of 16 the
				// footer shows and a fetch starts, and clearing loadmore blocks further fetches
				// until a reply re-arms it.
				lastInScreen = firstVisibleItem + visibleItemCount;
				this.totalItemCount = totalItemCount;

				// Reached the end of the list: fetch more
				if ((lastInScreen == totalItemCount) && loadmore) {
					panelLoading.setVisibility(View.VISIBLE);
					loadmore = false;
					loadData();
				}

			}

		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {

					// getJSONItem subtracts one, so list position 1 maps to the first array
					// element; a null adapter before any load throws into the catch below.
					JSONObject data = adapter.getJSONItem(position);
					if (data != null) {

						Fragment fragment = Fragment.instantiate(getContext(),
								NewsDetailFragment.class.getName());

						((NewsDetailFragment) fragment).storeData(data);
						redirectFragment(fragment);

					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});
	}

	protected void loadData() {

		// make HTTP call
		g.Apps_MemberGroupMsgGet("-1", g.Session_GetMemID(context),
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						// Resets every loading indicator and re-arms loadmore so that both pull
						// refresh and end-of-list scrolling can retry.
						super.onFailure(arg0, arg1);
						listview.onRefreshComplete();
						panelLoading.setVisibility(View.INVISIBLE);
						loadmore = true;
						tv.setText("Please check your internet status and try again!");
						pb.setVisibility(View.INVISIBLE);

					}

					@Override
					public void onSuccess(String xml) {

						try {
							panelLoading.setVisibility(View.INVISIBLE);
							listview.onRefreshComplete();
							JSONArray result = g.XMLtoJsonArray(xml);
							// For the first load and pull refreshes the list is rebuilt from this
							// reply; for a scroll-triggered fetch the current adapter is kept and
							// the flag is set back to true.
							if (loadmore) {
								adapter = new NewArrayAdapter(context, result);
								listview.setAdapter(adapter);

							} else {
								loadmore = true;

							}
							if (result.length() > 0) {
								rl.setVisibility(View.GONE);

							} else {
								// With no items the adapter is removed and the overlay stays up to
								// show the message, with its spinner hidden.
								listview.setAdapter(null);
								tv.setText("No News found! Please came back later");
								pb.setVisibility(View.INVISIBLE);

							}

							// The session mail ID is cleared before opening so later reloads do
							// not open the same item again; the loop stops at the first match.
							if (!g.Session_GetMailID(context).equals("")
									&& g.isNumeric(g.Session_GetMailID(context))) {
								for (int i = 0; i < result.length(); i++) {
									JSONObject news = result.getJSONObject(i);
									if (news.getString("ID").equals(
											g.Session_GetMailID(context))) {

										g.Session_SetMailID(context, "");
										Fragment fragment = Fragment.instantiate(
												getContext(),
												NewsDetailFragment.class.getName());
										((NewsDetailFragment) fragment)
												.storeData(news);
										redirectFragment(fragment);

										break;
									}
								}

							}

						} catch (Exception ex) {
							// A parse failure or an item without an ID string ends here.
							showAlert(
									"Fail",
									"Please check your internet status and try again!");

						}

					}

				});

	}

	/**
	 * Requires the host to be a MainActivity; any other host throws ClassCastException.
	 */
	protected void redirectFragment(Fragment fragment) {
		((MainActivity) getActivity()).addFragment(fragment);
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

	/**
	 * Adapter over a JSONArray of news objects whose rows read the Title, MsgSMS and Mer_LogoPath
	 * fields.
	 */
	public class NewArrayAdapter extends BaseAdapter {
		private final Context context;
		private JSONArray values;

		public NewArrayAdapter(Context context, JSONArray values) {

			this.context = context;
			this.values = values;

		}

		public void addAll(JSONArray valuesAdd) {
			try {
				// On a JSONException the assignment does not happen, so values keeps its old
				// content.
				values = g.concatArray(values, valuesAdd);
			} catch (JSONException e) {

			}
		}

		public JSONObject getJSONItem(int position) {
			JSONObject object = null;

			try {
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

			// Returns the position itself rather than the element; callers use getJSONItem for
			// data.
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
			rowView = inflater.inflate(R.layout.row_news, parent, false);

			TextView titleView = (TextView) rowView
					.findViewById(R.id.news_text1);
			TextView previewView = (TextView) rowView
					.findViewById(R.id.news_text2);

			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.news_imageView);
			try {
				JSONObject node = (JSONObject) values.get(position);
				String title = Html.fromHtml(node.getString("Title")).toString();
				String preview = Html.fromHtml(node.getString("MsgSMS")).toString();
				// Html.fromHtml strips markup first, then the preview is cut to 30 characters: a
				// 45-character message keeps its first 30.
				if (preview.length() > 30) {
					preview = preview.substring(0, 30);
				}
				titleView.setText(title);
				previewView.setText(preview);

				// An empty logo path skips Picasso; a missing field throws and leaves the row
				// partly filled.
				if (node.getString("Mer_LogoPath").length() > 0)
					Picasso.with(NewsFragment.this.context).load(node.getString("Mer_LogoPath"))
							.into(imageView);
			} catch (JSONException e) {

			}
			return rowView;
		}

	}

}
