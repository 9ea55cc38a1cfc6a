/*
 * Opens the map activity MapStart_v2 from three entry points and checks its markers and camera:
 * the Locator drawer row, a merchant's More tab, and one branch row. openMap takes the intent that
 * the main activity just started and seeds a last known GPS fix at LAT, LNG before the activity is
 * set up. It then waits for getMapAsync to hand over the map. assertCamera compares the camera
 * target within 1e-9 and the zoom exactly. tab finds a child fragment of the current screen by
 * type, once it has a view.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solnovan.mygp_android.fragments.MerchantGPSFragment;
import com.solnovan.mygp_android.fragments.MerchantMoreFragment;


/** The map screen in its three modes: the Locator's places near the device, a merchant's branches, and one branch. */
public class MapTest extends BackendTest {
	/**
	 * The device's position, seeded by openMap. The Locator map must centre on it at zoom 15.
	 */
	private static final double LAT = 3.139, LNG = 101.6869;
	@Test
	public void locatorRowPlacesTheMarkersNearTheDevice() {
		MainActivity main = Ui.startAsGuest();
		Ui.drawer(main, 2);
		GoogleMap map = openMap(main);
		Ui.waitUntil("the markers", () -> map.getMarkers().size() == 8);
		assertEquals("Dim Sum Palace - Chinatown", map.getMarkers().get(0).getTitle());
		// The snippet joins the address with the branch's distance from the device.
		assertEquals("45 Jalan Sultan, 50000 Kuala Lumpur 1.3 km", map.getMarkers().get(0).getSnippet());
		assertEquals("Serene Spa - Gurney", map.getMarkers().get(7).getTitle());
		assertCamera(map, LAT, LNG, 15);
	}

	@Test
	public void aMerchantsMoreTabMapsItsBranchesAndABranchMapsItself() {
		MainActivity main = Ui.startAsGuest();
		Ui.drawer(main, 4);
		// The news list sits inside a pull-to-refresh wrapper, so the inner ListView comes from
		// getRefreshableView.
		ListView news = ((PullToRefreshListView) main.getFragmentNow().getView().findViewById(R.id.listnews)).getRefreshableView();
		Ui.waitUntil("the news rows", () -> news.getAdapter().getCount() > 3);
		news.performItemClick(news.getAdapter().getView(2, null, news), 2, 2);
		Ui.run(100);
		main.findViewById(R.id.btnViewMerchant_news).performClick();
		Ui.popupItem("View This Merchant");
		// View This Merchant opens the merchant's tabs, and the test waits until the More tab
		// exists with a view.
		Ui.waitUntil("the merchant's tabs", () -> tab(main, MerchantMoreFragment.class) != null);

		tab(main, MerchantMoreFragment.class).getView().findViewById(R.id.btnShowMap).performClick();
		GoogleMap branches = openMap(main);
		Ui.waitUntil("the branches", () -> branches.getMarkers().size() == 2);
		assertEquals("Kopi Corner - Bangsar", branches.getMarkers().get(0).getTitle());
		assertEquals("Kopi Corner - KLCC", branches.getMarkers().get(1).getTitle());
		// A merchant's branch map centres on coordinates other than the device's, at the same zoom
		// of 15.
		assertCamera(branches, 3.1579, 101.7123, 15);

		ListView list = (ListView) tab(main, MerchantGPSFragment.class).getView().findViewById(R.id.list_normal);
		Ui.waitUntil("the branch rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Show on Map from a branch row gives a single marker titled with the merchant and the
		// branch name as its snippet. The camera centres on that branch at zoom 20.
		Ui.popupItem("Show on Map");
		GoogleMap one = openMap(main);
		Ui.waitUntil("the branch", () -> one.getMarkers().size() == 1);
		Marker branch = one.getMarkers().get(0);
		assertEquals("Kopi Corner", branch.getTitle());
		assertEquals("Bangsar", branch.getSnippet());
		assertCamera(one, 3.1296, 101.671, 20);
	}

	/** Builds the map screen main started, on a device at LAT, LNG, and returns its map once ready. */
	private static GoogleMap openMap(MainActivity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MapStart_v2.class.getName(), next.getComponent().getClassName());
		ActivityController<MapStart_v2> controller = Robolectric.buildActivity(MapStart_v2.class, next);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LNG);
		here.setTime(System.currentTimeMillis());
		// The fix is set after the activity object exists but before setup runs its lifecycle, so
		// the screen finds it when it first asks for a location.
		shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MapStart_v2 screen = controller.setup().get();
		// A one-element array lets the lambda store the map, because it can only capture
		// effectively final locals.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		Ui.waitUntil("the map", () -> map[0] != null);
		return map[0];
	}

	private static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
		CameraPosition camera = map.getCameraPosition();
		assertEquals(lat, camera.target.latitude, 1e-9);
		assertEquals(lng, camera.target.longitude, 1e-9);
		// A delta of 0 makes the zoom check exact.
		assertEquals(zoom, camera.zoom, 0);
	}

	private static Fragment tab(MainActivity main, Class<? extends Fragment> type) {
		for (Fragment f : Ui.current(main).getChildFragmentManager().getFragments()) {
			// Fragments without a view are skipped, so a tab is returned only once it has been
			// built.
			if (type.isInstance(f) && f.getView() != null) return f;
		}
		return null;
	}
}
