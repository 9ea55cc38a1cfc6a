/*
 * Drives the filters of the home list. Tapping a header cell opens a search-drawer list, and the
 * right drawer holds sort groups, a search field with its button, and the popup that the menu key
 * opens. The private helpers open a header cell's list, wait for sub-categories, read the header
 * labels and press the menu key. The tests then pick items and compare the names of the loaded
 * rows and the header's three labels. The last test shows that the sort options depend on the
 * section. It also shows that a change of section or category clears the location filter, and that
 * Reset All restores the full list.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;


/** The home list's filters: the search drawer (category, location, sort, text) and the menu key's popup. */
public class HomeFilterTest extends BackendTest {
	@Before
	public void standInBangsar() {
		// Runs before each test, so distances and the Nearest sort start from the same spot.
		Ui.standAt(3.1296, 101.6710);
	}

	/** Taps a cell of the home header and waits for the search drawer's list of that group to show. */
	private static ListView header(MainActivity main, Fragment home, int cell, int list) {
		Ui.draw(main, 1000);
		GridView grid = (GridView) home.getView().findViewById(R.id.gvHeader);
		// Cell 1 is the category cell and cell 2 the location cell, matching the header's second
		// and third labels. getChildAt(cell) treats the child index as the position, which holds
		// while the whole grid is on screen.
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
		Ui.draw(main, 1000);
		// The drawer opens after the click returns, so the test waits until the list exists and is
		// actually shown.
		Ui.waitUntil("the search drawer", () -> main.findViewById(list) != null && main.findViewById(list).isShown());
		return (ListView) main.findViewById(list);
	}

	/** The inner drawer's sub-categories, once they are loaded. */
	private static ListView subCategories(MainActivity main) {
		ListView subs = (ListView) main.findViewById(R.id.list_plain2);
		// The sub-categories arrive after the category tap, so a null adapter means they have not
		// loaded yet.
		Ui.waitUntil("the sub-categories", () -> subs.getAdapter() != null);
		return subs;
	}

	private static String headerText(Fragment home) {
		return Ui.allText(home.getView().findViewById(R.id.gvHeader));
	}

	@Test
	public void theDrawerCategoryOpensSubCategoriesAppliesLeavesAndAll() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		ListView categories = header(main, home, 1, R.id.list_plain1);
		assertEquals("All Category|Food & Beverage|Beauty & Wellness|Shopping|Travel", Ui.items(categories));
		Ui.tap(categories, "Food & Beverage");
		// Picking a parent category opens its sub-categories, headed by an "All" entry for that
		// parent. Only a leaf such as Cafe filters the list and names itself in the header.
		assertEquals("All Food & Beverage|Cafe|Restaurant|Bakery", Ui.items(subCategories(main)));
		Ui.tap(subCategories(main), "Cafe");
		assertEquals("Free Latte", Ui.names(Ui.homeRows(home, 1)));
		assertEquals("eVouchers|Cafe|All Locations", headerText(home));

		Ui.tap(header(main, home, 1, R.id.list_plain1), "Travel");
		// A category with no vouchers raises No More Result and leaves the list empty, while the
		// header still names the category.
		Ui.ok("No More Result");
		assertEquals(0, Ui.homeRows(home, 0).size());
		assertEquals("eVouchers|Travel|All Locations", headerText(home));

