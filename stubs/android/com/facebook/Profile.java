// Stand-in for the Facebook Android SDK 4.x: the signed-in user's profile, set by the stand-in login; not the real SDK.
package com.facebook;

import android.net.Uri;

public final class Profile {
	private static Profile current;
	private final String id, name;
	private final Uri linkUri;

	public Profile(String id, String name, Uri linkUri) { this.id = id; this.name = name; this.linkUri = linkUri; }

	public static Profile getCurrentProfile() { return current; }

	public static void setCurrentProfile(Profile profile) { current = profile; }

	public String getId() { return id; }

	public String getName() { return name; }

	public Uri getLinkUri() { return linkUri; }
}
