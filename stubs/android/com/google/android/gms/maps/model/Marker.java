// Stand-in for Google Play services maps (model): a marker placed on the stand-in map; not the real SDK.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title, snippet;

	/** Made by the stand-in GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.getPosition(); title = options.getTitle(); snippet = options.getSnippet();
	}

	public LatLng getPosition() { return position; }

	public String getTitle() { return title; }

	public String getSnippet() { return snippet; }
}
