package com.solnovan.mygp_android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowDialog;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import backend.StandInServer;

/** Test helpers: runs the main looper while loopj answers from its threads, and finds views by text. */
public final class Ui {
	private Ui() {}

	private static StandInServer server;

	/** Starts the backend stand-in on a free port and points the app's service and web page addresses at it. */
	public static StandInServer startBackend() {
		server = StandInServer.start(0);
		System.setProperty("mygp.service", "http://127.0.0.1:" + server.port() + "/");
		System.setProperty("mygp.web", "http://127.0.0.1:" + server.port() + "/");
		return server;
	}

	/** The device has granted the app its location permissions (no permission request screen opens). */
	public static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Launches the app as a guest: LandingActivity, "Skip", the policy's "I Agree", then the MainActivity it starts. */
	public static MainActivity startAsGuest() {
		settle();
		LandingActivity landing = show(Robolectric.buildActivity(LandingActivity.class));
		ViewPager pager = (ViewPager) landing.findViewById(R.id.viewPager);
		pager.setCurrentItem(1, false);
		run(100);
		withText(landing.getWindow().getDecorView(), "Skip").performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return (MainActivity) startNext(landing);
	}

	/** Launches the app with a member saved by an earlier login: LandingActivity loads the member again and starts MainActivity. */
	public static MainActivity startAsMember(String memID) throws Exception {
		settle();
		General general = new General();
		general.Session_SetMemID(RuntimeEnvironment.getApplication(), memID);
		general.Session_SetMemInfor(RuntimeEnvironment.getApplication(), new JSONObject().put("mem_ID", memID));
		LandingActivity landing = show(Robolectric.buildActivity(LandingActivity.class));
		waitUntil("the member is loaded", () -> shadowOf(landing).peekNextStartedActivity() != null);
		return (MainActivity) startNext(landing);
	}

	/** Starts MainActivity with the intent the host hands it (a tapped link), once earlier answers have arrived, as the start helpers do. */
	public static MainActivity startMain(Intent intent) {
		settle();
		return show(Robolectric.buildActivity(MainActivity.class, intent));
	}

	/** The screens started through these helpers, and the application (one per test) they ran in. */
	private static final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();
	private static Object shownIn;

	private static <T extends Activity> T show(ActivityController<T> controller) {
		shown.add(controller);
		shownIn = RuntimeEnvironment.getApplication();
		return controller.setup().get();
	}

	/**
	 * Before a start: lets answers to earlier requests arrive, then closes an earlier test's screens, so neither can
	 * reach the new screens' shared lists.
	 */
	private static void settle() {
		for (int quiet = 0, n = 0; quiet < 6 && n < 200; n++) {
			run(50);
			quiet = server.inFlight() == 0 ? quiet + 1 : 0;
		}
		if (shownIn == RuntimeEnvironment.getApplication()) return;
		for (ActivityController<?> c : shown) {
			try {
				c.destroy();
			} catch (RuntimeException alreadyClosed) {
				// finished by the app itself
			}
		}
		shown.clear();
		run(50);
	}

