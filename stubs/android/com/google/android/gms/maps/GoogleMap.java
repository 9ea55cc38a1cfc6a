// Stand-in for Google Play services maps: a map with no drawing that keeps the markers, camera position
// and my-location flag it is given, so tests can read them; not the real SDK.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private boolean myLocation;

	GoogleMap() {}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public void animateCamera(CameraUpdate update) { camera = update.position; }

	public CameraPosition getCameraPosition() { return camera; }

	public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }

	public boolean isMyLocationEnabled() { return myLocation; }

	/** Stand-in only (the real map has no such read): the markers added so far, in order. */
	public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
}
