/*
 * Exercises the Feedback row of MainActivity's drawer against the test server: a member's
 * suggestion, the bug-report window's text rules, a guest who must log in first, and the rating
 * item. openFeedback opens the Send Feedback menu and picks an item, and submit types into the
 * window and presses its positive button. Both call Ui.run(100) afterwards, so the tests read
 * their results from the latest alert.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


/** Feedback (drawer row): a suggestion or bug report from a member, the text rules, a guest's login, and the store rating. */
public class FeedbackTest extends BackendTest {
	@Test
	public void aMemberSendsASuggestionAndIsThankedAndRateOpensTheStore() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		AlertDialog window = openFeedback(main, 1);
		assertEquals("Suggestion", ((TextView) window.findViewById(R.id.lblSuggestTitle)).getText().toString());
		// Sending closes the window, and the server's reply brings a Success alert with the thanks
		// message.
		submit(window, "More merchants in Penang, please.");
		Ui.waitUntil("the thanks", () -> "Success".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
		assertEquals("Thank you very much for your support!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(window.isShowing());

		// Item 2 opens no window; instead it starts a view intent for the app's store listing.
		openFeedback(main, 2);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.solnovan.mygp_android", store.getDataString());
	}

	@Test
	public void theFeedbackWindowRefusesEmptyTextAndTextOver500Characters() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		AlertDialog window = openFeedback(main, 0);
		assertEquals("Report a bug", ((TextView) window.findViewById(R.id.lblSuggestTitle)).getText().toString());
		submit(window, "");
		assertEquals("Please fill up the form to continue!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 501 characters is one over the limit, so the refused window must stay open; the
		// 500-character text sent afterwards is accepted.
		char[] text = new char[501];
		Arrays.fill(text, 'a');
		submit(window, new String(text));
		assertEquals("Your comment cannot exceed 500 characters!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(window.isShowing());

		submit(window, new String(text, 0, 500));
		Ui.waitUntil("the thanks", () -> "Success".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
	}

	@Test
	public void aGuestLogsInAndTheSameFeedbackWindowOpens() {
		MainActivity main = Ui.startAsGuest();
		openFeedback(main, 1);
		assertEquals("Member Login", title(ShadowAlertDialog.getLatestAlertDialog()));
		// Ui.logIn completes the guest's login, after which the suggestion window chosen earlier
		// must be the latest alert.
		Ui.logIn(main, "123456789", "secret");
		AlertDialog window = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Suggestion", ((TextView) window.findViewById(R.id.lblSuggestTitle)).getText().toString());
	}

	/** Drawer row Feedback, then item 0 (Report a bug), 1 (Suggestions) or 2 (Rate on Play Store); returns the dialog shown then. */
	private static AlertDialog openFeedback(MainActivity main, int item) {
		Ui.drawer(main, 9);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send Feedback", title(menu));
		ListView items = menu.getListView();
		// performItemClick passes a row view to the listener, so one is built from the menu's
		// adapter.
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		Ui.run(100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void submit(AlertDialog window, String text) {
		((EditText) window.findViewById(R.id.txtSuggestion)).setText(text);
		window.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.run(100);
	}

	private static String title(AlertDialog dialog) {
		// String.valueOf turns a missing title into the text null, so the equality checks never
		// throw.
		return String.valueOf(shadowOf(dialog).getTitle());
	}
}
