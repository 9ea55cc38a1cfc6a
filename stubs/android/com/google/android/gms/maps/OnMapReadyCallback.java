// Stand-in for Google Play services maps: the map-ready callback; not the real SDK.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
