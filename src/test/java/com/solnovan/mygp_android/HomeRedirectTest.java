/*
 * Checks where taps on the home screen and incoming links lead. reached reports the fragment left
 * in the content container and can back out of it. voucherShown waits for the voucher detail's
 * name, and tapAd clicks the ad page that is on screen. floatingItem opens the floating menu and
 * clicks an item by its content description, and openLink starts the main activity the way a
 * tapped link would. Web targets are checked through the next started activity's data string,
 * because they leave the app instead of adding a fragment.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovan.mygp_android.fragments.MerchantInfoFragment;
import com.solnovan.mygp_android.fragments.NewsDetailFragment;
import com.solnovan.mygp_android.fragments.NewsFragment;
import com.solnovan.mygp_android.fragments.VoucherDetailFragment;


/** Redirects from the home screen: ad taps, floating menu items and deep links reach their screens. */
public class HomeRedirectTest extends BackendTest {
	/** The fragment on screen once the looper has run, closed again with Back when back is true. */
	private static Class<?> reached(MainActivity main, boolean back) {
		Ui.run(100);
		// The fragment is read before Back, so the class returned is the screen that was reached,
		// not the one Back returns to.
		Fragment now = main.getSupportFragmentManager().findFragmentById(R.id.content);
		if (back) {
			main.onBackPressed();
			Ui.run(100);
		}
		return now.getClass();
	}

	private static String voucherShown(MainActivity main) {
		Ui.run(100);
		View detail = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		// The name label stays empty until the voucher has loaded, so the test waits for some text
		// before reading it.
		Ui.waitUntil("the voucher", () -> ((TextView) detail.findViewById(R.id.lblVoucherName_Details)).length() > 0);
		return ((TextView) detail.findViewById(R.id.lblVoucherName_Details)).getText().toString();
	}

	private static void tapAd(Fragment home, int page) {
		ViewPager ads = (ViewPager) home.getView().findViewById(R.id.pager_top);
		// The page is set without animation. The pager also keeps neighbouring pages as children,
		// so the visible page is the child whose left edge equals the pager's scroll offset.
		ads.setCurrentItem(page, false);
		Ui.run(100);
		for (int i = 0; i < ads.getChildCount(); i++) {
			// For pages laid out edge to edge and 480 px wide, page 1 sits at left 480 while
			// scrollX is 480.
			if (ads.getChildAt(i).getLeft() == ads.getScrollX()) {
				ads.getChildAt(i).findViewById(R.id.imageContent).performClick();
				return;
			}
		}
		fail("no ad page " + page);
	}

