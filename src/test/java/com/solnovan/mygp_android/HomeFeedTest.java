package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import backend.StandInServer;

/** The home screen's start-up chain and Retry, its paging and refresh, and the update and rating prompts. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
	private static StandInServer server;

	@BeforeClass
	public static void startBackend() {
		server = Ui.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		server.stop();
	}

	@Before
	public void grant() {
		Ui.grantLocation();
	}

	@Test
	public void startUpFillsTheHeaderTheListTheAdsAndTheFloatingMenu() {
		Fragment home = Ui.home(Ui.startAsGuest());
		List<String> rows = Ui.homeRows(home, 5);
		assertTrue(rows.get(0), rows.get(0).startsWith("Dim Sum Set for Two|Dim Sum Palace|80 credits"));
		assertEquals("eVouchers|All Category|All Locations", Ui.allText(home.getView().findViewById(R.id.gvHeader)));
		assertTrue(Ui.allText(home.getView().findViewById(R.id.satMenu)).contains("Kopi Corner|Deals near you!"));
		ViewPager ads = (ViewPager) home.getView().findViewById(R.id.pager_top);
		assertEquals(3, ads.getAdapter().getCount());
		Ui.waitUntil("the ads slide on", () -> ads.getCurrentItem() == 1);

		View refresh = home.getView().findViewById(R.id.pnlRefresh);
		assertEquals(View.INVISIBLE, refresh.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(View.VISIBLE, refresh.getVisibility());
		refresh.performClick();
		assertEquals(View.VISIBLE, home.getView().findViewById(R.id.prgLoad).getVisibility());
		assertEquals(rows, Ui.homeRows(home, 5));
		assertEquals(View.INVISIBLE, refresh.getVisibility());
	}

	@Test
	public void aFailingStepShowsFailAndRetryRunsTheChainAgain() {
		String service = System.getProperty("mygp.service");
		System.setProperty("mygp.service", service + "page/");
		try {
			MainActivity main = Ui.startAsGuest();
			Ui.waitUntil("the Fail alert", () -> Ui.shown("Fail") != null);
			AlertDialog fail = Ui.shown("Fail");
			assertEquals("Retry", fail.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Please check your internet status and try again!", shadowOf(fail).getMessage());
			System.setProperty("mygp.service", service);
			Ui.click(fail, DialogInterface.BUTTON_POSITIVE);
			assertEquals(5, Ui.homeRows(Ui.home(main), 5).size());
		} finally {
			System.setProperty("mygp.service", service);
		}
	}

	@Test
	public void scrollingToTheEndAddsPagesUntilAnEmptyOneAndPullingReloadsPageOne() {
		System.setProperty("standin.pageSize", "3");
		try {
			Fragment home = Ui.home(Ui.startAsGuest());
			List<String> first = Ui.homeRows(home, 3);
			scrollToEnd(home);
			List<String> all = Ui.homeRows(home, 5);
			assertEquals(first, all.subList(0, 3));
			assertTrue(all.get(4), all.get(4).startsWith("RM10 off Bread Box"));
			scrollToEnd(home);
			Ui.waitUntil("No More Result", () -> Ui.shown("No More Result") != null);
			assertEquals("No more data found, please use the search function to load other category/location.", shadowOf(Ui.shown("No More Result")).getMessage());
			Ui.click(Ui.shown("No More Result"), DialogInterface.BUTTON_POSITIVE);
			scrollToEnd(home);
			Ui.run(500);
			assertNull(Ui.shown("No More Result"));
			assertEquals(all, Ui.homeRows(home, 5));

			pullDown(home);
			assertEquals(first, Ui.homeRows(home, 3));
		} finally {
			System.clearProperty("standin.pageSize");
		}
	}

	private static void scrollToEnd(Fragment home) {
		ListView list = Ui.homeList(home);
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
			Ui.run(50);
		}
	}

	/** Scrolls the list back to its top and drags it down by a finger, as far as a pull to refresh goes. */
	private static void pullDown(Fragment home) {
		ListView list = Ui.homeList(home);
		for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
			list.scrollListBy(-list.getHeight() / 2);
			Ui.run(50);
		}
		View frame = home.getView().findViewById(R.id.listvoucher);
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 610; y += 20) frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	@Test
	public void anOlderInstallIsOfferedTheUpdateAndADueRatingPromptOpensTheStore() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
		Ui.home(Ui.startAsGuest());
		asked(3);
		MainActivity main = Ui.startAsGuest();
		AlertDialog rate = Ui.shown("Rate Loyalbox on Play Store");
		assertEquals("Yes|Not now|No thanks", Ui.allText(rate.getListView()));
		shadowOf(rate).clickOnItem(0);
		assertEquals("market://details?id=com.solnovan.mygp_android", shadowOf(main).getNextStartedActivity().getDataString());

		Ui.waitUntil("the update prompt", () -> Ui.shown("Update available!") != null);
		AlertDialog update = Ui.shown("Update available!");
		assertEquals("A new version of Loyalbox Online Loyalty is available. Please update to version 1.0 now.", shadowOf(update).getMessage());
		Ui.click(update, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.solnovan.mygp_android", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void theRatingPromptWaitsTwoDaysComesBackAfterNotNowButNotAfterNoThanks() {
		Ui.home(Ui.startAsGuest());
		Ui.startAsGuest();
		assertNull(Ui.shown("Rate Loyalbox on Play Store"));
		asked(3);
		Ui.startAsGuest();
		shadowOf(Ui.shown("Rate Loyalbox on Play Store")).clickOnItem(1);
		Ui.startAsGuest();
		assertNull(Ui.shown("Rate Loyalbox on Play Store"));
		asked(3);
		Ui.startAsGuest();
		shadowOf(Ui.shown("Rate Loyalbox on Play Store")).clickOnItem(2);
		asked(3);
		MainActivity main = Ui.startAsGuest();
		assertNull(Ui.shown("Rate Loyalbox on Play Store"));
		Ui.homeRows(main.getSupportFragmentManager().findFragmentById(R.id.content), 5);
		assertNull("the installed version is the server's", Ui.shown("Update available!"));
	}

	/** The app first checked, or last showed, the rating prompt this many days ago. */
	private static void asked(int daysAgo) {
		RuntimeEnvironment.getApplication().getSharedPreferences("myGP", 0).edit().putLong("RatingDate", System.currentTimeMillis() - daysAgo * 86400000L).commit();
	}
}
