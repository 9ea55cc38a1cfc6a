// Stand-in for the Facebook Android SDK 4.x: logs in the account given by the fb.* system properties (fb.id, fb.name,
// fb.link; with no fb.id a login is cancelled, and fb.error makes it fail with that message), answering the registered
// callback on the main looper; not the real SDK.
package com.facebook.login;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	LoginManager() {}

	public static LoginManager getInstance() { return INSTANCE; }

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) { this.callback = callback; }

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> cb = callback;
		final String id = System.getProperty("fb.id"), name = System.getProperty("fb.name"), error = System.getProperty("fb.error");
		final String link = System.getProperty("fb.link") != null ? System.getProperty("fb.link") : "https://www.facebook.com/" + id;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if (error != null) { if (cb != null) cb.onError(new FacebookException(error)); return; }
				if (id == null || id.isEmpty()) { if (cb != null) cb.onCancel(); return; }
				AccessToken token = new AccessToken(id);
				AccessToken.setCurrentAccessToken(token);
				Profile.setCurrentProfile(new Profile(id, name, Uri.parse(link)));
				if (cb != null) cb.onSuccess(new LoginResult(token));
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
