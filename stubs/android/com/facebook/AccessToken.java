// Stand-in for the Facebook Android SDK 4.x: the signed-in user's token, set by the stand-in login; not the real SDK.
package com.facebook;

public final class AccessToken {
	private static AccessToken current;
	final String userId;

	public AccessToken(String userId) { this.userId = userId; }

	public static AccessToken getCurrentAccessToken() { return current; }

	public static void setCurrentAccessToken(AccessToken token) { current = token; }
}
