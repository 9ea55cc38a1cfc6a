// Stand-in for Google Play services maps (model): a latitude/longitude pair; not the real SDK.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * Kept unchanged here; real LatLng clamps latitude and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }

	@Override public boolean equals(Object o) {
		if (!(o instanceof LatLng)) return false;
		LatLng l = (LatLng) o;
		return Double.compare(latitude, l.latitude) == 0 && Double.compare(longitude, l.longitude) == 0;
	}

	@Override public int hashCode() { return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode(); }

	@Override public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }
}
