// Stand-in for the Facebook Android SDK 4.x: the stand-in login answers without an activity result,
// so this manager never has anything to handle; not the real SDK.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
			};
		}
	}
}
