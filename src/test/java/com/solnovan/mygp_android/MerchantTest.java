/*
 * Exercises the merchant screen opened through MainActivity.redirectMerchantInfo, the path a scan
 * or a redirect takes, against the backend fixture, with standInBangsar placing the device at one
 * branch. openMerchant waits for a new MerchantInfoFragment whose call button is shown and returns
 * its view; screen, text and alertMessage read the current fragment and the latest dialog. Actions
 * that leave the screen are checked through Robolectric's queue of started activities: sharedText
 * unwraps the chooser intent, markers starts the requested map activity and collects its markers,
 * and branchMenu drives the popup of the first branch row. Each getNextStartedActivity call takes
 * one intent off that queue, so each helper must follow exactly the action it checks.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.solnovan.mygp_android.fragments.MerchantInfoFragment;
import com.solnovan.mygp_android.fragments.MerchantVoucherFragment;
import com.solnovan.mygp_android.fragments.PhotoGalleryFullFragment;
import com.solnovan.mygp_android.fragments.VoucherDetailFragment;


/** The merchant screen: its header, follow and call, and its GPS, eFlyer, About Us, More and eVoucher tabs. */
public class MerchantTest extends BackendTest {
	/** The device stands at Kopi Corner's Bangsar branch. */
	@Before
	public void standInBangsar() {
		// These coordinates equal the first branch's position, which is why the header shows a
		// distance of 0m and the GPS tab lists that branch first.
		Ui.standAt(3.1296, 101.6710);
	}

