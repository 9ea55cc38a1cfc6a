/*
 * Walks the screens around the app's content: the policy dialog and the tutorial reached from the
 * drawer, and the About and how-to pages loaded from the test server. It also covers the location
 * prompt on LandingActivity and the Back key. Ui.drawer reaches rows by position: 5 is Messages, 7
 * the tutorial, 8 About and 10 the privacy policy. walkTutorial pages a three-image tutorial to
 * its end. One test repoints the mygp.service property so the tutorial's answer cannot be read,
 * and restores it in a finally block.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;

import com.solnovan.mygp_android.fragments.FirstFragment;
import com.solnovan.mygp_android.fragments.HowToFragment;
import com.solnovan.mygp_android.fragments.PMFragment;
import com.solnovan.mygp_android.fragments.PhotoGalleryFullFragment;
import com.solnovan.mygp_android.fragments.PointListFragment;


/** The shell: privacy policy, tutorial, About and how-to pages, location settings, and Back with the exit question. */
public class ShellTest extends BackendTest {
	@Test
	public void privacyPolicyRowShowsTheRawPrivacyPage() {
		MainActivity main = Ui.startAsGuest();
		Ui.drawer(main, 10);
		AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Privacy Policy", shadowOf(policy).getTitle().toString());
		// The policy dialog closes only through its button and shows the packaged raw HTML page.
		assertFalse(shadowOf(policy).isCancelable());
		assertEquals("file:///android_res/raw/privacypolicy.html", shadowOf((WebView) shadowOf(policy).getView()).getLastLoadedUrl());
		Ui.click(policy, DialogInterface.BUTTON_POSITIVE);
		assertFalse(policy.isShowing());
	}

	@Test
	public void theFirstRunTutorialAndHowToUsePageThroughTheImagesAndClose() {
		MainActivity main = Ui.startAsGuest();
		// A guest's first start opens on the tutorial, and the action bar is showing once it
		// closes.
		assertTrue(main.getFragmentNow() instanceof PhotoGalleryFullFragment);
		walkTutorial(main);
		assertTrue(main.getActionBar().isShowing());

		Ui.drawer(main, 7);
		assertTrue(main.getFragmentNow() instanceof PhotoGalleryFullFragment);
		walkTutorial(main);
		// Reached from the drawer, the tutorial closes to the home screen.
		assertTrue(main.getFragmentNow() instanceof FirstFragment);

		// An answer that can't be read leaves the tutorial without pages: Next still leaves it.
		String service = System.getProperty("mygp.service");
		// The tutorial request now goes to the img path under the service base, whose answer holds
		// no images.
		System.setProperty("mygp.service", service + "img/");
		try {
			Ui.drawer(main, 7);
			// The progress dialog closing means the answer has been handled.
			Ui.waitUntil("the tutorial's answer", () -> !ShadowDialog.getLatestDialog().isShowing());
			main.getFragmentNow().getView().findViewById(R.id.btnNext).performClick();
			Ui.run(100);
		} finally {
			// Restores the base URL even if the steps fail, so the following steps and tests reach
			// the service.
			System.setProperty("mygp.service", service);
		}
		assertTrue(main.getFragmentNow() instanceof FirstFragment);
	}

	@Test
	public void aboutRowLoadsTheAboutPageAndTheMemberCardHowToLoadsItsText() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		Ui.drawer(main, 8);
		assertTrue(main.getFragmentNow() instanceof HowToFragment);
		WebView about = (WebView) main.getFragmentNow().getView().findViewById(R.id.webView_howto);
		// About loads the test server's page/aboutus URL into the web view.
		Ui.waitUntil("the about page", () -> ("http://127.0.0.1:" + server.port() + "/page/aboutus").equals(shadowOf(about).getLastLoadedUrl()));

		// The header's QR button opens the point list, whose how-to button shows its text loaded
		// as HTML.
		main.findViewById(R.id.btnQR).performClick();
		Ui.run(100);
		assertTrue(main.getFragmentNow() instanceof PointListFragment);
		main.getFragmentNow().getView().findViewById(R.id.btnHowTo).performClick();
		Ui.run(100);
		assertTrue(main.getFragmentNow() instanceof HowToFragment);
		WebView howTo = (WebView) main.getFragmentNow().getView().findViewById(R.id.webView_howto);
		Ui.waitUntil("the how-to text", () -> shadowOf(howTo).getLastLoadDataWithBaseURL().data.contains("<h3>How to use</h3>"));
	}

	@Test
	public void withLocationOffTheSettingsAlertLeadsToTheSystemLocationSettings() {
		// With location off, LandingActivity asks at once whether to open the settings.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location is not enabled. Do you want to go to the settings?", shadowOf(alert).getMessage().toString());
		Ui.click(alert, DialogInterface.BUTTON_POSITIVE);
		// Yes starts LocationSettingActivity.
		LocationSettingActivity settings = (LocationSettingActivity) Ui.startNext(landing);

		settings.findViewById(R.id.btnLocationAccess).performClick();
		// Its button opens the system location settings, and the home item finishes it.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void backPopsScreensAndOnTheHomeScreenAsksBeforeClosingTheApp() {
		MainActivity main = Ui.startAsGuest();
		// Back from the first-run tutorial lands on the home screen, and Back from Messages
		// returns to it.
		main.onBackPressed();
		assertTrue(main.getFragmentNow() instanceof FirstFragment);
		Ui.drawer(main, 5);
		assertTrue(main.getFragmentNow() instanceof PMFragment);
		main.onBackPressed();
		assertTrue(main.getFragmentNow() instanceof FirstFragment);
		main.onBackPressed();
		// Back on the home screen asks before exiting.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm exit?", shadowOf(exit).getTitle().toString());
		Ui.click(exit, DialogInterface.BUTTON_POSITIVE);
		Intent close = shadowOf(main).peekNextStartedActivity();
		// Exit restarts MainActivity with CLEAR_TOP and the EXIT extra set, and that instance
		// finishes itself.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(close.getBooleanExtra("EXIT", false));
		assertTrue(Ui.startNext(main).isFinishing());
	}

	/** The tutorial shows Apps_HowToImageGet's three images: Next, Next, then "Start Browsing" closes it. */
	private static void walkTutorial(MainActivity main) {
		ViewPager pager = (ViewPager) main.getFragmentNow().getView().findViewById(R.id.pager);
		// The images come from the service, so the pager has no adapter until they arrive.
		Ui.waitUntil("the tutorial images", () -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		Button next = (Button) main.getFragmentNow().getView().findViewById(R.id.btnNext);
		next.performClick();
		Ui.run(100);
		// After the first Next the label stays Next; after the second the pager is on the last
		// image, index 2, and the label changes.
		assertEquals("Next", next.getText().toString());
		next.performClick();
		Ui.run(100);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Start Browsing", next.getText().toString());
		next.performClick();
		Ui.run(100);
	}
}
