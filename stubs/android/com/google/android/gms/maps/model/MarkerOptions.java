// Stand-in for Google Play services maps (model): chainable marker settings; not the real SDK.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;
	private String title, snippet;
	BitmapDescriptor icon;

	public MarkerOptions() {}

	public MarkerOptions position(LatLng latlng) { position = latlng; return this; }

	public MarkerOptions title(String title) { this.title = title; return this; }

	public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

	public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

	public LatLng getPosition() { return position; }

	public String getTitle() { return title; }

	public String getSnippet() { return snippet; }
}