	/** Creates and resumes the next activity that the given one started (skipping requests without a component). */
	public static Activity startNext(Activity from) {
		Intent next;
		while ((next = shadowOf(from).getNextStartedActivity()) != null && next.getComponent() == null) {}
		if (next == null) fail("no activity started by " + from.getClass().getSimpleName());
		try {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return show(Robolectric.buildActivity(type, next));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks a dialog button and lets the click's message run. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		run(100);
	}

	/** Runs the main looper (and its clock, by small steps) until the condition holds, or fails after 60 s (wall clock: the machine may be busy). */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (Exception e) {
				// not there yet
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		fail("timed out waiting for: " + what);
	}

	/** Lets the main looper run for a while of its clock. */
	public static void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** The first shown TextView (or Button) under root whose text equals the given text, or null. */
	public static TextView withText(View root, String text) {
		for (TextView v : texts(root)) {
			if (v.getText().toString().equals(text)) return v;
		}
		return null;
	}

	/** All texts under a view (shown or not), joined by "|": for list rows made outside a window. */
	public static String allText(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder out = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = allText(g.getChildAt(i));
				if (t.length() > 0) out.append(out.length() > 0 ? "|" : "").append(t);
			}
		}
		return out.toString();
	}

	/** The shown TextViews under root that are on screen, in layout order. */
	public static List<TextView> texts(View root) {
		List<TextView> out = new ArrayList<TextView>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<TextView> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) out.add((TextView) v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** Title and message of each alert (progress dialogs too) shown so far in this test, as "title: message", oldest first. */
	public static List<String> alerts() {
		List<String> out = new ArrayList<String>();
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) out.add(shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
		}
		return out;
	}

	/** Logs in on the LandingActivity the main screen started for a result, and hands the result back to the main screen. */
	public static void loginForResult(Activity main, String number, String password) {
		Intent request = shadowOf(main).peekNextStartedActivity();
		LandingActivity landing = (LandingActivity) startNext(main);
		((ViewPager) landing.findViewById(R.id.viewPager)).setCurrentItem(2, false);
		run(200);
		((EditText) landing.findViewById(R.id.txtUsername)).setText(number);
		((EditText) landing.findViewById(R.id.txtPassword)).setText(password);
		landing.findViewById(R.id.btnLogin).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil("the login finishes", () -> landing.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(landing).getResultCode(), shadowOf(landing).getResultIntent());
		run(100);
	}

	/** Taps a row of the left drawer (row 0 is the profile header) and lets its work run. */
	public static void drawer(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.left_drawer);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		run(100);
	}

	/** Taps the item with this text in the popup menu shown last. */
	public static void popupItem(String text) {
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (allText(list.getAdapter().getView(i, null, list)).equals(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				run(100);
				return;
			}
		}
		fail("no popup item " + text);
	}

	/** The activity goes to the background and comes back (onPause, then onResume). */
	public static void pauseAndResume(Activity activity) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		run(100);
	}

	/** Answers the shown "Member Login" question with "Login / Sign Up", then logs in as loginForResult does. */
	public static void logIn(MainActivity main, String number, String password) {
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		loginForResult(main, number, password);
	}

	/** The home screen (FirstFragment) once Back has closed the first-run tutorial shown over it. */
	public static Fragment home(MainActivity main) {
		waitUntil("the first-run tutorial", () -> main.getSupportFragmentManager().getBackStackEntryCount() > 0);
		main.onBackPressed();
		run(100);
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** The home list, inside its pull-to-refresh frame. */
	public static ListView homeList(Fragment home) {
		return ((PullToRefreshListView) home.getView().findViewById(R.id.listvoucher)).getRefreshableView();
	}

	/** The texts of the home list's cards once its loader is gone and it shows count cards (headers and footers left out). */
	public static List<String> homeRows(Fragment home, int count) {
		ListView list = homeList(home);
		waitUntil(count + " cards", () -> home.getView().findViewById(R.id.prgLoad).getVisibility() == View.INVISIBLE && (cards(list) == null ? 0 : cards(list).getCount()) == count);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < count; i++) rows.add(allText(cards(list).getView(i, null, list)));
		return rows;
	}

	private static ListAdapter cards(ListView list) {
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The showing AlertDialog whose title starts with this text, or null. */
	public static AlertDialog shown(String title) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith(title)) return (AlertDialog) d;
		}
		return null;
	}

	/** Lets the main looper run for a while of its clock, drawing the activity's window every 50 ms as a screen does (animated scrolls move on draw). */
	public static void draw(Activity activity, long millis) {
		View root = activity.getWindow().getDecorView();
		android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
		for (long t = 0; t < millis; t += 50) {
			run(50);
			root.draw(new android.graphics.Canvas(frame));
		}
	}

	/** Taps the home header's menu cell and, in the chooser it opens, the named menu; returns the chooser's menu names joined by "|". */
	public static String homeMenu(Fragment home, String name) {
		android.widget.GridView header = (android.widget.GridView) home.getView().findViewById(R.id.gvHeader);
		header.performItemClick(header.getChildAt(0), 0, 0);
		android.widget.GridView menus = (android.widget.GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridSimple);
		String names = "";
		int chosen = -1;
		for (int i = 0; i < menus.getCount(); i++) {
			String menu = allText(menus.getAdapter().getView(i, null, menus));
			names += (i > 0 ? "|" : "") + menu;
			if (menu.equals(name)) chosen = i;
		}
		if (chosen < 0) fail("no menu " + name + " in " + names);
		menus.performItemClick(menus.getAdapter().getView(chosen, null, menus), chosen, chosen);
		run(100);
		return names;
	}

	/** The texts of a list's or grid's rows, joined by "|". */
	public static String items(android.widget.AbsListView list) {
		String out = "";
		for (int i = 0; i < list.getCount(); i++) out += (i > 0 ? "|" : "") + allText(list.getAdapter().getView(i, null, list));
		return out;
	}

	/** Taps the row of a list that shows this text. */
	public static void tap(android.widget.AbsListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (allText(row).equals(text)) {
				list.performItemClick(row, i, i);
				run(100);
				return;
			}
		}
		fail("no row " + text + " in " + items(list));
	}

	/** The list of the popup menu shown last. */
	public static ListView popup() {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null || !popup.isShowing()) fail("no popup menu");
		return (ListView) popup.getContentView();
	}

	/** The device's location providers report this place. */
	public static void standAt(double lat, double lng) {
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** The names of the cards of homeRows, as each card's first text shows them, joined by ",". */
	public static String names(List<String> rows) {
		String out = "";
		for (String row : rows) out += (out.isEmpty() ? "" : ",") + row.replaceFirst("^Reload\\|", "").split("\\|")[0];
		return out;
	}

	/** The fragment MainActivity shows in its content frame. */
	public static Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Waits for the dialog with this title, taps its positive button and returns its message. */
	public static String ok(String title) {
		waitUntil("the dialog " + title, () -> shown(title) != null);
		AlertDialog dialog = shown(title);
		String message = String.valueOf(shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		return message;
	}
}
