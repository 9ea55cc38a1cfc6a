/*
 * Drives the cards on MainActivity's home list, covering a voucher card, a merchant card with its
 * popup menu, and a happening card's rating, save, navigate, share and image actions. The device
 * location is set before each test. card scrolls the list until a card is on screen and returns
 * its child view, alert reads and then closes the latest alert, and shared unpacks the chooser the
 * activity started last. A guest reaches member actions through the Member Login alert and
 * Ui.loginForResult, after which the interrupted action carries on.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solnovan.mygp_android.fragments.MerchantInfoFragment;
import com.solnovan.mygp_android.fragments.PhotoGalleryFullFragment;
import com.solnovan.mygp_android.fragments.VoucherDetailFragment;


/** The home list's cards: a voucher opens its detail, a merchant card and its popup, a happening card's actions. */
public class HomeCardsTest extends BackendTest {
	@Before
	public void standInBangsar() {
		// The same coordinates reappear later in the geo intent that a branch's Navigate item
		// starts.
		Ui.standAt(3.1296, 101.6710);
	}

	/** The on-screen view of the home list's card at this index, scrolled into sight. */
	private static View card(Fragment home, int index) {
		ListView list = Ui.homeList(home);
		// Two list positions come before the first card, so card 1 sits at position 3, the
		// position the voucher test passes to performItemClick.
		int at = index + 2;
		// Scrolls a third of the list height toward the card, with Ui.run(50) after each step, for
		// at most 30 steps; getChildAt then maps the list position to a child index, so position 4
		// with position 2 first visible is child 2.
		for (int i = 0; i < 30 && (at < list.getFirstVisiblePosition() || at > list.getLastVisiblePosition()); i++) {
			list.scrollListBy(at < list.getFirstVisiblePosition() ? -list.getHeight() / 3 : list.getHeight() / 3);
			Ui.run(50);
		}
		return list.getChildAt(at - list.getFirstVisiblePosition());
	}

