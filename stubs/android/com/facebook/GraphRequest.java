// Stand-in for the Facebook Android SDK 4.x: a "me" request answered on the main looper from the account in the
// fb.* system properties (id, name, email, birthday, gender, link), limited to the requested "fields"; not the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) { this.token = token; this.callback = callback; }

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) { return new GraphRequest(accessToken, callback); }

	public void setParameters(Bundle parameters) { this.parameters = parameters == null ? new Bundle() : parameters; }

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				JSONObject me = null;
				String error = null;
				try { me = answer(); } catch (JSONException e) { error = e.getMessage(); }
				if (me == null && error == null) error = "An active access token must be used to query information about the current user.";
				if (callback != null) callback.onCompleted(me, new GraphResponse(me, error));
			}
		});
	}

	private JSONObject answer() throws JSONException {
		String id = System.getProperty("fb.id");
		// In this stub, a null token or one whose user differs from fb.id gives no object and a
		// fixed error; the real SDK sends the token to the Graph API and reports the server's
		// answer.
		if (token == null || id == null || id.isEmpty() || !id.equals(token.userId)) return null;
		String fields = parameters.getString("fields");
		String[] names = fields == null ? new String[] {"id", "name", "email", "birthday", "gender", "link"} : fields.split(",");
		JSONObject me = new JSONObject();
		for (String n : names) {
			n = n.trim();
			String v = n.equals("link") ? linkOf(id) : System.getProperty("fb." + n);
			if (!n.isEmpty() && v != null) me.put(n, v);
		}
		return me;
	}

	static String linkOf(String id) {
		String link = System.getProperty("fb.link");
		return link != null ? link : "https://www.facebook.com/" + id;
	}
}
