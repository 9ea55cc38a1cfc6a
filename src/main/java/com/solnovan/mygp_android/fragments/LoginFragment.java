/*
 * Shows the login screen and signs the user in through two server requests made by General.
 * Building the view fetches the country phone-prefix list and saves it in the session, where the
 * prefix picker later reads it. Pressing login checks the fields and shows the privacy policy.
 * Agreeing joins the chosen prefix to the username and calls submitLogin, which chains into
 * submitGetMemInfo and then opens the next page through LandingActivity. A single ProgressDialog
 * field spans both requests, and the host activity must be a LandingActivity because two methods
 * cast to it.
 */
package com.solnovan.mygp_android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.LandingActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.widget.SimpleMenuAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Fragment display Login screen
 * 
 */
public class LoginFragment extends Fragment {

	/**
	 * Holds the attached activity, used as the Context for every dialog and session call.
	 */
	Context context;
	Activity activity;
	General general = new General();
	ProgressDialog progress;
	/**
	 * Taken from LandingActivity in onAttach; its latitude and longitude are sent with the login
	 * request.
	 */
	GPSTracker gps;

	EditText txtUsername;
	EditText txtPassword;
	Button btnPhonePrefix;
	Button btnLogin;
	TextView lnkForget;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		this.activity = activity;
		// The cast requires the host activity to be a LandingActivity, or attaching throws
		// ClassCastException.
		this.gps = ((LandingActivity) this.getActivity()).getGPS();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View m = inflater.inflate(R.layout.login, container, false);

		ActionBar ab = getActivity().getActionBar();
		// Hides the host's action bar while this screen is shown; nothing in this class shows it
		// again.
		ab.hide();

		initInterface(m);

