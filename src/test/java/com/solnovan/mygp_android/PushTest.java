/*
 * Feeds push-service intents to the app the way the device would, then checks what follows.
 * deliver sends an ordered broadcast, asserts that MyIntentService was started from it, and runs
 * that service over the started intent. The posted notifications are read back through the shadow
 * NotificationManager. Their content intents start a fresh MainActivity, which must open the news
 * or the Messages screen. Private messages carry picture URLs on the local test server, and
 * unregister asks the backend directly whether a token was registered.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.fragments.NewsDetailFragment;
import com.solnovan.mygp_android.fragments.PMFragment;


/** Push, as the push service delivers it: token registration, news and private-message notifications, and the Messages screen. */
public class PushTest extends BackendTest {
	@Test
	public void aRegistrationTokenIsStoredAndRegisteredWithTheBackendOnTheNextResume() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		// A registration broadcast carries the new token in registration_id, and the token is
		// stored in the session at once.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-A1"));
		assertEquals("token-A1", new General().Session_GetGCM(main));

		// Registration with the backend happens on resume, not on receipt of the token.
		Ui.pauseAndResume(main);
		// The backend holds the token for member 1 once unregistering it removes one.
		Ui.waitUntil("the token is registered", () -> unregister("1", "token-A1").equals("1"));
	}

	@Test
	public void aNewsPushPostsANotificationThatOpensThatNews() throws Exception {
		Ui.startAsGuest();
		// Message id 2 names a news item; its title and text become the notification's title and
		// text.
		deliver(message("2", "Serene Spa", "Six new blends"));
		Notification note = onlyNotification();
		assertEquals("Serene Spa", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Six new blends", note.extras.getString(Notification.EXTRA_TEXT));

		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// MSGTYPE 1 marks news, and MAIL_ID carries the news id taken from msgID.
		assertEquals(1, open.getIntExtra("MSGTYPE", 0));
		assertEquals(2, open.getIntExtra("MAIL_ID", 0));
		// Starts MainActivity with the notification's own intent, as a tap on it would.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Ui.waitUntil("the news opens", () -> main.getFragmentNow() instanceof NewsDetailFragment);
		assertEquals("New aromatherapy menu", ((TextView) main.findViewById(R.id.lblTitle_news)).getText().toString());
	}

	@Test
	public void aPrivateMessagePushIsStoredAndItsNotificationOpensMessages() throws Exception {
		Ui.startAsGuest();
		deliver(privateMessage("Your table is ready"));
		Intent open = shadowOf(onlyNotification().contentIntent).getSavedIntent();
		assertEquals(2, open.getIntExtra("MSGTYPE", 0));
		// MSGTYPE 2 marks a private message, and its msgID of -1 comes through as MAIL_ID.
		assertEquals(-1, open.getIntExtra("MAIL_ID", 0));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Ui.run(100);
		assertTrue(main.getFragmentNow() instanceof PMFragment);
		ListView list = (ListView) main.getFragmentNow().getView().findViewById(R.id.list_normal);
		// Row 0 of the Messages list is not a message; the stored message is row 1.
		assertEquals("Your table is ready", Ui.allText(list.getAdapter().getView(1, null, list)));
	}

	@Test
	public void messagesRowShowsTheStoredMessagesWithTheirPicturesAndClearEmptiesIt() throws Exception {
		MainActivity main = Ui.startAsGuest();
		deliver(privateMessage("First message"));
		deliver(privateMessage("Second message"));
		// Drawer row 5 opens Messages.
		Ui.drawer(main, 5);
		assertTrue(main.getFragmentNow() instanceof PMFragment);
		View screen = main.getFragmentNow().getView();
		ListView list = (ListView) screen.findViewById(R.id.list_normal);
		// Two messages make three rows; the pictures load from the test server, so the wait holds
		// until both images of the last row have drawables.
		Ui.waitUntil("the rows' pictures", () -> list.getChildCount() == 3
				&& ((ImageView) list.getChildAt(2).findViewById(R.id.img1_PM)).getDrawable() != null
				&& ((ImageView) list.getChildAt(2).findViewById(R.id.img2_PM)).getDrawable() != null);
		assertEquals("First message", ((TextView) list.getChildAt(1).findViewById(R.id.lblMsg)).getText().toString());
		assertEquals("Second message", ((TextView) list.getChildAt(2).findViewById(R.id.lblMsg)).getText().toString());

		screen.findViewById(R.id.btnClear).performClick();
		// Clear hides itself and shows the empty-list text in place of the messages.
		assertEquals(View.GONE, screen.findViewById(R.id.btnClear).getVisibility());
		assertEquals("You do not have private message yet!", ((TextView) screen.findViewById(R.id.lblMsg)).getText().toString());
	}

	/** The push service's broadcast reaches MyBroadcastReceiver, which starts MyIntentService; the service then handles it. */
	private static void deliver(Intent broadcast) {
		Application app = RuntimeEnvironment.getApplication();
		// The app's package name goes on as the category, and the broadcast is sent ordered, as
		// the push service sends it.
		app.sendOrderedBroadcast(broadcast.addCategory(app.getPackageName()), null);
		// Lets the receiver run before the started service is read.
		Ui.run(100);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
		// Runs the service's handler once on the started intent, then destroys the service.
		Robolectric.buildIntentService(MyIntentService.class, started).create().handleIntent().destroy();
	}

	private static Intent message(String id, String title, String text) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msgID", id).putExtra("msgTitle", title).putExtra("msgData", text);
	}

	private static Intent privateMessage(String text) {
		// Picture URLs under the local test server's img path; the message is from merchant 1 to
		// member 1.
		String img = "http://127.0.0.1:" + server.port() + "/img/";
		return message("-1", "Kopi Corner", text).putExtra("pMerID", "1").putExtra("pMemID", "1")
				.putExtra("pProfile", img + "member.png").putExtra("pMerProfile", img + "kopi_logo.png");
	}

	private static Notification onlyNotification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must have been posted before it is returned.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** Unregisters a token with the backend through the app's General; the reply counts the tokens removed. */
	private static String unregister(String memID, String token) throws Exception {
		// A one-element array lets the callback hand the reply back to this method.
		String[] reply = new String[1];
		new General().Apps_MemberGCMUnRegister(memID, token, "", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				reply[0] = response;
			}
		});
		Ui.waitUntil("the backend's reply", () -> reply[0] != null);
		// The reply is XML; the first object of its JSON form holds the count under result, so "1"
		// means one token was removed.
		return new General().XMLtoJsonArray(reply[0]).getJSONObject(0).getString("result");
	}
}
