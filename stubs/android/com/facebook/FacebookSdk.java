// Stand-in for the Facebook Android SDK 4.x: initialisation does nothing here; not the real SDK.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private FacebookSdk() {}

	public static synchronized void sdkInitialize(Context applicationContext) {}
}
