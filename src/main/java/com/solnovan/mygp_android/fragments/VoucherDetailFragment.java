/*
 * Shows one voucher's details and lets a logged-in member grab it. The voucher JSON arrives in one
 * of two ways: through storeData before the view is created, or from a web lookup by the ID set
 * with storePromo, whose first result replaces the shared data. initData then fills the labels,
 * images and web views from that JSON. A grab goes through a login check, a confirmation dialog
 * and the purchase request, then a member-info refresh that saves to the session and calls
 * initData again. data, compID and pPromoID are static and so shared by every instance, and
 * onViewCreated reads them, so the store methods have to run before the view is created.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherDetailFragment extends Fragment {
	Context context;
	Activity activity;
	General general = new General();
	TextView lblVoucherName, lblBought, lblMyCredit, lblLeft, lblB,
			lblCreditNeeded, lblCompName, lblExp;
	/**
	 * The voucher JSON shown and purchased. It is shared across instances, so the last voucher
	 * stored or loaded wins, and it stays null until storeData or a successful loadFromWeb sets
	 * it.
	 */
	static JSONObject data;
	Button btnMerchant, btnPurchase, btnShare;
	ImageView imgVoucher, imgMerchant;
	/**
	 * Merchant company ID sent with a purchase. initData takes it from MerCompID when isComp is
	 * "0"; otherwise it keeps the value given to storeTypeNCompID.
	 */
	static String compID;
	/**
	 * "0" shows the sold count and merchant panel and loads the merchant logo; any other value
	 * hides them.
	 */
	String isComp = "0";
	/**
	 * Created in submitPurchase and dismissed by the purchase and member-info response handlers.
	 */
	ProgressDialog progress;
	WebView wvOffer, wvCondition;
	LinearLayout panel2;
	/**
	 * Taken from the host at attach time; its latitude and longitude go with the membership and
	 * purchase requests.
	 */
	GPSTracker gps;
	/**
	 * "0" means show the data passed through storeData. Any other value makes onViewCreated fetch
	 * the voucher by this ID. storeData sets it back to "0".
	 */
	static String pPromoID = "0";

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		this.activity = activity;
		// The host activity is cast to MainActivity to reach its shared location tracker.
		gps = ((MainActivity) getActivity()).getGPS();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.voucher_detail, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Any exception from view setup or data loading is swallowed here, so the screen can be
		// left partly filled.
		try {
			initControl(view);
			if (!pPromoID.equals("0")) {
				loadFromWeb();
			} else {
				initData();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Only the first element of the parsed result is used. An empty result leaves data and the
	 * screen unchanged, and parse errors are ignored.
	 */
	protected void loadFromWeb() {
		general.Apps_Voucher_ListByID(pPromoID, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					Log.d("Test", result.toString());
					if (result.length() > 0) {
						JSONObject node = (JSONObject) result.get(0);
						data = node;
						initData();
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	protected void initControl(View view) {
		imgVoucher = (ImageView) view.findViewById(R.id.imgVoucher_Details);
		imgMerchant = (ImageView) view.findViewById(R.id.imageMerchant_Voucher);
		lblVoucherName = (TextView) view
				.findViewById(R.id.lblVoucherName_Details);
		lblBought = (TextView) view.findViewById(R.id.lblBought_voucher);
		lblMyCredit = (TextView) view.findViewById(R.id.lblMemCredit_Voucher);
		lblLeft = (TextView) view.findViewById(R.id.lblLeft_voucher);
		lblCreditNeeded = (TextView) view
				.findViewById(R.id.lblRequiredCredit_Voucher);
		lblCompName = (TextView) view.findViewById(R.id.lblMerchantName_Voucher);
		lblExp = (TextView) view.findViewById(R.id.lblExp_Voucher);
		btnMerchant = (Button) view.findViewById(R.id.btnViewMerchant_voucher);
		btnPurchase = (Button) view.findViewById(R.id.btnPurchase_voucher);
		btnShare = (Button) view.findViewById(R.id.btnShare);
		lblB = (TextView) view.findViewById(R.id.lblB);
		panel2 = (LinearLayout) view.findViewById(R.id.panel2);
		wvOffer = (WebView) view.findViewById(R.id.wv_offer);
		wvCondition = (WebView) view.findViewById(R.id.wv_Condition);
		// The voucher image keeps a height stored in the session and fills the parent's width.
		int size = general.Session_GetVoucherHeight(context);
		imgVoucher.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, size));

		btnMerchant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The merchant ID comes from the button's tag, which initData sets to compID.
				String ID = btnMerchant.getTag().toString();
				Fragment fragment = Fragment.instantiate(getContext(),
						MerchantInfoFragment.class.getName());
				((MerchantInfoFragment) fragment).storeData(ID);
				redirectFragment(fragment);
			}
		});

		btnPurchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged-in members go straight to the confirmation dialog; others get the login
				// prompt with the code that runCustomAction later acts on.
				if (general.Session_CheckMemberLogin(context))
					purchaseVoucher();
				else {
					try {
						askLogin(null, MainActivity.REQUEST_LOGIN_FOR_VOUCHERGRAB);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The share link is built from the voucher's SN and VoucherType. A missing key
					// throws JSONException, and then nothing is shared, as before any voucher is
					// stored or loaded.
					if (data == null) return;
					String URL = "http://m.voucher-share.example/mr/mvd.aspx?m="
							+ data.getString("SN") + "&v="
							+ data.getString("VoucherType");
					sharer(URL, data.getString("VoucherName"),
							data.getString("Mer_CompName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The dialog cannot be dismissed by tapping outside, so the member must pick one of the two
	 * buttons; the positive one hands requestCode to MainActivity.openLogin.
	 */
	protected void askLogin(Object param, final int requestCode) {
		final int pInnerRequestCode = requestCode;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);

		// set title
		alertDialogBuilder.setTitle("Member Login");

		// set dialog message
		alertDialogBuilder
				.setMessage(
						"This feature is for member only, you need to Login / Sign Up to continue!")
				.setCancelable(false)
				.setPositiveButton("Login / Sign Up",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									((MainActivity) getActivity())
											.openLogin(pInnerRequestCode);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						})
				.setNegativeButton("Next Time",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	public void runCustomAction(int ActionCode) {
		if (general.Session_CheckMemberLogin(context)) {
			switch (ActionCode) {
			case MainActivity.REQUEST_LOGIN_FOR_VOUCHERGRAB:
				// This is the code askLogin passes to openLogin, so a finished login resumes the
				// purchase. Nothing runs if the member is still not logged in, and other codes are
				// ignored.
				purchaseVoucher();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For example, a voucher named Free Coffee from Cafe gives: Hey,check out this voucher - "Free
	 * Coffee" from Cafe  - followed by the URL. The text goes to a system chooser as plain text.
	 */
	protected void sharer(String URL, String vNAME, String cNAME) {
		String finalShare = "Hey,check out this voucher - \"" + vNAME
				+ "\" from " + cNAME + "  - " + URL;
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, finalShare);
		startActivity(Intent.createChooser(share, "Share To:"));
	}

	/**
	 * Needs data to hold every key read here. A missing key throws JSONException, which stops
	 * filling at that point and leaves the later views unset.
	 */
	protected void initData() {
		try {
			// Html.fromHtml strips markup and decodes entities so the label shows plain text.
			String htmlName = Html.fromHtml(data.getString("VoucherName")).toString();
			lblVoucherName.setText(htmlName);
			// An empty image URL skips the Picasso load and keeps the layout's image.
			if (data.getString("VoucherImage").length() > 0)
				Picasso.with(context).load(data.getString("VoucherImage")).into(imgVoucher);
			lblLeft.setText(data.getString("Amt"));
			lblCreditNeeded.setText(data.getString("SellingPrice"));
			lblCompName.setText(data.getString("Mer_CompName"));
			lblExp.setText(data.getString("ExpDate"));

			if (isComp.equals("0")) {
				// compID is overwritten here, so a value from storeTypeNCompID only survives when
				// isComp is not "0".
				compID = data.getString("MerCompID");
				btnMerchant.setTag(compID);
				lblBought.setText(data.getString("SoldAmt"));
				loadMerchantInfor(compID);
			} else {
				lblB.setVisibility(View.INVISIBLE);
				lblBought.setVisibility(View.INVISIBLE);
				panel2.setVisibility(View.GONE);
			}
			// Offer and Condition are turned into plain text first, then loaded into the web views
			// as text/html with an empty base URL.
			String htmlOffer = Html.fromHtml(data.getString("Offer")).toString();
			String htmlCondition = Html.fromHtml(data.getString("Condition")).toString();
			wvOffer.loadDataWithBaseURL("", htmlOffer, "text/html", "UTF-8", null);
			wvCondition.loadDataWithBaseURL("", htmlCondition, "text/html", "UTF-8", null);
			// Credit shows wal_value from the member info kept in the session, or "0" when none is
			// stored.
			JSONObject meminfo = general.Session_GetMemInfor(context);
			if (meminfo.length() > 0) {
				lblMyCredit.setText(meminfo.getString("wal_value"));
			} else {
				lblMyCredit.setText("0");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for membership info using the member ID, the company and the current coordinates. Only
	 * Mer_LogoPath from the first result is used, and any error leaves the logo blank.
	 */
	protected void loadMerchantInfor(String mercompID) {
		general.Apps_MembershipInfoGet(general.Session_GetMemID(context),mercompID,gps.getLatitude(),gps.getLongitude(),new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					String logo = ((JSONObject) result.get(0))
							.getString("Mer_LogoPath");
					Picasso.with(context).load(logo).into(imgMerchant);
				} catch (Exception ex) {
				}
			}
		});
	}

	protected void purchaseVoucher() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);

		// set title
		alertDialogBuilder.setTitle("Grab");

		// set dialog message
		alertDialogBuilder
				.setMessage("Are you sure to grab this voucher?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								submitPurchase();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Sends member ID, VoucherType, compID and location, with a modal progress dialog shown until
	 * a response arrives.
	 */
	protected void submitPurchase() {
		try {
			progress = ProgressDialog.show(context, "Voucher",
					"Grabing the voucher...", true);
			general.Voucher_Purchase(general.Session_GetMemID(context),
					data.getString("VoucherType"), compID, gps.getLatitude(),
					gps.getLongitude(), new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(Throwable error, String message) {
							super.onFailure(error, message);
							progress.dismiss();
							showAlert("Fail",
									"Please check your internet status and try again!");
						}

						@Override
						public void onSuccess(String response) {

							try {
								progress.dismiss();
								JSONArray result = general
										.XMLtoJsonArray(response);
								JSONObject node = (JSONObject) result.get(0);
								// check data
								String resultStr = node.getString("result");

								// A numeric result above zero, such as "1", is a success; "0" or a
								// negative number is a failure; any non-numeric text is shown to
								// the member as the error message.
								if (general.isNumeric(resultStr)) {
									if (Integer.parseInt(resultStr) > 0) {
										// purchase successful >> submit get
										// member info
										submitGetMemInfo(general
												.Session_GetMemID(context));
										showAlert("Success",
												"Grab Voucher Successful! You able to view your voucher at My Voucher");
									} else
										showAlert("Fail",
												"Grab Voucher Not Successful!");

								} else {
									// non-numeric result is an error message
									showAlert("Fail", resultStr);

								}
							} catch (Exception e) {
								showAlert("Fail",
										"Please check your internet status and try again!");
							}

						}
					});
		} catch (Exception e1) {
			// Covers errors raised before the request is sent, such as a missing VoucherType key.
			progress.dismiss();
			showAlert("Error",
					"Unknown Error Occured! Please contact our administrator");
		}
	}

	private void showAlert(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Set the dialog title
		builder.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		// Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Fetches member info, stores the first node in the session only if it has fields, then calls
	 * initData to redraw the screen with the new credit. Errors are ignored.
	 */
	private void submitGetMemInfo(String pMemID) {
		general.Apps_MemberInfoGet(pMemID, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					progress.dismiss();
					JSONArray result = general.XMLtoJsonArray(response);
					JSONObject node = (JSONObject) result.get(0);

					if (node.length() > 0) {
						// save member info to the session
						general.Session_SetMemInfor(context, node);
						initData();
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Resetting pPromoID to "0" makes onViewCreated show this data instead of fetching by ID.
	 */
	public void storeData(JSONObject voucherData) {
		data = voucherData;
		pPromoID = "0";
	}

	/**
	 * Any value other than "0" makes onViewCreated fetch the voucher from the web.
	 */
	public void storePromo(String promo) {
		pPromoID = promo;
	}

	/**
	 * A type other than "0" hides the sold count and merchant panel, and the given compId is then
	 * used for the purchase.
	 */
	public void storeTypeNCompID(String type, String compId) {
		this.isComp = type;
		compID = compId;
	}

	/**
	 * Navigation is delegated to the host MainActivity.
	 */
	protected void redirectFragment(Fragment fragment) {
		((MainActivity) getActivity()).addFragment(fragment);
	}

}