	/** The message of the alert shown last, which is then closed with its button. */
	private static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(alert).getMessage());
		// Closing the alert keeps the next getLatestAlertDialog call from returning this same
		// dialog.
		Ui.click(alert, DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	/** The text that the chooser the activity started last shares, after checking its title. */
	private static String shared(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share To:", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the actual send intent in EXTRA_INTENT, and that intent's EXTRA_TEXT
		// is the shared message.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aVoucherCardOpensTheDetailOfThatVoucher() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		// Ui.names joins the row names with commas, and the second name belongs to the voucher
		// shown on card 1.
		assertEquals("Free Latte", Ui.names(Ui.homeRows(home, 5)).split(",")[1]);
		Ui.homeList(home).performItemClick(card(home, 1), 3, 3);
		Ui.run(100);
		assertTrue(Ui.current(main) instanceof VoucherDetailFragment);
		TextView name = (TextView) Ui.current(main).getView().findViewById(R.id.lblVoucherName_Details);
		assertEquals("Free Latte", name.getText().toString());
	}

	@Test
	public void aMerchantCardOpensTheMerchantAndItsPopupFollowsAfterLoginSharesAndShowsAll() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		Ui.homeMenu(home, "Nearby Merchants");
		// Card 2 is the third merchant in this order, and the share and show-all checks below
		// expect that merchant.
		assertEquals("Kopi Corner,Dim Sum Palace,Gadget Hub,Roti Bakehouse,Serene Spa", Ui.names(Ui.homeRows(home, 5)));
		card(home, 2).performClick();
		Ui.run(100);
		assertTrue(Ui.current(main) instanceof MerchantInfoFragment);
		main.onBackPressed();
		Ui.run(100);

		card(home, 2).findViewById(R.id.imgMore).performClick();
		// The popup's first item reflects the follow state: Follow before following, Followed
		// after the login and the confirmed follow.
		assertEquals("Follow|Share Merchant|Show All Content", Ui.items(Ui.popup()));
		Ui.tap(Ui.popup(), "Follow");
		Ui.ok("Member Login");
		// Following needs a member, so after the Member Login alert the test logs in, and the
		// follow continues with its confirmation alert.
		Ui.loginForResult(main, "198765432", "secret2");
		assertEquals("Are you sure to Follow this merchant?", Ui.ok("Confirm Follow?"));
		assertEquals("Follow Successful!", Ui.ok("Success"));

		card(home, 2).findViewById(R.id.imgMore).performClick();
		assertEquals("Followed|Share Merchant|Show All Content", Ui.items(Ui.popup()));
		Ui.tap(Ui.popup(), "Followed");
		assertEquals("You already Followed this merchant!", alert());

		card(home, 2).findViewById(R.id.imgMore).performClick();
		Ui.tap(Ui.popup(), "Share Merchant");
		// (?s) lets .* run across the blank line to the end of the text, and [^/]+ accepts any
		// host.
		assertTrue(shared(main).matches("(?s)I recommend this to you,Gadget Hub - http://[^/]+/mr/MRTerms\\.aspx\\?m=gadgethub\n\n.*"));
		card(home, 2).findViewById(R.id.imgMore).performClick();
		Ui.tap(Ui.popup(), "Show All Content");
		// Show All Content narrows the list to a single row for this merchant.
		assertEquals("Gadget Hub", Ui.names(Ui.homeRows(home, 1)));
	}

	@Test
	public void aGuestRatesAHappeningAfterLoginAndTheRatingDialogChecksItsInput() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		Ui.homeMenu(home, "Happenings");
		String latte = Ui.homeRows(home, 3).get(1);
		// Each row string carries the rating count as |( n )|, and before this test rates, the
		// card shows one rating.
		assertTrue(latte, latte.startsWith("Latte Art Weekend") && latte.contains("|( 1 )|"));
		card(home, 1).findViewById(R.id.btnRateHappen).performClick();
		Ui.ok("Member Login");
		Ui.loginForResult(main, "123456789", "secret");
		Ui.waitUntil("the rating dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ratingbar_big) != null);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Aina Rahman", ((TextView) rate.findViewById(R.id.lblRatingName)).getText().toString());
		RatingBar stars = (RatingBar) rate.findViewById(R.id.ratingbar_big);
		// A new rating starts at zero stars, and submitting in that state is refused.
		assertEquals(0f, stars.getRating(), 0f);
		Ui.click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please give a rating to continue!", alert());
		stars.setRating(4);
		assertEquals("Very good", ((TextView) rate.findViewById(R.id.lblRateLabel)).getText().toString());
		EditText comment = (EditText) rate.findViewById(R.id.txtComment);
		// new char[501] is all '\0', which replace turns into 501 letters a, one over the comment
		// limit.
		comment.setText(new String(new char[501]).replace('\0', 'a'));
		Ui.click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your comment cannot exceed 500 characters!", alert());
		comment.setText("Lovely class");
		Ui.click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Thank you very much for your rating and comments!", Ui.ok("Success"));
		assertFalse(rate.isShowing());
		// After the rating is accepted, the card's count rises to 2 and its star bar shows 4.5.
		Ui.waitUntil("the card's new count", () -> Ui.homeRows(home, 3).get(1).contains("|( 2 )|"));
		assertEquals(4.5f, ((RatingBar) card(home, 1).findViewById(R.id.ratingbar)).getRating(), 0f);
		card(home, 1).findViewById(R.id.panelRating).performClick();
		// Opening the rating again must give a new dialog, not the closed one, prefilled with the
		// 4 stars, the comment and the last-rating date; sending it unchanged is refused.
		Ui.waitUntil("the rating dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != rate && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ratingbar_big) != null);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4f, ((RatingBar) again.findViewById(R.id.ratingbar_big)).getRating(), 0f);
		assertEquals("Lovely class", ((EditText) again.findViewById(R.id.txtComment)).getText().toString());
		assertTrue(((TextView) again.findViewById(R.id.lblUpdateDate)).getText().toString().startsWith("Last rating on: "));
		Ui.click(again, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your rating or comment must be changed only able to continue!", alert());
	}

	@Test
	public void aHappeningCardSavesItsPhotoGuidesToABranchSharesAndOpensItsImage() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		Ui.homeMenu(home, "Happenings");
		Ui.homeRows(home, 3);
		card(home, 1).findViewById(R.id.btnKeepHappen).performClick();
		Ui.ok("Save Image");
		File storage = Environment.getExternalStorageDirectory();
		// The photo is saved into the first folder under external storage, must be named Image-
		// followed by digits and .jpg, and must not be empty; the toast gives its full path.
		Ui.waitUntil("the saved photo", () -> storage.listFiles()[0].listFiles().length == 1);
		File photo = storage.listFiles()[0].listFiles()[0];
		assertTrue(photo.getName(), photo.getName().matches("Image-\\d+\\.jpg") && photo.length() > 0);
		assertEquals("Image Saved to " + photo.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		card(home, 1).findViewById(R.id.btnNaviHappen).performClick();
		Ui.run(100);
		ListView branches = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_normal);
		// The branch dialog fills its list after loading, so the wait requires it shown with both
		// rows; the expected string gives each branch's name, address and phone.
		Ui.waitUntil("the branches", () -> branches.isShown() && branches.getChildCount() == 2);
		assertEquals("Bangsar|12 Jalan Telawi 3, Bangsar Baru, 59100 Kuala Lumpur|+60322820002|KLCC|Lot 2.10, Suria KLCC, 50088 Kuala Lumpur|+60321610001", Ui.items(branches));
		branches.performItemClick(branches.getChildAt(0), 0, 0);
		assertEquals("Navigate|Call +60322820002", Ui.items(Ui.popup()));
		Ui.tap(Ui.popup(), "Navigate");
		// Navigate starts a geo intent with the coordinates that Ui.standAt set.
		assertEquals("geo:3.1296,101.6710", shadowOf(main).getNextStartedActivity().getDataString());
		ShadowDialog.getLatestDialog().dismiss();

		card(home, 1).findViewById(R.id.btnShare).performClick();
		String text = shared(main);
		// The happening's share text names the happening and its merchant, links to the promotion
		// page on any host, and is followed by a download line.
		assertTrue(text.matches("(?s)Hey, check out: Latte Art Weekend - http://[^/]+/mr/mpromo\\.aspx\\?m=kopicorner&i=1 by Kopi Corner\n\nDownload .*"));

		card(home, 1).findViewById(R.id.imgPromo).performClick();
		Ui.run(100);
		Fragment viewer = Ui.current(main);
		assertTrue(viewer instanceof PhotoGalleryFullFragment);
		String texts = Ui.allText(viewer.getView());
		assertTrue(texts, texts.contains("Learn latte art with our baristas every Saturday. Details") && texts.contains("128 views"));
		viewer.getView().findViewById(R.id.btnShare).performClick();
		// The full image viewer asks for sharing in a Share dialog; its neutral button must share
		// the same text as the card's share button.
		Ui.click(Ui.shown("Share"), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(text, shared(main));
	}
}
