/*
 * Settings screen for account and app options. onCreate loads the preferences from XML, and
 * initPref syncs three switches from session data and attaches the click and change listeners: the
 * halal flag comes from cached member info, the notification and animation flags from their own
 * session values. The notification and animation toggles flip the local session value and then
 * re-sync. The halal toggle goes to the server, then refreshes the cached member info before
 * re-syncing. Logout unregisters push messaging, clears the session and starts the landing screen;
 * through logoutFlag, the host activity is finished when this fragment next pauses.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GCM;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.LandingActivity;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.lib.PreferenceFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

	Context context;
	Activity activity;
	Preference prefLogout, prefChgPwd, prefChgPIN, prefGetPIN;
	SwitchPreference prefHalal, prefNoti, prefAnimation;
	ProgressDialog progress;

	General general = new General();
	/**
	 * Set to 1 only when logout is confirmed; onPause reads it to finish the host activity.
	 */
	int logoutFlag = 0;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		this.activity = activity;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on pause instead of in the click handler lets startActivity for the landing
		// screen run first. The pause caused by that launch then removes this activity from the
		// stack.
		if (logoutFlag == 1) {
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		initPref();

	}

	/**
	 * Called on creation and after every toggle. It re-reads the session each time and
	 * re-registers the listeners, replacing the previous ones.
	 */
	public void initPref() {
		JSONObject meminfo = null;
		try {
			meminfo = general.Session_GetMemInfor(context);
		} catch (JSONException e1) {

		}

		prefLogout = findPreference("pref_logout");
		prefChgPwd = findPreference("pref_chgpwd");
		prefChgPIN = findPreference("pref_chgpin");
		prefGetPIN = findPreference("pref_getpin");
		prefHalal = (SwitchPreference) findPreference("pref_showhalal");
		prefNoti = (SwitchPreference) findPreference("pref_notification");
		prefAnimation = (SwitchPreference) findPreference("pref_animation");

		try {
			// Only "1" turns a switch on; any other value, including an empty string, turns it
			// off.
			if (meminfo.getString("mem_Halal").equals("1")) {
				prefHalal.setChecked(true);
			} else {
				prefHalal.setChecked(false);
			}
		} catch (JSONException e) {

		}

		try {
			if (general.Session_GetNoti(context).equals("1")) {
				prefNoti.setChecked(true);
			} else {
				prefNoti.setChecked(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (general.Session_GetAnimation(context).equals("1")) {
				prefAnimation.setChecked(true);
			} else {
				prefAnimation.setChecked(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		prefChgPwd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Fragment fragment = Fragment.instantiate(getContext(),
						ChgPwdFragment.class.getName());
				redirectFragment(fragment);
				return false;
			}
		});

		prefChgPIN.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Fragment fragment = Fragment.instantiate(getContext(),
						ChgPinFragment.class.getName());
				redirectFragment(fragment);
				return false;
			}
		});

		prefGetPIN.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Fragment fragment = Fragment.instantiate(getContext(),
						GetPinFragment.class.getName());
				redirectFragment(fragment);
				return false;
			}
		});

		prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				askConfirm();
				return false;
			}
		});

		// Returning false from each change listener stops the framework from storing the new
		// checked state. The switch is instead set from session data by initPref once the save
		// completes, which for halal is only after the server round trip succeeds.
		prefHalal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference p, Object o) {
				saveHalal();
				return false;
			}
		});

		prefNoti.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference p, Object o) {
				saveNotiToggle();
				return false;
			}
		});

		prefAnimation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference p, Object o) {
				saveAnimationToggle();
				return false;
			}
		});
	}

	protected void saveAnimationToggle() {

		// A stored "1" becomes "0" and anything else becomes "1". Notifications write "" instead
		// of "0" for off; initPref reads both as off.
		if (general.Session_GetAnimation(context).equals("1")) {
			general.Session_SetAnimation(context, "0");
		} else {

			general.Session_SetAnimation(context, "1");
		}
		initPref();
	}

	protected void saveNotiToggle() {

		if (general.Session_GetNoti(context).equals("1")) {
			general.Session_SetNoti(context, "");
		} else {

			general.Session_SetNoti(context, "1");
		}
		initPref();
	}

	protected void saveHalal() {
		// The indeterminate dialog is kept in a field so the two chained requests can update it
		// and dismiss it.
		progress = ProgressDialog.show(context, "Setting",
				"Saving your setting...", true);
		// No new value is sent; the server flips the flag itself, and the resulting state is read
		// back through submitGetMemInfo.
		general.Apps_MemberHalalToggle(general.Session_GetMemID(context),
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						progress.dismiss();

						showAlert("Saving",
								"Please check your internet status and try again!");
					}

					@Override
					public void onSuccess(String response) {
						super.onSuccess(response);
						submitGetMemInfo(general.Session_GetMemID(context));
					}
				});
	}

	private void submitGetMemInfo(String pMemID) {
		// Reuses the dialog created in saveHalal, so this method must only run after that dialog
		// has been shown.
		progress.setMessage("Loading your profile");
		general.Apps_MemberInfoGet(pMemID, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				progress.dismiss();
				showAlert("Saving",
						"Please check your internet status and try again!");
			}

			@Override
			public void onSuccess(String response) {

				try {
					progress.dismiss();
					JSONArray result = general.XMLtoJsonArray(response);
					JSONObject node;

					node = (JSONObject) result.get(0);

					// Only a non-empty first record replaces the cached member info and re-syncs.
					// An empty record closes the dialog with no alert.
					if (node.length() > 0) {
						general.Session_SetMemInfor(context, node);
						initPref();
						showAlert("Saving", "Successfully saved!");
					}

				} catch (Exception ex) {
					progress.dismiss();
					showAlert("Saving",
							"Please check your internet status and try again!");
				}

			}

		});
	}

	protected void askConfirm() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		alertDialogBuilder
				.setTitle("Confirm logout?");
		alertDialogBuilder
				.setMessage("Are you sure to logout?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								// Push unregistration reads the member ID before the following
								// lines blank it and clear the session, so it still identifies
								// this member and the wlan0 MAC address.
								SharedPreferences prefData = getActivity().getSharedPreferences("myGPGCM", Context.MODE_PRIVATE); 
								GCM gcm = new GCM(prefData,context);
								gcm.GCMUnRegister(general.Session_GetMemID(context), General.getMACAddress("wlan0"));
								
								general.Session_SetSocialConnect(context, 0);
								general.Session_SetMemID(context, "");
								general.Session_ClearALL(context);
								logoutFlag = 1;
								redirectLogin();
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

	protected void redirectLogin() {

		Intent intent = new Intent(context, LandingActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar title is set on every resume, so it is restored when returning to this
		// screen.
		getActivity().getActionBar().setTitle("Settings");
	}

	/**
	 * The tag is "fragment-" plus this class name, e.g.
	 * "fragment-com.solnovan.mygp_android.fragments.SettingsFragment".
	 */
	protected void redirectFragment(Fragment fragment) {
		((MainActivity) getActivity()).replaceFragment(fragment, "fragment-"
				+ getClass().getName());
	}

	/**
	 * Builds a single-button dialog on the attached activity; the button just cancels it.
	 */
	private void showAlert(String title, String msg) {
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
}
