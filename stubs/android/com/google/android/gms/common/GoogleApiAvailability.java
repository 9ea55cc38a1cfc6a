// Stand-in for Google Play services (common): services always count as available; not the real SDK.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	GoogleApiAvailability() {}

	public static GoogleApiAvailability getInstance() { return INSTANCE; }

	/**
	 * Always SUCCESS here; real Play services report missing or outdated services.
	 */
	public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
			.setMessage("Google Play services are unavailable (code " + errorCode + ").")
			.setPositiveButton(android.R.string.ok, null).create();
	}
}
