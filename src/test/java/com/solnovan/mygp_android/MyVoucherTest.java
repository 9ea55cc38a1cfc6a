/*
 * Tests My Voucher from the drawer, under Robolectric's LEGACY graphics mode. tapMyVouchers taps
 * drawer row 3, and vouchers waits until MyVoucherFragment's pull-to-refresh list has a
 * HeaderViewListAdapter, then returns the wrapped adapter so that indices count vouchers only. A
 * guest is asked to log in first; a member's rows are checked by the resource each sticker bitmap
 * was created from. A voucher's detail shows its code as a QR code that is decoded back with ZXing
 * and must equal the code label.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solnovan.mygp_android.fragments.MerchantInfoFragment;
import com.solnovan.mygp_android.fragments.MyVoucherDetailFragment;
import com.solnovan.mygp_android.fragments.MyVoucherFragment;

/** My Voucher: the member's vouchers with their stickers, and a voucher's code shown as a QR code. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MyVoucherTest extends BackendTest {
	@Test
	public void guestLogsInAndLandsOnMyVouchersWithTheirStickers() throws Exception {
		// A guest tapping My Voucher gets a "Member Login" dialog; its positive button leads to
		// login, which Ui.loginForResult completes, and the app then lands on My Voucher itself.
		MainActivity main = Ui.startAsGuest();
		tapMyVouchers(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Member Login", shadowOf(ask).getTitle().toString());
		Ui.click(ask, DialogInterface.BUTTON_POSITIVE);
		Ui.loginForResult(main, "123456789", "secret");

		// Rows are built from the wrapped adapter with no recycled view or parent, so index i is
		// the i-th voucher.
		ListAdapter vouchers = vouchers(main);
		List<View> rows = new ArrayList<View>();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < vouchers.getCount(); i++) {
			rows.add(vouchers.getView(i, null, null));
			names.add(((TextView) rows.get(i).findViewById(R.id.lblVoucherName_My)).getText().toString());
		}
		assertEquals("[Free Latte, RM10 off Bread Box, Breakfast Set]", names.toString());
		// The expected stickers follow the row order: bought, used, expired.
		int[] stickers = { R.drawable.sticker_bought, R.drawable.sticker_used, R.drawable.sticker_expired };
		for (int i = 0; i < 3; i++) {
			ImageView sticker = (ImageView) rows.get(i).findViewById(R.id.imgSticker);
			// Each sticker image is set after the row is built, so each row waits for a bitmap
			// before its resource id is compared.
			Ui.waitUntil("the sticker", () -> sticker.getDrawable() instanceof BitmapDrawable);
			// The voucher's name is the failure message, so a mismatch says which row carried the
			// wrong sticker.
			assertEquals(names.get(i), stickers[i], shadowOf(((BitmapDrawable) sticker.getDrawable()).getBitmap()).getCreatedFromResId());
		}
	}

	@Test
	public void aMemberWithoutVouchersIsToldSo() throws Exception {
		MainActivity main = Ui.startAsMember("2");
		tapMyVouchers(main);
		Ui.waitUntil("the empty message", () -> Ui.current(main) instanceof MyVoucherFragment
				&& "You do not have any voucher! Please grab some at the home page!".equals(text(screen(main), R.id.lblMsg)));
	}

	@Test
	public void myVoucherDetailShowsTheCodeAsAQrCodeAndTheMerchantLogo() throws Exception {
		// With voucher 1's image blanked, the detail must still show the QR code and the merchant
		// logo.
		server.set("vouchers", "1", "image", "");   // a voucher without an image
		MainActivity main = Ui.startAsMember("1");
		tapMyVouchers(main);
		vouchers(main);
		ListView list = ((PullToRefreshListView) screen(main).findViewById(R.id.listnews)).getRefreshableView();
		// The raw list's adapter still includes the pull-to-refresh header at position 0, so
		// position 1 is the first voucher, the one named in the next assertion.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Ui.waitUntil("my voucher's detail", () -> Ui.current(main) instanceof MyVoucherDetailFragment);
		View detail = screen(main);
		assertEquals("Free Latte", text(detail, R.id.lblVoucherName_Details_my));
		assertEquals("V1-40286135", text(detail, R.id.lblVoucherCode));
		assertEquals("Kopi Corner", text(detail, R.id.lblMerchantName_Voucher_my));
		ImageView qr = (ImageView) detail.findViewById(R.id.imgQR_my);
		Ui.waitUntil("the QR code and the merchant logo", () -> qr.getDrawable() != null
				&& ((ImageView) detail.findViewById(R.id.imageMerchant_Voucher_my)).getDrawable() != null);
		// The QR code must decode to exactly the code shown in lblVoucherCode.
		Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		assertEquals("V1-40286135", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

		// The detail's merchant button must open that voucher's merchant screen.
		detail.findViewById(R.id.btnViewMerchant_voucher_my).performClick();
		Ui.waitUntil("the merchant screen", () -> Ui.current(main) instanceof MerchantInfoFragment
				&& "Kopi Corner".equals(text(screen(main), R.id.lblMerchantName)));
	}

	/** The drawer's My Voucher row (row 0 is the profile header). */
	private static void tapMyVouchers(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Index 3 of the drawer adapter is the My Voucher row.
		drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, drawer.getAdapter().getItemId(3));
		Ui.run(100);
	}

	/** Waits for My Voucher's list and returns its voucher rows (without the pull-to-refresh header and the footer). */
	private static ListAdapter vouchers(MainActivity main) {
		// The wait ends only once the adapter is a HeaderViewListAdapter, so the cast below cannot
		// fail.
		Ui.waitUntil("my vouchers", () -> Ui.current(main) instanceof MyVoucherFragment
				&& ((PullToRefreshListView) screen(main).findViewById(R.id.listnews)).getRefreshableView().getAdapter() instanceof HeaderViewListAdapter);
		ListView list = ((PullToRefreshListView) screen(main).findViewById(R.id.listnews)).getRefreshableView();
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View screen(MainActivity main) {
		return Ui.current(main).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