		// get phone country list from server
		general.App_CountryPhoneList(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// An empty result keeps whatever phone list the session already holds, and a parse
				// error is swallowed, so the prefix picker falls back to the stored list.
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					if (result.length() > 0) {
						general.Session_setPhoneList(context, result);
					}
				} catch (Exception e) {
				}

			}
		});

		return m;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Initial Interface on screen
	 */
	public void initInterface(View m) {
		btnPhonePrefix = (Button) m.findViewById(R.id.btnPhone);
		btnLogin = (Button) m.findViewById(R.id.btnLogin);
		txtUsername = (EditText) m.findViewById(R.id.txtUsername);
		txtPassword = (EditText) m.findViewById(R.id.txtPassword);
		lnkForget = (TextView) m.findViewById(R.id.lnkForget);

		// ORs the underline flag into the existing flags so other paint flags stay set.
		lnkForget.setPaintFlags(lnkForget.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);// add underline

		// set button Login listener
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Passing the check does not send the request yet; submitLogin is only reached
				// from the policy dialog's I Agree button.
				if (checkInput()) {
					showPolicy();
				} else
					showAlert("Warning!", "Please fill in all the required field!");
			}
		});

		// set Forget account listener
		lnkForget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle("Forget Password?");
				alertDialogBuilder
						.setMessage("Password get from SMS, Our system will help you send SMS!")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {// open sms apps
									// Opens the messaging app with body "pwd" addressed to a fixed
									// number; the user still has to send the message.
									Intent smsIntent = new Intent(Intent.ACTION_VIEW);
									smsIntent.putExtra("sms_body", "pwd");
									smsIntent.putExtra("address", "60100000000");
									smsIntent.setType("vnd.android-dir/mms-sms");
									startActivity(smsIntent);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		btnPhonePrefix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPhonePrefix();
			}
		});
	}

	/**
	 * 
	 * Select Country Prefix before login
	 * 
	 */
	protected void selectPhonePrefix() {
		// Builds two parallel lists from the session phone list, so index i in both refers to the
		// same country: the prefix value and a label shaped "name(prefix)".
		try {
			ArrayList<String> phone_ID = new ArrayList<String>();
			ArrayList<String> phone_Str = new ArrayList<String>();

			// If the stored list is missing or not a JSON array, the JSONException is caught below
			// and no dialog appears.
			JSONArray result = new JSONArray(general.Session_getPhoneList(context));
			for (int i = 0; i < result.length(); i++) {
				JSONObject country = (JSONObject) result.get(i);

				phone_ID.add(country.getString("country_PhonePrefix"));
				phone_Str.add(country.getString("country_name") + "(" + country.getString("country_PhonePrefix") + ")");
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Select the country prefix");
			SimpleMenuAdapter sim = new SimpleMenuAdapter(context, phone_Str, phone_ID);
			alert.setAdapter(sim, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// which is the tapped row; the value the adapter's getID returns for it
					// becomes the button text, which showPolicy later reads as the prefix.
					btnPhonePrefix.setText(sim.getID(which));
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			alert.show();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check Required Field (Username/Password)
	 */
	private boolean checkInput() {
		// Username is checked before password; either one empty gives false, e.g. username "a" and
		// password "" returns false.
		boolean check = true;
		if (txtUsername.getText().toString().equals("") || txtUsername.getText().toString().isEmpty()) {
			check = false;
		} else if (txtPassword.getText().toString().equals("") || txtPassword.getText().toString().isEmpty()) {
			check = false;
		}

		return check;

	}

	/**
	 * Submit Username and Password
	 * 
	 */
	private void submitLogin(String pUser, String pPwd) {
		// This dialog stays open through the member-info request. Every failure branch of both
		// requests dismisses it, and so does a loaded profile before the next page opens.
		progress = ProgressDialog.show(context, "Login", "Verifying your account...", true);
		
		// The server answers in XML, which is converted to a JSON array; the "result" field of its
		// first object decides the outcome.
		general.Apps_MemberLogin(pUser, pPwd, gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);

				progress.dismiss();
				showAlert("Login Fail", "Please check your internet status and try again!");
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					JSONObject node = result.getJSONObject(0);
					String resultStr = node.getString("result");

					// Three outcomes: a numeric result above zero is a member ID, and the profile
					// request follows; "0" means bad credentials; any non-numeric text is shown as
					// the alert message itself.
					if (general.isNumeric(resultStr)) {
						if (Integer.parseInt(resultStr) > 0) {
							general.Session_SetMemID(context, resultStr);
							general.Session_SetNoti(context, "1");
							// Passes the ID just saved in the session, so the profile request uses
							// the same value as resultStr.
							submitGetMemInfo(general.Session_GetMemID(context));
						} else {
							progress.dismiss();
							showAlert("Login Fail", "Please check your username/password and try again!");
						}
					} else {
						progress.dismiss();
						showAlert("Login Fail", resultStr);
					}

				} catch (Exception e) {
					progress.dismiss();
					showAlert("Login Fail", "Please check your internet status and try again!");
				}

			}
		});

	}

	/**
	 * Get Member Info
	 * 
	 */
	private void submitGetMemInfo(String pMemID) {

		// Reuses the dialog opened by submitLogin, so this must only run after submitLogin has set
		// progress.
		progress.setMessage("Loading your profile");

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
					JSONArray result = general.XMLtoJsonArray(response);
					JSONObject node = result.getJSONObject(0);
					// An object with no fields counts as failure; an empty array throws at
					// getJSONObject(0) and lands in the catch instead.
					if (node.length() > 0) {
						general.Session_SetMemInfor(context, node);
						progress.dismiss();
						openPage();
					} else {
						progress.dismiss();
						showAlert("Login Fail", "We unable to get your information, please try again!");
					}

				} catch (Exception e) {
					progress.dismiss();
					showAlert("Login Fail", "Please check your internet status and try again!");
				}

			}
		});

	}

	/**
	 * Open the page after login
	 * 
	 */
	private void openPage() {
		// Sets the session first-load flag to 0 before handing navigation to LandingActivity.
		general.Session_SetFirstLoad(context, 0);
		((LandingActivity) this.getActivity()).openPage();
	}

	/**
	 * Report Function
	 */
	private void showAlert(String title, String msg) {
		// setup the alert builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// The dialog is not cancelable, so only Ok closes it.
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
	 * Shows the privacy policy from a bundled raw HTML file in a non-cancelable dialog, and sends
	 * the login only from I Agree.
	 */
	private void showPolicy() {
		// setup the alert builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Personal Data Protection");
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.cancel();
						String prefix = btnPhonePrefix.getText().toString();
						String pUsername = txtUsername.getText().toString();
						
						// The prefix and typed number go through General's
						// phonePrefixAndNumberCheck, and its return value is what gets sent as the
						// username.
						pUsername = general.phonePrefixAndNumberCheck(prefix, pUsername);
						
						submitLogin(pUsername, txtPassword.getText().toString());						    
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		WebView wv = new WebView(context);
		wv.loadUrl("file:///android_res/raw/privacypolicy.html");
		
		alertDialogBuilder.setView(wv);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Asks the input method to show the soft keyboard for the username field, with no extra flags.
	 */
	public void openKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtUsername, 0);
	}

	/**
	 * Uses the username field's window token to identify the window whose keyboard should close.
	 */
	public void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtUsername.getWindowToken(), 0);
	}

}
