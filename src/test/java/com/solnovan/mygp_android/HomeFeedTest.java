/*
 * Checks the home screen under Robolectric against a server on 127.0.0.1. The tests cover the
 * start-up content, the alert raised when a start-up step fails and its Retry, the section
 * chooser, reuse of a grid cell, paging, pull to refresh, and the update and rating prompts. Each
 * test starts the main activity as a guest, after the @Before hook has placed the device at fixed
 * coordinates. Tests that change system properties put them back in finally blocks, so a failed
 * assertion cannot leave a broken service address or page size for later tests. The rating tests
 * set when the prompt falls due by rewriting the stored "RatingDate" through asked.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solnovan.mygp_android.widget.SimpleGridAdapter;
import com.viewpagerindicator.CirclePageIndicator;


/** The home screen: its start-up chain and Retry, the section chooser, paging and refresh, the update and rating prompts. */
public class HomeFeedTest extends BackendTest {
	/**
	 * RATE is the title text handed to Ui.shown for the rating prompt, trailing space included.
	 * STORE is the store URI that both the rating prompt's Yes and the update prompt's positive
	 * button must start.
	 */
	private static final String RATE = "Rate ", STORE = "market://details?id=com.solnovan.mygp_android";

	@Before
	public void standInBangsar() {
		Ui.standAt(3.1296, 101.6710);
	}

	@Test
	public void startUpFillsTheHeaderTheListTheAdsAndTheFloatingMenu() {
		Fragment home = Ui.home(Ui.startAsGuest());
		List<String> rows = Ui.homeRows(home, 5);
		// Only the start of the first row is pinned, so any fields after the distance may vary
		// without failing the test.
		assertTrue(rows.get(0), rows.get(0).startsWith("Dim Sum Set for Two|Dim Sum Palace|80 credits|Bought: |3|Distance: |3.3km"));
		assertEquals("eVouchers|All Category|All Locations", Ui.allText(home.getView().findViewById(R.id.gvHeader)));
		assertTrue(Ui.allText(home.getView().findViewById(R.id.satMenu)).contains("Kopi Corner|Deals near you!"));
		ViewPager ads = (ViewPager) home.getView().findViewById(R.id.pager_top);
		assertEquals(3, ads.getAdapter().getCount());
		CirclePageIndicator dots = (CirclePageIndicator) home.getView().findViewById(R.id.indicator_top);
		assertEquals(home.getResources().getColor(R.color.holo_red_dark), dots.getFillColor());
		// The ad pager must move from page 0 to page 1 without any input, which shows that the ads
		// advance on their own.
		Ui.waitUntil("the ads slide on", () -> ads.getCurrentItem() == 1);

		View refresh = home.getView().findViewById(R.id.pnlRefresh);
		assertEquals(View.INVISIBLE, refresh.getVisibility());
		// Advancing the main looper's clock by ten minutes runs every task due in that span, which
		// is what makes the hidden refresh panel appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(View.VISIBLE, refresh.getVisibility());
		refresh.performClick();
		assertEquals(View.VISIBLE, home.getView().findViewById(R.id.prgLoad).getVisibility());
		// A refresh must bring back the same five rows and hide the panel again.
		assertEquals(rows, Ui.homeRows(home, 5));
		assertEquals(View.INVISIBLE, refresh.getVisibility());
	}