	@Test
	public void merchantScreenShowsTheHeaderAndFiveTabsAndUnknownMerchantsFail() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View screen = openMerchant(main, "1");
		assertEquals("Kopi Corner", text(screen, R.id.lblMerchantName));
		assertEquals("Member", text(screen, R.id.lblRank));
		assertEquals("120 pts", text(screen, R.id.lblCredit));
		assertEquals("Kuala Lumpur (0m)", text(screen, R.id.lblLocation));
		Button like = (Button) screen.findViewById(R.id.btnLike);
		assertEquals("Followed", like.getText().toString());
		assertFalse(like.isEnabled());
		// The logo arrives after the header text, so it is awaited rather than asserted at once.
		Ui.waitUntil("the logo", () -> ((ImageView) screen.findViewById(R.id.imgComp)).getDrawable() != null);
		ViewPager tabs = (ViewPager) screen.findViewById(R.id.pager_merchant);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getAdapter().getCount(); i++) titles.add(tabs.getAdapter().getPageTitle(i).toString());
		assertEquals("[GPS, eFlyer, About Us, More, eVoucher]", titles.toString());
		// The pager opens on index 1, the eFlyer tab, not on the first tab, GPS.
		assertEquals(1, tabs.getCurrentItem());

		// Merchant 99 has no fixture data, so the request fails and the alert text is what the
		// test waits for.
		main.redirectMerchantInfo("99");
		Ui.waitUntil("the unknown merchant's alert", () -> "Unable to get merchant information, please try again later!".equals(alertMessage()));
	}

	@Test
	public void creditShowsOnlyWhenTheMerchantTypeGivesPoints() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View spa = openMerchant(main, "3");
		// Merchant 3's type gives points, shown with its own unit name ("stars"); merchant 4's
		// type gives none, and its label is hidden with GONE rather than left blank.
		assertEquals("560 stars", text(spa, R.id.lblCredit));
		assertTrue(spa.findViewById(R.id.lblCredit).isShown());
		View gadgets = openMerchant(main, "4");
		assertEquals("Gadget Hub", text(gadgets, R.id.lblMerchantName));
		assertEquals(View.GONE, gadgets.findViewById(R.id.lblCredit).getVisibility());
	}

	@Test
	public void followAMerchantAndCallIt() throws Exception {
		// Member 2 does not yet follow merchant 3, unlike member 1 with merchant 1 in the first
		// test, so the button starts as an enabled "Follow".
		MainActivity main = Ui.startAsMember("2");
		View screen = openMerchant(main, "3");
		Button like = (Button) screen.findViewById(R.id.btnLike);
		assertEquals("Follow", like.getText().toString());
		like.performClick();
		// Following first asks for confirmation; the success alert is awaited after the positive
		// button because the follow reply comes asynchronously.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure to follow this merchant?", shadowOf(confirm).getMessage().toString());
		Ui.click(confirm, DialogInterface.BUTTON_POSITIVE);
		Ui.waitUntil("the follow succeeds", () -> "Follow Successful!".equals(alertMessage()));
		assertEquals("Followed", like.getText().toString());
		// A tap after following does not ask again; the refusal alert is already showing when
		// performClick returns.
		like.performClick();
		assertEquals("You already followed this merchant!", alertMessage());

		// Reopening the merchant builds a new screen, so the disabled button shows that the follow
		// state comes from the backend and not from the earlier button.
		View again = openMerchant(main, "3");
		assertFalse(again.findViewById(R.id.btnLike).isEnabled());
		again.findViewById(R.id.btnCall).performClick();
		// The call button starts a dial intent with the merchant's number as a tel: URI, not a
		// direct call.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+6042280004", dial.getDataString());
	}

	@Test
	public void eVoucherTabListsTheVouchersOpensTheTappedOneOrSaysNone() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		// A voucher opened by id first (an ad) must not stand in for the one tapped later.
		VoucherDetailFragment ad = (VoucherDetailFragment) Fragment.instantiate(main, VoucherDetailFragment.class.getName());
		// storePromo gives the ad fragment voucher 3 before it is added; the voucher tapped later
		// in the list must show its own name, not voucher 3's.
		ad.storePromo("3");
		main.addFragment(ad);
		Ui.waitUntil("the ad's voucher", () -> "30% off 60-minute Massage".equals(text(screen(main), R.id.lblVoucherName_Details)));

		View screen = openMerchant(main, "1");
		((ViewPager) screen.findViewById(R.id.pager_merchant)).setCurrentItem(4, false);
		ListView list = (ListView) screen.findViewById(R.id.list_card);
		Ui.waitUntil("the voucher list", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		String row = Ui.allText(list.getAdapter().getView(0, null, list));
		assertTrue(row, row.contains("Free Latte") && row.contains("30 credits") && row.contains("Kopi Corner"));
		// The tap uses a row built by the adapter, with position 0 and id 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Ui.waitUntil("the voucher detail", () -> "Free Latte".equals(text(screen(main), R.id.lblVoucherName_Details)));
		// The detail opened from the merchant's list hides panel2.
		assertEquals(View.GONE, screen(main).findViewById(R.id.panel2).getVisibility());

		// The tab's page handed a merchant that has no vouchers.
		MerchantVoucherFragment none = new MerchantVoucherFragment();
		// The page is handed merchant 99, which has no vouchers, and null for the second argument;
		// the wait checks both that this fragment is current and that it shows the empty message.
		none.newFragmentWithData("99", null);
		main.addFragment(none);
		Ui.waitUntil("the empty message", () -> Ui.current(main) == none && "Ops! No voucher found!".equals(text(none.getView(), R.id.lblMsg)));
	}

	@Test
	public void gpsTabListsBranchesByDistanceWithTheirMenu() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View screen = openMerchant(main, "1");
		((ViewPager) screen.findViewById(R.id.pager_merchant)).setCurrentItem(0, false);
		ListView list = (ListView) screen.findViewById(R.id.list_normal);
		// The wait counts on-screen children rather than the adapter's items, so both branch rows
		// are laid out before getChildAt reads them.
		Ui.waitUntil("the branches", () -> list.getAdapter() != null && list.getChildCount() == 2);
		// Each row joins the branch name, address and phone with '|'; the nearer branch comes
		// first because the device stands at it.
		assertEquals("Bangsar|12 Jalan Telawi 3, Bangsar Baru, 59100 Kuala Lumpur|+60322820002", Ui.allText(list.getChildAt(0)));
		assertTrue(Ui.allText(list.getChildAt(1)).startsWith("KLCC|"));

		// Each branchMenu call taps the first branch row again and picks one popup item;
		// "Navigate" starts an activity with a geo: URI of the branch's coordinates.
		branchMenu(list, "Navigate");
		assertEquals("geo:3.1296,101.6710", shadowOf(main).getNextStartedActivity().getDataString());
		branchMenu(list, "Call +60322820002");
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+60322820002", dial.getDataString());
		// "Share Location" goes through the chooser; the text starts with the merchant and branch
		// name followed by a link in parentheses.
		branchMenu(list, "Share Location");
		assertTrue(sharedText(main).startsWith("Lets meet at Kopi Corner - Bangsar(http://m.rewardly.example/mr/mbr.aspx?m=kopicorner&b=102)"));
		branchMenu(list, "Show on Map");
		// "Show on Map" for one branch gives exactly one marker, titled with the merchant's name
		// alone and with the branch as the snippet.
		List<Marker> markers = markers(main);
		assertEquals(1, markers.size());
		assertEquals("Kopi Corner", markers.get(0).getTitle());
		assertEquals("Bangsar", markers.get(0).getSnippet());
		assertEquals(3.1296, markers.get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void eFlyerAndAboutUsLoadTheirPagesAndAnImageLinkOpensThePhotoViewer() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View screen = openMerchant(main, "1");
		ViewPager tabs = (ViewPager) screen.findViewById(R.id.pager_merchant);
		// Waiting for five children makes sure every tab page exists before the loop; pages
		// without a wvTerms WebView are skipped, and the one whose last URL contains "mobileterms"
		// is kept as the eFlyer.
		Ui.waitUntil("the tab pages", () -> tabs.getChildCount() == 5);
		WebView flyer = null;
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			WebView page = (WebView) tabs.getChildAt(i).findViewById(R.id.wvTerms);
			if (page == null) continue;
			urls.add(shadowOf(page).getLastLoadedUrl());
			if (shadowOf(page).getLastLoadedUrl().contains("mobileterms")) flyer = page;
		}
		// The pages are served by the local backend's port; both tabs pass WTID=1 for merchant 1,
		// and fetch checks that each address serves that merchant's text.
		String web = "http://127.0.0.1:" + server.port() + "/mr/";
		assertTrue(urls.toString(), urls.contains(web + "mobileterms.aspx?WTID=1"));
		assertTrue(urls.toString(), urls.contains(web + "mobileaboutus.aspx?WTID=1"));
		assertTrue(fetch(web + "mobileterms.aspx?WTID=1").contains("any latte with a pastry for RM12"));
		assertTrue(fetch(web + "mobileaboutus.aspx?WTID=1").contains("Kopi Corner roasts its own beans"));

		// The eFlyer WebView's client is called directly, as if an image link in the page were
		// tapped; the viewer opens at the photo that matches the image, so photo 1 gives "1 Of 2"
		// and photo 2 gives "2 Of 2".
		shadowOf(flyer).getWebViewClient().shouldOverrideUrlLoading(flyer, "http://127.0.0.1:" + server.port() + "/img/kopi_photo1.png");
		Ui.waitUntil("the photo viewer at the first photo", () -> Ui.current(main) instanceof PhotoGalleryFullFragment
				&& "1 Of 2".equals(text(screen(main), R.id.txtTitle)));
		assertEquals("Our signature latte", text(screen(main), R.id.txtCaption));
		// Back returns to the merchant screen, so the second link must open a new viewer at its
		// own photo.
		main.onBackPressed();
		Ui.run(100);
		shadowOf(flyer).getWebViewClient().shouldOverrideUrlLoading(flyer, "http://127.0.0.1:" + server.port() + "/img/kopi_photo2.png");
		Ui.waitUntil("the photo viewer at the tapped photo", () -> Ui.current(main) instanceof PhotoGalleryFullFragment
				&& "2 Of 2".equals(text(screen(main), R.id.txtTitle)));
		assertEquals("The Bangsar cafe", text(screen(main), R.id.txtCaption));
	}

	@Test
	public void moreTabSharesTogglesNotificationsAndMapsTheBranches() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View screen = openMerchant(main, "1");
		Ui.waitUntil("the More tab", () -> screen.findViewById(R.id.btnNoti) != null);
		// The label names the action the next tap takes, so one tap changes it from "Turn Off" to
		// "Turn On".
		Button noti = (Button) screen.findViewById(R.id.btnNoti);
		assertEquals("Turn Off notification", noti.getText().toString());
		noti.performClick();
		assertEquals("Turn On notificaiton", noti.getText().toString());

		// Share takes the chooser intent off the queue before Show Map starts its activity, so
		// markers then reads the map's intent and not the chooser.
		screen.findViewById(R.id.btnShare).performClick();
		assertTrue(sharedText(main).startsWith("I recommend this business to you,Kopi Corner - http://m.rewardpoint.example/mr/MRTerms.aspx?m=kopicorner"));
		screen.findViewById(R.id.btnShowMap).performClick();
		List<String> titles = new ArrayList<String>();
		for (Marker m : markers(main)) titles.add(m.getTitle());
		// The More tab maps every branch, titling each marker "merchant - branch".
		assertEquals("[Kopi Corner - Bangsar, Kopi Corner - KLCC]", titles.toString());

		// The server keeps the flag: the screen opened again offers to turn notifications on.
		Ui.run(500);
		main.onBackPressed();
		View again = openMerchant(main, "1");
		Ui.waitUntil("the More tab again", () -> again.findViewById(R.id.btnNoti) != null);
		assertEquals("Turn On notificaiton", ((Button) again.findViewById(R.id.btnNoti)).getText().toString());
	}

	@Test
	public void aMerchantOpenedOverAnotherShowsItsOwnTabsAndBackSharesTheFirstOneAgain() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View kopi = openMerchant(main, "1");
		// Both screens must finish building their tab pages before Back; the share button then
		// found on the current screen must carry the first merchant's text, not the second's.
		Ui.waitUntil("the first merchant's tab pages", () -> ((ViewPager) kopi.findViewById(R.id.pager_merchant)).getChildCount() == 5);
		View spa = openMerchant(main, "3");
		Ui.waitUntil("the second merchant's tab pages", () -> ((ViewPager) spa.findViewById(R.id.pager_merchant)).getChildCount() == 5);
		main.onBackPressed();
		Ui.run(100);
		screen(main).findViewById(R.id.btnShare).performClick();
		assertTrue(sharedText(main).startsWith("I recommend this business to you,Kopi Corner - http://m.rewardpoint.example/mr/MRTerms.aspx?m=kopicorner"));
	}

	/** Opens a merchant the way a scan or a redirect does and waits for its header. */
	private static View openMerchant(MainActivity main, String id) {
		// The current fragment is captured first, so the wait cannot end on a merchant screen that
		// was already showing; a merchant opened over another must be a new fragment, and the
		// shown call button marks its header as filled.
		Fragment before = Ui.current(main);
		main.redirectMerchantInfo(id);
		Ui.waitUntil("the merchant screen", () -> Ui.current(main) != before && Ui.current(main) instanceof MerchantInfoFragment
				&& screen(main).findViewById(R.id.btnCall).isShown());
		return screen(main);
	}

	private static View screen(MainActivity main) {
		return Ui.current(main).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog exists or the latest one is dismissed, so an old alert can never
		// satisfy a wait for a new message.
		return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
	}

	/** The page at this address, as a browser would load it. */
	private static String fetch(String url) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty body makes next() throw NoSuchElementException.
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** The text the app handed to the "Share To:" chooser. */
	private static String sharedText(MainActivity main) {
		// The app wraps its send intent in the chooser's EXTRA_INTENT, so the text is read from
		// that inner intent.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Taps the first branch row, then the item of its popup menu with the given title. */
	private static void branchMenu(ListView list, String item) {
		// Always taps the first on-screen branch row; the popup it opens is read back through the
		// application shadow's latest popup window.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Ui.run(100);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup's content is either the list itself or a container whose first child is the
		// list; items match on their full joined text, and a title that no item has fails with an
		// AssertionError naming it.
		ListView items = popup instanceof ListView ? (ListView) popup : (ListView) ((ViewGroup) popup).getChildAt(0);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			View row = items.getAdapter().getView(i, null, items);
			if (Ui.allText(row).equals(item)) {
				items.performItemClick(row, i, items.getAdapter().getItemId(i));
				Ui.run(100);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Starts the map screen the app asked for and returns the markers it placed. */
	private static List<Marker> markers(MainActivity main) {
		// Ui.startNext starts the map activity from the pending intent; getMapAsync hands the map
		// to a callback, stored in a one-element array because a lambda can only write through an
		// effectively final reference.
		MapStart_v2 map = (MapStart_v2) Ui.startNext(main);
		GoogleMap[] shown = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
		Ui.waitUntil("the markers", () -> shown[0] != null && !shown[0].getMarkers().isEmpty());
		// The wait ends at the first marker, so 300 more ms let markers added after it reach the
		// returned list.
		Ui.run(300);
		return shown[0].getMarkers();
	}
}
