/*
 * Walks the landing activity from its slides to a guest session. The checks cover three slides
 * that advance on their own, the author image loaded asynchronously with the about page's address
 * as its tag, and a third page with the login fields. Skip sits on the second page, and it leads
 * through the policy dialog to the main activity. The launched main activity must hold the guest
 * member id "-1" and show the expected drawer rows.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solnovan.mygp_android.widget.ParallaxViewPager;


/** The launch job: the landing slides, the login page, and a guest's way into the home screen. */
public class LaunchTest extends BackendTest {
	@Test
	public void guestSkipsThePolicyIntoTheHomeScreenWithItsDrawerRows() {
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		ParallaxViewPager pager = (ParallaxViewPager) landing.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		android.view.View author = landing.findViewById(R.id.imgAuthor);
		// The author image loads asynchronously, so the test waits for it before checking the tag.
		Ui.waitUntil("the author image and its page", () -> ((android.widget.ImageView) author).getDrawable() != null);
		assertEquals("http://127.0.0.1:" + server.port() + "/page/aboutus", author.getTag());
		Ui.waitUntil("the slides move on to the welcome page", () -> pager.getCurrentItem() == 1);

		// setCurrentItem with false jumps straight to the page without a scroll animation.
		pager.setCurrentItem(2, false);
		Ui.run(200);
		EditText phone = (EditText) landing.findViewById(R.id.txtUsername);
		assertTrue(phone.isShown());
		assertNotNull(landing.findViewById(R.id.txtPassword));

		pager.setCurrentItem(1, false);
		Ui.run(200);
		Ui.withText(landing.getWindow().getDecorView(), "Skip").performClick();
		AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("I Agree", policy.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.run(100);

		// Agreeing to the policy must start the main activity.
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("-1", new General().Session_GetMemID(landing));
		// Building the main activity from that same intent reproduces the launch that the landing
		// screen requested.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListAdapter rows = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
		StringBuilder labels = new StringBuilder();
		// Each row is built without a parent and its labels are joined with '/'. contains still
		// passes if other rows come before or after this run.
		for (int i = 0; i < rows.getCount(); i++) labels.append(Ui.allText(rows.getView(i, null, null))).append('/');
		assertTrue(labels.toString(), labels.toString().contains("Home/Locator/My Vouchers/News/Messages/Settings/How to Use/About Us"));
	}
}