	@Test
	public void aFailingStepShowsFailAndRetryRunsTheChainAgain() {
		String service = System.getProperty("mygp.service");
		// Appending "page/" to the service address makes a step of the start-up chain fail, which
		// should raise the Fail alert.
		System.setProperty("mygp.service", service + "page/");
		try {
			MainActivity main = Ui.startAsGuest();
			Ui.waitUntil("the Fail alert", () -> Ui.shown("Fail") != null);
			AlertDialog fail = Ui.shown("Fail");
			assertEquals("Retry", fail.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Please check your internet status and try again!", shadowOf(fail).getMessage());
			// The address is put back before Retry is pressed, so the rerun of the chain reaches
			// the working service and loads five rows.
			System.setProperty("mygp.service", service);
			Ui.click(fail, DialogInterface.BUTTON_POSITIVE);
			assertEquals(5, Ui.homeRows(Ui.home(main), 5).size());
		} finally {
			System.setProperty("mygp.service", service);
		}
	}

	@Test
	public void theHeaderChooserSwitchesMenusAndMyMerchantsAsksAGuestToLogInFirst() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		// The chooser must offer four sections in this order. Picking Happenings fills the list
		// with events instead of vouchers.
		assertEquals("eVouchers|Nearby Merchants|My Merchants|Happenings", Ui.homeMenu(home, "Happenings"));
		String happening = Ui.homeRows(home, 3).get(0);
		assertTrue(happening, happening.startsWith("Festive Bake Sale|Ends in 5 days|Cookies") && happening.contains("|Roti Bakehouse|Selangor("));
		// A guest who picks My Merchants must first acknowledge Member Login. After logging in,
		// the list holds that member's two merchants and the first header cell changes to the
		// section name.
		Ui.homeMenu(home, "My Merchants");
		Ui.ok("Member Login");
		Ui.loginForResult(main, "123456789", "secret");
		List<String> mine = Ui.homeRows(home, 2);
		assertTrue(mine.get(0), mine.get(0).contains("Serene Spa|Penang("));
		assertTrue(mine.get(1), mine.get(1).contains("Kopi Corner|Kuala Lumpur(0m)|Member|120"));
		assertEquals("My Merchants|All Category|All Locations", Ui.allText(home.getView().findViewById(R.id.gvHeader)));
	}

