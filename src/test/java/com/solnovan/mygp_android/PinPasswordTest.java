/*
 * Tests password and PIN changes and Get PIN, reached through drawer row 6, Settings, and then a
 * Settings row given by the constants; open returns the screen shown in R.id.content. Results are
 * read as alert texts from Ui.alerts in "Title: message" form, with last giving the newest, and
 * the stored member record is checked through server.member. fill sets EditText contents from
 * alternating id and text arguments.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;


/** Change password, change PIN and Get PIN, from the drawer's Settings row. */
public class PinPasswordTest extends BackendTest {
	/**
	 * Settings row indices passed to SettingsTest.tap; LOGOUT is used to sign out before logging
	 * in with the new password.
	 */
	static final int CHANGE_PASSWORD = 3, CHANGE_PIN = 4, GET_PIN = 5, LOGOUT = 6;
	@Test
	public void changedPasswordLogsIn() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View screen = open(main, CHANGE_PASSWORD);
		// The new value is typed twice; only matching, non-empty values reach the server.
		fill(screen, R.id.txtPwd_chg, "secret", R.id.txtNewPwd_chg, "better1", R.id.txtReNewPwd_Chg, "better1");
		screen.findViewById(R.id.btnChgPwd).performClick();
		Ui.waitUntil("the password is changed", () -> Ui.alerts().contains("Success: Password Changed!"));
		// The success alert is awaited first, and the saving alert must also be in the list.
		assertTrue(Ui.alerts().contains("Saving: Saving your account..."));

		// Logging out and confirming starts LandingActivity, whose pager page 2 holds the login
		// form.
		open(main, LOGOUT);
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		LandingActivity landing = (LandingActivity) Ui.startNext(main);
		((ViewPager) landing.findViewById(R.id.viewPager)).setCurrentItem(2, false);
		Ui.run(200);
		((EditText) landing.findViewById(R.id.txtUsername)).setText("123456789");
		((EditText) landing.findViewById(R.id.txtPassword)).setText("better1");
		landing.findViewById(R.id.btnLogin).performClick();
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The login confirmation is answered, then peek waits for the started activity without
		// taking it off the queue, so getNextStartedActivity still returns it.
		Ui.waitUntil("the member is logged in", () -> shadowOf(landing).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
		// A session member id of 1 shows that the new password logged member 1 in.
		assertEquals("1", new General().Session_GetMemID(landing));
	}

	@Test
	public void changedPinIsKept() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View screen = open(main, CHANGE_PIN);
		fill(screen, R.id.txtPIN_chg, "1234", R.id.txtNewPIN_chg, "5678", R.id.txtReNewPIN_Chg, "5678");
		screen.findViewById(R.id.btnChgPIN).performClick();
		Ui.waitUntil("the PIN is changed", () -> Ui.alerts().contains("Success: PIN Changed!"));
		// The server's stored record must hold the new PIN, not only the success alert.
		assertTrue(server.member("1").contains("\"pin\":\"5678\""));
	}

	@Test
	public void getPinShowsThePinOrTheServersError() throws Exception {
		MainActivity main = Ui.startAsMember("2");
		View screen = open(main, GET_PIN);
		screen.findViewById(R.id.btnGetPIN).performClick();
		Ui.run(100);
		// An empty password field is refused before any request, so the alert is there after a
		// short run.
		assertEquals("Error: Please fill in all field!", last());

		fill(screen, R.id.txtPwd_getpin, "wrong");
		screen.findViewById(R.id.btnGetPIN).performClick();
		// The server's error text comes back as an "Information:" alert, not an "Error:" one.
		Ui.waitUntil("the server's error", () -> last().equals("Information: ERR: Incorrect password"));

		fill(screen, R.id.txtPwd_getpin, "secret2");
		screen.findViewById(R.id.btnGetPIN).performClick();
		Ui.waitUntil("the PIN", () -> last().equals("Information: Your PIN is: 4321"));
	}

	@Test
	public void changesRefuseEmptyMismatchedAndWrongOldValues() throws Exception {
		MainActivity main = Ui.startAsMember("2");
		View pwd = open(main, CHANGE_PASSWORD);
		// Empty new password fields are refused before any request.
		fill(pwd, R.id.txtPwd_chg, "secret2", R.id.txtNewPwd_chg, "", R.id.txtReNewPwd_Chg, "");
		pwd.findViewById(R.id.btnChgPwd).performClick();
		Ui.run(100);
		assertEquals("Error: Please fill in all field!", last());
		// shown is the index the next alert gets; the size check proves the mismatch raised
		// exactly one alert and no saving alert, so no request was sent.
		int shown = Ui.alerts().size();
		fill(pwd, R.id.txtNewPwd_chg, "better2", R.id.txtReNewPwd_Chg, "better3");
		pwd.findViewById(R.id.btnChgPwd).performClick();
		Ui.run(100);
		assertEquals("Error: Please make sure the new password is the same in retype new password!", Ui.alerts().get(shown));
		assertEquals(shown + 1, Ui.alerts().size());
		assertFalse(Ui.alerts().contains("Saving: Saving your account..."));
		// Matching new values with a wrong current password pass the local checks and reach the
		// server, which refuses them.
		fill(pwd, R.id.txtPwd_chg, "secret9", R.id.txtReNewPwd_Chg, "better2");
		pwd.findViewById(R.id.btnChgPwd).performClick();
		Ui.waitUntil("the server refuses the old password", () -> last().equals("Error: Your current password is incorrect"));

		View pin = open(main, CHANGE_PIN);
		fill(pin, R.id.txtPIN_chg, "4321", R.id.txtNewPIN_chg, "1111", R.id.txtReNewPIN_Chg, "2222");
		pin.findViewById(R.id.btnChgPIN).performClick();
		Ui.run(100);
		assertTrue(Ui.alerts().contains("Error: Please make sure the new PIN is the same in retype new PIN!"));
		fill(pin, R.id.txtPIN_chg, "9999", R.id.txtReNewPIN_Chg, "1111");
		pin.findViewById(R.id.btnChgPIN).performClick();
		Ui.waitUntil("the server refuses the old PIN", () -> last().equals("Error: Your current PIN is incorrect"));
		// None of the attempts succeeded, and member 2's stored password and PIN are unchanged.
		assertFalse(Ui.alerts().toString().contains("Success"));
		assertTrue(server.member("2").contains("\"password\":\"secret2\""));
		assertTrue(server.member("2").contains("\"pin\":\"4321\""));
	}

	/** Opens the drawer's Settings row, then a row of the Settings screen, and returns the screen shown. */
	private static View open(MainActivity main, int row) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		ListAdapter rows = drawer.getAdapter();
		// Index 6 of the drawer adapter is the Settings row.
		drawer.performItemClick(rows.getView(6, null, drawer), 6, rows.getItemId(6));
		Ui.run(100);
		SettingsTest.tap((ListView) main.getSupportFragmentManager().findFragmentById(R.id.content).getView(), row);
		return main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
	}

	private static void fill(View screen, Object... idsAndTexts) {
		// Arguments come in (id, text) pairs; the i + 1 bound ignores an unpaired last argument,
		// and an id that is not an Integer or a text that is not a String throws
		// ClassCastException.
		for (int i = 0; i + 1 < idsAndTexts.length; i += 2) {
			((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	private static String last() {
		// Returns an empty string rather than failing when there is no alert yet, so waits can
		// poll it before the first alert appears.
		return Ui.alerts().isEmpty() ? "" : Ui.alerts().get(Ui.alerts().size() - 1);
	}
}
