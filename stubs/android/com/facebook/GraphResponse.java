// Stand-in for the Facebook Android SDK 4.x: a Graph answer as the stand-in GraphRequest makes it; not the real SDK.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject object;
	private final String error;

	GraphResponse(JSONObject object, String error) { this.object = object; this.error = error; }

	@Override public String toString() {
		return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + object + ", error: " + error + "}";
	}
}
