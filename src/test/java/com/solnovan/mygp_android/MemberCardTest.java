/*
 * Drives the member card through the running activity against the backend fixture. Each test
 * starts a member session, opens the card from the first drawer row with openCard, and reads the
 * drawn QR back by decoding its bitmap with ZXing in qrText. The mygp.service system property
 * chooses the backend, and one test repoints it, so rememberService captures the value once per
 * class and restoreService writes it back before every test. Location comes from Robolectric's
 * shadow location manager and Ui.standAt; the refresh button must show the position set after the
 * app started.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import androidx.test.platform.app.InstrumentationRegistry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solnovan.mygp_android.fragments.HowToFragment;
import com.solnovan.mygp_android.fragments.PointListFragment;


/** The member card: the drawer's card button, the QR from the server (or the stored code offline), points, location, How-To. */
public class MemberCardTest extends BackendTest {
	/**
	 * The value of mygp.service before any test in this class ran; each test starts from it again.
	 */
	private static String service;

	@BeforeClass
	public static void rememberService() {
		service = System.getProperty("mygp.service");
	}

	@Before
	public void restoreService() {
		// Runs before each test, so a test that repointed the service cannot leave that address in
		// place for the tests after it.
		System.setProperty("mygp.service", service);
	}

	@Test
	public void cardShowsTheServersQrPointsAndLocationThenHowTo() throws Exception {
		server.set("merchants", "3", "logo", "");   // a merchant without a logo
		MainActivity main = Ui.startAsMember("1");
		View card = openCard(main);
		// The server's QR starts with the member code followed by a dash and more server text, so
		// only the prefix is fixed; the offline test below expects the bare stored code instead.
		Ui.waitUntil("the QR is drawn", () -> qrText(card).startsWith("MB000001-"));
		ListView points = (ListView) card.findViewById(R.id.listview_points);
		Ui.waitUntil("the points are listed", () -> points.getAdapter().getCount() == 3);
		StringBuilder rows = new StringBuilder();
		// Ui.allText joins a row's texts with '|', and rows are separated by '/', so the check
		// fixes the whole first row and the start of the second, e.g. "500 credits|Member
		// credits/120 ...".
		for (int i = 0; i < 3; i++) rows.append(Ui.allText(points.getAdapter().getView(i, null, points))).append('/');
		assertTrue(rows.toString(), rows.toString().startsWith("500 credits|Member credits/120 "));

		// The position is set before the refresh, so lblGPS must show exactly these coordinates as
		// "latitude,longitude".
		Ui.standAt(3.25, 101.5);
		Ui.run(100);
		card.findViewById(R.id.btnRefreshLocation).performClick();
		assertEquals("3.25,101.5", ((TextView) card.findViewById(R.id.lblGPS)).getText().toString());

		// How-To replaces the card in R.id.content; its WebView is filled with loadDataWithBaseURL
		// rather than a URL, so the wait checks the data of that last call.
		card.findViewById(R.id.btnHowTo).performClick();
		Ui.run(100);
		Fragment howTo = main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(howTo instanceof HowToFragment);
		WebView web = (WebView) howTo.getView().findViewById(R.id.webView_howto);
		Ui.waitUntil("the how-to text is shown", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.length() > 0);
	}

	@Test
	public void offlineCardShowsTheStoredMemberCode() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		// The property is changed after startup but before openCard, so login used the working
		// backend while the card's own request goes to port 1 on the loopback address; the card
		// must then draw the stored member code without the server's suffix.
		System.setProperty("mygp.service", "http://127.0.0.1:1/");
		View card = openCard(main);
		Ui.waitUntil("the stored code is drawn", () -> qrText(card).equals("MB000001"));
	}

	@Test
	public void locationTurnedOnWhileTheAppRunsIsSeenByRefreshLocation() throws Exception {
		// Location is turned off on the shadowed system service before the activity starts, so
		// startup must raise the GPS settings prompt that Ui.ok answers.
		ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		device.setLocationEnabled(false);
		MainActivity main = Ui.startAsMember("1");
		assertEquals("Location is not enabled. Do you want to go to the settings?", Ui.ok("GPS settings"));

		// Location is enabled between pause and resume, as when the user comes back from the
		// settings; the card's refresh must then read the new position rather than the state seen
		// at startup.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		device.setLocationEnabled(true);
		Ui.standAt(5.4164, 100.3327);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

		View card = openCard(main);
		// The alert count is taken before the refresh, so the last assertion shows that refreshing
		// raised no new alert, such as another location prompt.
		int alerts = Ui.alerts().size();
		card.findViewById(R.id.btnRefreshLocation).performClick();
		Ui.run(100);
		assertEquals("5.4164,100.3327", ((TextView) card.findViewById(R.id.lblGPS)).getText().toString());
		assertEquals(alerts, Ui.alerts().size());
	}

	/**
	 * Clicks the QR button inside the view the drawer adapter builds for row 0, lets the UI run,
	 * and expects a PointListFragment in R.id.content; its root view is returned for the tests'
	 * lookups.
	 */
	private static View openCard(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.btnQR).performClick();
		Ui.run(100);
		Fragment card = main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(card instanceof PointListFragment);
		return card.getView();
	}

	/** The text of the QR code shown on the card. */
	private static String qrText(View card) throws Exception {
		// The pixels are read into an ARGB array with a row stride equal to the width, which
		// RGBLuminanceSource needs; HybridBinarizer thresholds them and QRCodeReader returns the
		// encoded text.
		Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imgQR)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}
