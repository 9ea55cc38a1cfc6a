// Stand-in for Google Play services maps (model): a marker icon, kept as a drawable resource id; not the real SDK.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
