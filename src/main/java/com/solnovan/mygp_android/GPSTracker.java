package com.solnovan.mygp_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Asks the GPS and network providers for location updates. The last fix is kept in
 * {@link #location}; callers with their own listener write it there themselves. A provider that is
 * off, missing or not permitted gives nothing, and with none left canGetLocation() is false.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME_MS = 10 * 1000;
	private static final float MIN_DISTANCE_M = 10;

	private final Context mContext;
	private final LocationManager locationManager;
	private final LocationListener listener;
	private boolean canGetLocation = false;

	/** The latest known fix, or null when there is none yet. */
	public Location location;

	public GPSTracker(Context context) {
		this(context, null);
	}

	/**
	 * @param listener receives the updates; when null the tracker listens itself and keeps the
	 *            fixes in {@link #location}.
	 */
	public GPSTracker(Context context, LocationListener listener) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener != null ? listener : this;
		startUpdates();
	}

	private void startUpdates() {
		canGetLocation = false;
		if (locationManager == null) {
			return;
		}
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			try {
				if (!locationManager.isProviderEnabled(provider)) {
					continue;
				}
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener,
						Looper.getMainLooper());
				canGetLocation = true;
				Location last = locationManager.getLastKnownLocation(provider);
				// The newest of the providers' last fixes is the starting location.
				if (last != null && (location == null || last.getTime() >= location.getTime())) {
					location = last;
				}
			} catch (SecurityException e) {
				// Location permission not granted: this provider gives no location.
			} catch (IllegalArgumentException e) {
				// The device has no such provider.
			}
		}
	}

	/**
	 * True when at least one provider is on now: its updates are requested again and the newest
	 * last fix is taken, so a provider turned on since the tracker was made is seen.
	 */
	public boolean canGetLocation() {
		startUpdates();
		return canGetLocation;
	}

	/** Latitude of the last fix, 0 when there is none. */
	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	/** Longitude of the last fix, 0 when there is none. */
	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	/** Stops the updates sent to listener (the tracker's own when null). */
	public void stopUsingGPS(LocationListener listener) {
		if (locationManager != null) {
			locationManager.removeUpdates(listener != null ? listener : this);
		}
	}

	/** Offers to open LocationSettingActivity, from which the system location settings open. */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("GPS settings");
		alertDialog.setMessage("Location is not enabled. Do you want to go to the settings?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mContext, LocationSettingActivity.class);
				if (!(mContext instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				mContext.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		if (newLocation != null) {
			location = newLocation;
		}
	}
}
