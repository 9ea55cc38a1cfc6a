// Stand-in for Google Play services maps (model): a camera target and zoom; not the real SDK.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	CameraPosition(LatLng target, float zoom) { this.target = target; this.zoom = zoom; }

	@Override public String toString() { return "CameraPosition{target=" + target + ", zoom=" + zoom + "}"; }

	public static final class Builder {
		private LatLng target;
		private float zoom;

		public Builder() {}

		public Builder target(LatLng location) { target = location; return this; }

		public Builder zoom(float zoom) { this.zoom = zoom; return this; }

		public CameraPosition build() { return new CameraPosition(target, zoom); }
	}
}
