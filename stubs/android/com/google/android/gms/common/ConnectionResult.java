// Stand-in for Google Play services (common): only the result code the app checks; not the real SDK.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {}
}