	@Test
	public void aMenuCellWithoutAPictureDropsTheRecycledCellsPicture() {
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("eVouchers", "Soon")), ids = new ArrayList<String>(Arrays.asList("0", "9"));
		// The second menu's picture entry is empty, unlike the first one, which points at an image
		// on the local server.
		ArrayList<String> pictures = new ArrayList<String>(Arrays.asList("http://127.0.0.1:" + server.port() + "/img/menu_vouchers.png", ""));
		SimpleGridAdapter menus = new SimpleGridAdapter(RuntimeEnvironment.getApplication(), names, ids, ids, pictures, R.layout.row_header_item_big);
		GridView grid = new GridView(RuntimeEnvironment.getApplication());
		View cell = menus.getView(0, null, grid);
		ImageView picture = (ImageView) cell.findViewById(R.id.imageContent);
		// The first picture loads asynchronously, so the test waits until it is present. Otherwise
		// a null drawable after recycling would prove nothing.
		Ui.waitUntil("the first menu's picture", () -> picture.getDrawable() != null);
		// Passing cell 0 as the convertView for position 1 must return that same view, so the cell
		// is reused and not rebuilt.
		assertSame(cell, menus.getView(1, cell, grid));
		// The reused cell must drop the first menu's picture, not keep showing it under the second
		// name.
		assertNull(picture.getDrawable());
	}

	@Test
	public void theDrawerHomeRowStartsTheHomeScreenAgainWithTheChosenMenu() {
		MainActivity main = Ui.startAsGuest();
		Ui.homeRows(Ui.home(main), 5);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// performItemClick needs a row view, so one is built fresh from the drawer's adapter for
		// position 1.
		drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
		AlertDialog sections = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("eVouchers|Nearby Merchants|My Merchants|Happenings", Ui.items(sections.getListView()));
		// Item 3 is the fourth section, Happenings. Choosing it replaces the home fragment, so the
		// new one is fetched and the test waits for its view.
		shadowOf(sections).clickOnItem(3);
		Fragment home = Ui.current(main);
		Ui.waitUntil("the new home screen", () -> home.getView() != null);
		assertEquals("Festive Bake Sale,Latte Art Weekend,Spa Anniversary Week", Ui.names(Ui.homeRows(home, 3)));
		assertEquals("Happenings|All Category|All Locations", Ui.allText(home.getView().findViewById(R.id.gvHeader)));
	}

	@Test
	public void scrollingToTheEndAddsPagesUntilAnEmptyOneAndPullingReloadsPageOne() {
		// With a page size of 3, the five rows arrive as a page of 3, then a page of 2, then an
		// empty page.
		System.setProperty("standin.pageSize", "3");
		try {
			Fragment home = Ui.home(Ui.startAsGuest());
			List<String> first = Ui.homeRows(home, 3);
			scrollToEnd(home);
			List<String> all = Ui.homeRows(home, 5);
			assertEquals(first, all.subList(0, 3));
			// The fifth row comes from the second page and must follow the unchanged first three.
			assertEquals("RM10 off Bread Box", Ui.names(all.subList(4, 5)));
			scrollToEnd(home);
			// Scrolling past the fifth row asks for a third page. That page is empty and must
			// raise the No More Result alert with this message.
			assertEquals("No more data found, please use the search function to load other category/location.", Ui.ok("No More Result"));
			scrollToEnd(home);
			Ui.run(500);
			// Once the empty page has been seen, further scrolling must neither raise the alert
			// again nor change the rows.
			assertNull(Ui.shown("No More Result"));
			assertEquals(all, Ui.homeRows(home, 5));

			pullDown(home);
			// A pull reloads from page one, so only the first three rows remain.
			assertEquals(first, Ui.homeRows(home, 3));
		} finally {
			System.clearProperty("standin.pageSize");
		}
	}

	/**
	 * Scrolls half a list height per round until the last item is visible. The loop stops after 20
	 * rounds, so a list that cannot scroll or keeps growing cannot hold the test forever.
	 */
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
		// Returns to the top first, since a pull only counts while the list shows its first row.
		// The same 20-round cap applies here.
		for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
			list.scrollListBy(-list.getHeight() / 2);
			Ui.run(50);
		}
		// The touch events go to the listvoucher view that wraps the list, not to the inner
		// ListView.
		View frame = home.getView().findViewById(R.id.listvoucher);
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The events form a DOWN at y=10, thirty MOVEs from y=30 to y=610 in 20-pixel steps, and
		// an UP at y=610 at t+700. That is a 600-pixel drag over 700 ms.
		for (int y = 30; y <= 610; y += 20) frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	@Test
	public void anOlderInstallIsOfferedTheUpdateAndADueRatingPromptOpensTheStore() {
		// With a versionCode of 0, the installed build counts as older than the server's version
		// 1.0, so the update prompt should appear.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
		Ui.home(Ui.startAsGuest());
		// The first start runs the home screen once. asked then backdates the stored rating date
		// by three days, so the next start finds the prompt due.
		asked(3);
		MainActivity main = Ui.startAsGuest();
		assertEquals("Yes|Not now|No thanks", Ui.allText(Ui.shown(RATE).getListView()));
		shadowOf(Ui.shown(RATE)).clickOnItem(0);
		// Yes in the rating prompt must open the store page.
		assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());

		// The update prompt appears after the rating prompt, and its positive button also opens
		// the store page.
		Ui.waitUntil("the update prompt", () -> Ui.shown("Update available!") != null);
		AlertDialog update = Ui.shown("Update available!");
		assertTrue(shadowOf(update).getMessage().toString().matches("A new version of .* is available\\. Please update to version 1\\.0 now\\."));
		Ui.click(update, DialogInterface.BUTTON_POSITIVE);
		assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void theRatingPromptWaitsTwoDaysComesBackAfterNotNowButNotAfterNoThanks() {
		Ui.home(Ui.startAsGuest());
		// A second start right after the first shows no prompt, because the stored date is still
		// fresh.
		Ui.startAsGuest();
		assertNull(Ui.shown(RATE));
		asked(3);
		Ui.startAsGuest();
		shadowOf(Ui.shown(RATE)).clickOnItem(1);
		// After Not now, an immediate restart shows nothing, yet backdating the date brings the
		// prompt back.
		Ui.startAsGuest();
		assertNull(Ui.shown(RATE));
		asked(3);
		Ui.startAsGuest();
		// After No thanks, even a three-day-old date never brings the prompt back.
		shadowOf(Ui.shown(RATE)).clickOnItem(2);
		asked(3);
		MainActivity main = Ui.startAsGuest();
		assertNull(Ui.shown(RATE));
		Ui.homeRows(Ui.current(main), 5);
		// This test leaves versionCode untouched, so no update prompt may appear.
		assertNull("the installed version is the server's", Ui.shown("Update available!"));
	}

	/** The app first checked, or last showed, the rating prompt this many days ago. */
	private static void asked(int daysAgo) {
		// 86400000 ms is one day, so 3 days gives 259,200,000 ms. The L suffix keeps the product a
		// long, because in int arithmetic it would overflow beyond 24 days. Mode 0 is
		// MODE_PRIVATE, and commit writes the value before the next start reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("myGP", 0).edit().putLong("RatingDate", System.currentTimeMillis() - daysAgo * 86400000L).commit();
	}
}
