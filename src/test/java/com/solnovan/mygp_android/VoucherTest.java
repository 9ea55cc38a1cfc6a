/*
 * Exercises the voucher detail screen inside MainActivity against the shared backend server: each
 * test starts a member or a guest through Ui, adds a VoucherDetailFragment given only a voucher
 * id, and polls the main looper until the server's answer fills it. The expected names, counts and
 * credits come from the server's records for member 2 and the 123456789 login. openVoucher, grab,
 * screen, text and alertMessage share the lookups, and alertMessage reads only the newest dialog.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovan.mygp_android.fragments.MerchantInfoFragment;
import com.solnovan.mygp_android.fragments.VoucherDetailFragment;


/** The voucher detail screen (opened by id, as an ad or a shared link does) and grabbing a voucher with credits. */
public class VoucherTest extends BackendTest {
	@Test
	public void voucherDetailShowsTheVoucherSharesItAndOpensItsMerchant() throws Exception {
		MainActivity main = Ui.startAsMember("2");
		// Built the same way as in openVoucher, but checked before any answer arrives;
		// executePendingTransactions creates its view at once.
		VoucherDetailFragment early = (VoucherDetailFragment) Fragment.instantiate(main, VoucherDetailFragment.class.getName());
		early.storeData(null);   // as at a fresh start: no voucher stored yet
		early.storePromo("3");
		main.addFragment(early);
		main.getSupportFragmentManager().executePendingTransactions();
		early.getView().findViewById(R.id.btnShare).performClick();   // before the voucher arrives: nothing to share
		// getNextStartedActivity also removes the intent it returns, so the later share check sees
		// only the chooser from the filled screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		// openVoucher adds a second detail fragment and waits until it has replaced early as the
		// current one and shows a name.
		View detail = openVoucher(main, "3");
		assertEquals("30% off 60-minute Massage", text(detail, R.id.lblVoucherName_Details));
		assertEquals("16", text(detail, R.id.lblLeft_voucher));
		assertEquals("150", text(detail, R.id.lblRequiredCredit_Voucher));
		assertEquals("4", text(detail, R.id.lblBought_voucher));
		assertEquals("Serene Spa", text(detail, R.id.lblMerchantName_Voucher));
		// The expiry is today plus 90 days, so the assert holds on any run day; Locale.US fixes
		// the English month abbreviation.
		assertEquals(LocalDate.now().plusDays(90).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)), text(detail, R.id.lblExp_Voucher));
		assertEquals("40", text(detail, R.id.lblMemCredit_Voucher));
		// Robolectric renders no HTML, so the offer text is read from the shadow's last
		// loadDataWithBaseURL call; contains leaves the surrounding markup free.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.wv_offer)).getLastLoadDataWithBaseURL().data.contains("30% off a 60-minute traditional massage."));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.wv_Condition)).getLastLoadDataWithBaseURL().data.contains("Booking required. Weekdays only."));
		// The images load asynchronously, so both drawables are polled rather than checked once.
		Ui.waitUntil("the voucher image and merchant logo", () -> ((ImageView) detail.findViewById(R.id.imgVoucher_Details)).getDrawable() != null
				&& ((ImageView) detail.findViewById(R.id.imageMerchant_Voucher)).getDrawable() != null);

		detail.findViewById(R.id.btnShare).performClick();
		// Share starts a chooser; the shared text sits in the intent under its EXTRA_INTENT, not
		// on the chooser itself.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals("Hey,check out this voucher - \"30% off 60-minute Massage\" from Serene Spa  - http://m.voucher-share.example/mr/mvd.aspx?m=serenespa&v=3",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		detail.findViewById(R.id.btnViewMerchant_voucher).performClick();
		// The new fragment appears before its data, so the wait needs both the merchant fragment
		// type and its loaded name.
		Ui.waitUntil("the merchant screen", () -> Ui.current(main) instanceof MerchantInfoFragment
				&& "Serene Spa".equals(text(screen(main), R.id.lblMerchantName)));
	}

	@Test
	public void guestGrabsAfterLoggingInAndTheCreditDrops() throws Exception {
		// This changes the record for voucher 1 before the app starts, so this test covers a
		// voucher with an empty image.
		server.set("vouchers", "1", "image", "");   // a voucher without an image
		MainActivity main = Ui.startAsGuest();
		View detail = openVoucher(main, "1");
		// A guest has no member, so the credit label shows 0.
		assertEquals("0", text(detail, R.id.lblMemCredit_Voucher));
		detail.findViewById(R.id.btnPurchase_voucher).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This feature is for member only, you need to Login / Sign Up to continue!", shadowOf(ask).getMessage().toString());
		// The positive button asks for a login; loginForResult completes it on LandingActivity and
		// passes the result back to main.
		Ui.click(ask, DialogInterface.BUTTON_POSITIVE);
		Ui.loginForResult(main, "123456789", "secret");

		// After the login result arrives, the screen asks to confirm the grab, so the latest
		// dialog is now that question.
		AlertDialog grab = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure to grab this voucher?", shadowOf(grab).getMessage().toString());
		Ui.click(grab, DialogInterface.BUTTON_POSITIVE);
		Ui.waitUntil("the grab succeeds", () -> "Grab Voucher Successful! You able to view your voucher at My Voucher".equals(alertMessage()));
		// The credit label changes only after the server answers, so 470 is polled for rather than
		// asserted.
		Ui.waitUntil("my credit drops by the price", () -> "470".equals(text(detail, R.id.lblMemCredit_Voucher)));
	}

	@Test
	public void grabRefusalsShowTheServersText() throws Exception {
		MainActivity main = Ui.startAsMember("2");
		// Member 2 holds 40 credits and voucher 3 costs 150, so the server refuses and its message
		// is shown under the title Fail.
		grab(main, "3");
		Ui.waitUntil("the refusal", () -> "Not enough credit: this voucher needs 150 credits and you have 40".equals(alertMessage()));
		assertEquals("Fail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A second detail is opened over the first; voucher 4 is refused as sold out.
		grab(main, "4");
		Ui.waitUntil("the sold-out refusal", () -> "Sorry, this voucher is fully grabbed".equals(alertMessage()));
	}

	/** Opens a voucher by its id, as a voucher ad or a shared voucher link does, and waits for it to fill. */
	private static View openVoucher(MainActivity main, String id) {
		// Keeping the current fragment lets the wait tell the new detail apart from one already
		// shown.
		Fragment before = Ui.current(main);
		VoucherDetailFragment detail = (VoucherDetailFragment) Fragment.instantiate(main, VoucherDetailFragment.class.getName());
		detail.storePromo(id);
		main.addFragment(detail);
		// The name label is empty until the voucher answer has filled the view.
		Ui.waitUntil("the voucher detail", () -> Ui.current(main) != before && Ui.current(main) instanceof VoucherDetailFragment
				&& text(screen(main), R.id.lblVoucherName_Details).length() > 0);
		return screen(main);
	}

	/** Opens the voucher and grabs it: Grab, then Yes. */
	private static void grab(MainActivity main, String id) {
		openVoucher(main, id).findViewById(R.id.btnPurchase_voucher).performClick();
		// Yes is the positive button of the confirmation that Grab opens.
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static View screen(MainActivity main) {
		// This returns whatever fragment is current, so callers must first wait for the right
		// fragment type.
		return Ui.current(main).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A latest alert that is no longer showing counts as none, so a wait cannot match a dialog
		// that is already closed.
		return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
	}
}
