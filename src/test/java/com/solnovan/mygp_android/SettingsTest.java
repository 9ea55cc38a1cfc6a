/*
 * Opens Settings from drawer row 6 and toggles its switches by tapping list rows. It then checks
 * the switch state, the alerts, the server record and the stored session. The halal switch saves
 * through the backend, while animation is kept in the session only. The notification switch
 * decides whether a push delivered through push posts a notification.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solnovan.mygp_android.fragments.SettingsFragment;


/** The Settings screen from the drawer: the switches show the stored state; halal goes by the server, notifications rule the pushes. */
public class SettingsTest extends BackendTest {
	/**
	 * Adapter positions of the three switches in the settings list.
	 */
	static final int HALAL = 0, NOTIFICATION = 1, ANIMATION = 2;
	@Test
	public void halalFollowsTheServerAndAnimationIsKept() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		ListView list = openSettings(main);
		SwitchPreference halal = (SwitchPreference) list.getAdapter().getItem(HALAL);
		SwitchPreference animation = (SwitchPreference) list.getAdapter().getItem(ANIMATION);
		// Member 1 starts with halal off, and with notifications and animation on.
		assertFalse(halal.isChecked());
		assertTrue(((SwitchPreference) list.getAdapter().getItem(NOTIFICATION)).isChecked());
		assertTrue(animation.isChecked());

		tap(list, HALAL);
		Ui.waitUntil("the halal setting is saved", () -> Ui.alerts().contains("Saving: Successfully saved!"));
		// The halal save also shows an alert for loading the profile.
		assertTrue(Ui.alerts().contains("Setting: Loading your profile"));
		assertTrue(((SwitchPreference) list.getAdapter().getItem(HALAL)).isChecked());
		// Member 1's record on the server now holds halal as "1", and so does the session.
		assertTrue(server.member("1").contains("\"halal\":\"1\""));
		assertEquals("1", new General().Session_GetMemInfor(main).getString("mem_Halal"));

		tap(list, ANIMATION);
		assertFalse(((SwitchPreference) list.getAdapter().getItem(ANIMATION)).isChecked());
		// Animation is stored in the session as the string "0" or "1".
		assertEquals("0", new General().Session_GetAnimation(main));
		tap(list, ANIMATION);
		assertTrue(((SwitchPreference) list.getAdapter().getItem(ANIMATION)).isChecked());
		assertEquals("1", new General().Session_GetAnimation(main));
	}

	@Test
	public void aPushWithNotificationsOffPostsNone() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		ListView list = openSettings(main);
		tap(list, NOTIFICATION);
		assertFalse(((SwitchPreference) list.getAdapter().getItem(NOTIFICATION)).isChecked());
		// A push that arrives while notifications are off posts nothing.
		push("Off");
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		tap(list, NOTIFICATION);
		assertTrue(((SwitchPreference) list.getAdapter().getItem(NOTIFICATION)).isChecked());
		push("On");
		// With notifications back on, the same kind of push posts exactly one notification.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	/** A news message from the push service: the broadcast, then the service it starts. */
	private static void push(String title) {
		Application app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msgTitle", title).putExtra("msgData", "Hello").putExtra("msgID", "1");
		app.sendOrderedBroadcast(message, null);
		Ui.run(100);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
		// Calls onHandleIntent directly on the created service rather than going through the
		// shadow's handleIntent.
		Robolectric.buildIntentService(MyIntentService.class, started).create().get().onHandleIntent(started);
	}

	private static ListView openSettings(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		ListAdapter rows = drawer.getAdapter();
		// Drawer row 6 is Settings; the click needs the row's view, its position and its id.
		drawer.performItemClick(rows.getView(6, null, drawer), 6, rows.getItemId(6));
		Ui.run(100);
		SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		// The fragment's root view is the preference ListView.
		return (ListView) settings.getView();
	}

	/** Taps a row of the settings list. */
	static void tap(ListView list, int position) {
		// A fresh row view and the row's id go with the click, as a real tap would supply; the 100
		// ms run lets the change settle.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		Ui.run(100);
	}
}
