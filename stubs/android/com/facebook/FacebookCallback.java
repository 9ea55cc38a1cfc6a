// Stand-in for the Facebook Android SDK 4.x: the login result callback; not the real SDK.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