		Ui.tap(header(main, home, 1, R.id.list_plain1), "All Category");
		assertEquals(5, Ui.homeRows(home, 5).size());
		assertEquals("eVouchers|All Category|All Locations", headerText(home));
	}

	@Test
	public void theDrawerLocationSortAndSearchTextNarrowTheList() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		Ui.tap(header(main, home, 2, R.id.list_plain), "Kuala Lumpur");
		assertEquals("Dim Sum Set for Two,Free Latte,RM50 Accessories Voucher", Ui.names(Ui.homeRows(home, 3)));
		assertEquals("eVouchers|All Category|Kuala Lumpur", headerText(home));

		Ui.draw(main, 1000);
		main.getActionBar().getCustomView().findViewById(R.id.btnSearch).performClick();
		Ui.draw(main, 1000);
		ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.right_drawer_list);
		// Group 2 is the sort group. getFlatListPosition turns its packed group position into the
		// flat row index that performItemClick needs, since expanded groups above it add child
		// rows.
		int sortGroup = groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
		groups.performItemClick(groups.getAdapter().getView(sortGroup, null, groups), sortGroup, 2);
		Ui.waitUntil("the sort list", () -> "Nearest|Latest|Expired Soon".equals(Ui.items((ListView) main.findViewById(R.id.list_plain))));
		ListView sorts = (ListView) main.findViewById(R.id.list_plain);
		Ui.tap(sorts, "Nearest");
		// Nearest reorders the same three rows that the location filter left.
		assertEquals("Free Latte,Dim Sum Set for Two,RM50 Accessories Voucher", Ui.names(Ui.homeRows(home, 3)));

		EditText text = (EditText) main.findViewById(R.id.txtSearchText);
		text.setText("dim sum");
		main.findViewById(R.id.btnSearch).performClick();
		// The search button applies the typed text.
		assertEquals("Dim Sum Set for Two", Ui.names(Ui.homeRows(home, 1)));
		text.setText("latte");
		// The keyboard's search action applies the text as well.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Free Latte", Ui.names(Ui.homeRows(home, 1)));
	}

	/** Presses the menu key and returns the list of the filter popup it opens. */
	private static ListView menuKey(MainActivity main) {
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Ui.run(100);
		return Ui.popup();
	}

	@Test
	public void theMenuKeyPopupSearchesSortsAndResetsAll() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		Ui.homeMenu(home, "Happenings");
		assertEquals("Festive Bake Sale,Latte Art Weekend,Spa Anniversary Week", Ui.names(Ui.homeRows(home, 3)));
		ListView popup = menuKey(main);
		// The popup lists the active filters. It has no Reset All entry yet, because nothing has
		// been narrowed.
		assertEquals("Search: Showing All|Category: Showing All|Location: All Locations|Sort by: Latest", Ui.items(popup));
		Ui.tap(popup, "Search: Showing All");
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What do you want to search?", shadowOf(search).getMessage());
		((EditText) search.findViewById(R.id.txtSearchText)).setText("spa");
		// The positive button applies the typed search text, and the popup then labels it as
		// "Search: spa".
		Ui.click(search, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Spa Anniversary Week", Ui.names(Ui.homeRows(home, 1)));

		Ui.tap(menuKey(main), "Search: spa");
		search = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("spa", ((EditText) search.findViewById(R.id.txtSearchText)).getText().toString());
		// Reopening the dialog shows the current text. Its neutral button clears that text, so all
		// three happenings return.
		Ui.click(search, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(3, Ui.homeRows(home, 3).size());

		Ui.tap(menuKey(main), "Sort by: Latest");
		AlertDialog sorting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorting ", shadowOf(sorting).getTitle());
		assertEquals("Nearest|Latest|Expired Soon", Ui.items(sorting.getListView()));
		shadowOf(sorting).clickOnItem(0);
		// Nearest reorders the happenings by distance from the device.
		assertEquals("Latte Art Weekend,Festive Bake Sale,Spa Anniversary Week", Ui.names(Ui.homeRows(home, 3)));

		Ui.tap(menuKey(main), "Search: Showing All");
		EditText text = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtSearchText);
		text.setText("bake");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Festive Bake Sale", Ui.names(Ui.homeRows(home, 1)));
		popup = menuKey(main);
		// Reset All appears once a search or a non-default sort is active.
		assertEquals("Search: bake|Category: Showing All|Location: All Locations|Sort by: Nearest|Reset All", Ui.items(popup));
		Ui.tap(popup, "Reset All");
		assertEquals("Festive Bake Sale,Latte Art Weekend,Spa Anniversary Week", Ui.names(Ui.homeRows(home, 3)));

		popup = menuKey(main);
		Ui.homeList(home).setSelection(1);
		Ui.run(100);
		// Scrolling to position 1 hides the header bar.
		assertEquals(View.INVISIBLE, home.getView().findViewById(R.id.header_layout).getVisibility());
		assertEquals("the popup stays open when the list scrolls the header bar away", popup, Ui.popup());
	}

	@Test
	public void eachMenuKeepsItsSortDefaultAndAMenuOrCategoryChangeResetsTheOtherFilters() {
		MainActivity main = Ui.startAsGuest();
		Fragment home = Ui.home(main);
		Ui.homeRows(home, 5);
		// In the eVouchers section the popup has no Search entry, and its sort offers only Nearest
		// and Latest. The negative button leaves the sort unchanged.
		assertEquals("Category: Showing All|Location: All Locations|Sort by: Latest", Ui.items(menuKey(main)));
		Ui.tap(menuKey(main), "Sort by: Latest");
		assertEquals("Nearest|Latest", Ui.items(ShadowAlertDialog.getLatestAlertDialog().getListView()));
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		Ui.tap(header(main, home, 2, R.id.list_plain), "Penang");
		assertEquals("30% off 60-minute Massage", Ui.names(Ui.homeRows(home, 1)));

		Ui.homeMenu(home, "Nearby Merchants");
		assertEquals("Kopi Corner,Dim Sum Palace,Gadget Hub,Roti Bakehouse,Serene Spa", Ui.names(Ui.homeRows(home, 5)));
		// Switching to Nearby Merchants drops the Penang filter and defaults the sort to Nearest,
		// with Search now offered.
		assertEquals("Search: Showing All|Category: Showing All|Location: All Locations|Sort by: Nearest", Ui.items(menuKey(main)));
		Ui.tap(header(main, home, 2, R.id.list_plain), "Penang");
		assertEquals("Serene Spa", Ui.names(Ui.homeRows(home, 1)));
		Ui.tap(header(main, home, 1, R.id.list_plain1), "Food & Beverage");
		Ui.tap(subCategories(main), "Cafe");
		assertEquals("Kopi Corner", Ui.names(Ui.homeRows(home, 1)));
		// Picking a category puts the location back to All Locations, so the Penang filter set
		// earlier no longer applies.
		assertEquals("Nearby Merchants|Cafe|All Locations", headerText(home));

		Ui.tap(menuKey(main), "Reset All");
		assertEquals("Kopi Corner,Dim Sum Palace,Gadget Hub,Roti Bakehouse,Serene Spa", Ui.names(Ui.homeRows(home, 5)));
	}
}
