// Stand-in for Google Play services maps: a camera move, holding the position it goes to; not the real SDK.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) { this.position = position; }
}
