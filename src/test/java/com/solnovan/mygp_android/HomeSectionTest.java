package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import backend.StandInServer;

/** The home section chooser (header cell 0 and the drawer's Home row), each menu's list, card and default sort. */
@RunWith(RobolectricTestRunner.class)
public class HomeSectionTest {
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
	public void grantAndStandInBangsar() {
		Ui.grantLocation();
		Ui.standAt(3.1296, 101.6710);
	}

	/** Chooses a menu through the home header's menu cell. */
	private static void choose(Fragment home, String menu) {
		assertEquals("eVouchers|Nearby Merchants|My Merchants|Happenings", Ui.homeMenu(home, menu));
	}

	@Test
	public void theHeaderMenuCellSwitchesListsEachWithItsCardAndDefaultSort() {
		Fragment home = Ui.home(Ui.startAsGuest());
		List<String> vouchers = Ui.homeRows(home, 5);
		assertTrue(vouchers.get(0), vouchers.get(0).startsWith("Dim Sum Set for Two|Dim Sum Palace|80 credits|Bought: |3|Distance: |3.3km"));
		assertTrue(vouchers.get(4), vouchers.get(4).startsWith("RM10 off Bread Box"));

		choose(home, "Nearby Merchants");
		List<String> nearest = Ui.homeRows(home, 5);
		assertTrue(nearest.get(0), nearest.get(0).contains("Kopi Corner|Kuala Lumpur(0m)"));
		assertTrue(nearest.get(1), nearest.get(1).contains("Dim Sum Palace|Kuala Lumpur(3.3km)"));
		assertTrue(nearest.get(4), nearest.get(4).contains("Serene Spa|Penang("));
		assertEquals("Nearby Merchants|All Category|All Locations", Ui.allText(home.getView().findViewById(R.id.gvHeader)));

		choose(home, "Happenings");
		List<String> latest = Ui.homeRows(home, 3);
		assertTrue(latest.get(0), latest.get(0).startsWith("Festive Bake Sale|Ends in 5 days|Cookies and cakes"));
		assertTrue(latest.get(0), latest.get(0).contains("Roti Bakehouse|Selangor("));
		assertTrue(latest.get(2), latest.get(2).startsWith("Spa Anniversary Week"));
	}

	@Test
	public void theDrawerHomeRowStartsTheHomeScreenAgainWithTheChosenMenu() {
		MainActivity main = Ui.startAsGuest();
		Ui.homeRows(Ui.home(main), 5);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
		AlertDialog sections = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("eVouchers|Nearby Merchants|My Merchants|Happenings", Ui.items(sections.getListView()));
		shadowOf(sections).clickOnItem(3);
		Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content);
		Ui.waitUntil("the happenings", () -> home.getView() != null);
		List<String> happenings = Ui.homeRows(home, 3);
		assertTrue(happenings.get(1), happenings.get(1).startsWith("Latte Art Weekend"));
		assertEquals("Happenings|All Category|All Locations", Ui.allText(home.getView().findViewById(R.id.gvHeader)));
	}

	@Test
	public void aGuestChoosingMyMerchantsLogsInAndThenSeesThem() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		choose(home, "My Merchants");
		AlertDialog login = Ui.shown("Member Login");
		assertEquals("This feature is for member only, you need to Login / Sign Up to continue!", shadowOf(login).getMessage());
		Ui.click(login, DialogInterface.BUTTON_POSITIVE);
		Ui.loginFor(main, "123456789", "secret");
		List<String> mine = Ui.homeRows(home, 2);
		assertTrue(mine.get(0), mine.get(0).contains("Serene Spa|Penang("));
		assertTrue(mine.get(1), mine.get(1).contains("Kopi Corner|Kuala Lumpur(0m)|Member|120"));
		assertEquals("My Merchants|All Category|All Locations", Ui.allText(home.getView().findViewById(R.id.gvHeader)));
	}
}