	@Test
	public void adTapsReachTheMerchantTheVoucherAndTheWeb() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		tapAd(home, 0);
		// Back after each screen returns to the home screen, so the next ad can be tapped.
		assertEquals(MerchantInfoFragment.class, reached(main, true));
		tapAd(home, 1);
		assertEquals("30% off 60-minute Massage", voucherShown(main));
		assertEquals(VoucherDetailFragment.class, reached(main, true));
		tapAd(home, 2);
		// The third ad opens a web page outside the app.
		assertEquals("http://127.0.0.1:" + server.port() + "/page/aboutus", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** Spreads the floating menu with its main button and taps the named item. */
	private static void floatingItem(View floating, String name) {
		((com.solnovan.mygp_android.satmenu.SatelliteMenu) floating).getImageMain().performClick();
		Ui.run(500);
		ArrayList<View> items = new ArrayList<View>();
		floating.findViewsWithText(items, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// An empty result makes get(0) throw, which fails the test when no item carries that
		// description.
		items.get(0).performClick();
	}

	@Test
	public void theFloatingMenuShowsOnScrollAndItsItemsReachTheirScreens() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		Ui.homeMenu(home, "Nearby Merchants");
		Ui.homeRows(home, 5);
		View floating = home.getView().findViewById(R.id.satMenu);
		// In this section the floating menu stays hidden until the list has scrolled so that
		// position 3 is the first visible row. The list scrolls a third of its height per step,
		// for at most 20 steps.
		assertEquals(View.INVISIBLE, floating.getVisibility());
		ListView list = Ui.homeList(home);
		for (int i = 0; i < 20 && list.getFirstVisiblePosition() < 3; i++) {
			list.scrollListBy(list.getHeight() / 3);
			Ui.run(50);
		}
		assertEquals(View.VISIBLE, floating.getVisibility());
		floatingItem(floating, "Kopi Corner");
		assertEquals(MerchantInfoFragment.class, reached(main, true));
		floatingItem(floating, "What's new");
		Ui.waitUntil("the news", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NewsDetailFragment);
		assertEquals(NewsDetailFragment.class, reached(main, true));
		// The news item opens the news detail on top of the news list, so two Backs are needed to
		// get back home.
		assertEquals(NewsFragment.class, reached(main, true));
		floatingItem(floating, "Massage deal");
		assertEquals("30% off 60-minute Massage", voucherShown(main));
		reached(main, true);
		floatingItem(floating, "About us");
		assertEquals("http://127.0.0.1:" + server.port() + "/page/aboutus", shadowOf(main).getNextStartedActivity().getDataString());
		floatingItem(floating, "Latte deals");
		// This item filters the home list in place instead of opening a screen, and the header
		// reads eVouchers again.
		assertEquals("Free Latte", Ui.names(Ui.homeRows(home, 1)));
		assertEquals("eVouchers|All Category|All Locations", Ui.allText(home.getView().findViewById(R.id.gvHeader)));
	}

	/** Opens a link as the host hands it to the app: the activity the package manager resolves it to, started with the VIEW intent. */
	private static MainActivity openLink(String url) {
		// setClassName aims the intent at the activity found for the link, as the system would
		// when a link is tapped.
		return Ui.startMain(link(url).setClassName(RuntimeEnvironment.getApplication(), resolved(url)));
	}

	/** The intent of a link tapped in a browser or another app. */
	private static Intent link(String url) {
		// Browsers add CATEGORY_BROWSABLE, so only activities whose filters accept browsable links
		// match.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	/** The activity that the package manager opens a tapped link with, or null. */
	private static String resolved(String url) {
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
		// startActivity requires.
		ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link(url), PackageManager.MATCH_DEFAULT_ONLY);
		return to == null ? null : to.activityInfo.name;
	}

	@Test
	public void sharedVoucherAndMerchantLinksOpenTheAppWhichShowsTheVoucherOnceTheHappeningsHaveLoaded() {
		// A second link form must also resolve to the main activity.
		assertEquals(MainActivity.class.getName(), resolved("http://m.rewardpoint.example/mr/MRTerms.aspx?m=kopicorner"));
		MainActivity main = openLink("http://m.voucher-share.example/mr/mvd.aspx?m=dimsumpalace&v=5");
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		Ui.homeMenu(home, "Happenings");
		// The shared voucher opens only after the home list has loaded and Happenings has been
		// chosen.
		assertEquals("Dim Sum Set for Two", voucherShown(main));
	}

	@Test
	public void aDeepLinkIsFollowedOnceTheHappeningsHaveLoaded() {
		MainActivity main = openLink("http://m.loyalbox.example/mr/mpromo.aspx?m=kopicorner&i=1");
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		Ui.homeMenu(home, "Happenings");
		// A promo link selects its single happening in the Happenings list.
		assertEquals("Latte Art Weekend", Ui.names(Ui.homeRows(home, 1)));

		MainActivity again = openLink("http://m.rewardly.example/mr/mbr.aspx?m=serenespa");
		Fragment second = again.getSupportFragmentManager().findFragmentById(R.id.content);
		Ui.homeRows(second, 5);
		Ui.homeMenu(second, "Happenings");
		// A merchant link, opened in a fresh activity, ends on the merchant's info screen once the
		// happenings have loaded.
		Ui.waitUntil("the merchant", () -> again.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MerchantInfoFragment);
	}
}
