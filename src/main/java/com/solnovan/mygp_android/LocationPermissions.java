package com.solnovan.mygp_android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the fine and coarse location permissions at run time (API 23+). The answer comes to
 * the activity's onRequestPermissionsResult with {@link #REQUEST_CODE}.
 */
public class LocationPermissions {

	public static final int REQUEST_CODE = 200;

	private static final String[] PERMISSIONS = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION };

	private final Activity activity;

	public LocationPermissions(Activity activity) {
		this.activity = activity;
	}

	/** Requests both permissions unless both are already granted. */
	public void checkAndRequestPermission() {
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
				return;
			}
		}
	}
}
