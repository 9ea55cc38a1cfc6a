/*
 * Tests News from drawer row 4 as a guest: the list, a news item's detail, and the failure text
 * when the service cannot be reached. viewCount calls the app's own
 * General.Apps_MemberGroupMsgGet, converts the XML reply with XMLtoJsonArray and reads ViewCnt for
 * one ID, so counts can be compared before and after the detail opens. The detail's
 * btnViewMerchant_news opens a popup whose Share and View This Merchant items are picked with
 * Ui.popupItem.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.fragments.MerchantInfoFragment;
import com.solnovan.mygp_android.fragments.NewsDetailFragment;
import com.solnovan.mygp_android.fragments.NewsFragment;


/** News: the drawer's list, a news item's detail with its view count, share and merchant, and a failed load. */
public class NewsTest extends BackendTest {
	@Test
	public void newsRowOpensItsDetailWhichCountsAViewSharesAndShowsItsMerchant() throws Exception {
		server.set("merchants", "4", "logo", "");   // a merchant without a logo
		MainActivity main = Ui.startAsGuest();
		// The count is read before the detail opens; the later wait expects exactly one more view.
		int views = viewCount("3");
		Ui.drawer(main, 4);
		assertTrue(main.getFragmentNow() instanceof NewsFragment);
		ListView list = ((PullToRefreshListView) main.getFragmentNow().getView().findViewById(R.id.listnews)).getRefreshableView();
		Ui.waitUntil("the news rows", () -> list.getAdapter().getCount() > 3);
		// Position 0 is the pull-to-refresh header, so news rows start at 1; each row joins the
		// title and the cut-off start of the body with '|'.
		assertEquals("Year-end trade-in|Trade in your old phone for up", Ui.allText(list.getAdapter().getView(1, null, list)));
		assertEquals("Kopi Corner opens in Bangsar|Our second cafe is now open at", Ui.allText(list.getAdapter().getView(2, null, list)));

		// Row 1 is news 3, whose view count is checked once its detail shows.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Ui.run(100);
		Fragment detail = main.getFragmentNow();
		assertTrue(detail instanceof NewsDetailFragment);
		assertEquals("Year-end trade-in", text(detail, R.id.lblTitle_news));
		assertEquals("Gadget Hub", text(detail, R.id.lblMerchantName_news));
		// The body is loaded as data, so the last loadDataWithBaseURL call holds the full text
		// that the list row cut short.
		String body = shadowOf((WebView) detail.getView().findViewById(R.id.webView_news)).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("Trade in your old phone for up to RM300 credit"));
		Ui.waitUntil("the view is counted", () -> viewCount("3") == views + 1);

		detail.getView().findViewById(R.id.btnViewMerchant_news).performClick();
		Ui.popupItem("Share");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.startsWith("Hey, check out: Year-end trade-in - http://m.pointly.example/mr/mad.aspx?m=gadgethub&g=3"));

		// The button is tapped again so that a popup is open for the next item.
		detail.getView().findViewById(R.id.btnViewMerchant_news).performClick();
		Ui.popupItem("View This Merchant");
		assertTrue(main.getFragmentNow() instanceof MerchantInfoFragment);
		Ui.waitUntil("the merchant's name and phone", () -> text(main.getFragmentNow(), R.id.lblMerchantName).equals("Gadget Hub")
				&& main.getFragmentNow().getView().findViewById(R.id.btnCall).isShown());
	}

	@Test
	public void aNewsListThatCannotLoadAsksToCheckTheInternet() {
		MainActivity main = Ui.startAsGuest();
		// The old value is put back in finally, so later tests keep the working backend even if
		// the wait fails.
		String service = System.getProperty("mygp.service");
		System.setProperty("mygp.service", "http://127.0.0.1:1/");
		try {
			Ui.drawer(main, 4);
			Ui.waitUntil("the failure text", () -> text(main.getFragmentNow(), R.id.lblMsg).equals("Please check your internet status and try again!"));
		} finally {
			System.setProperty("mygp.service", service);
		}
	}

	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** The news item's view count as the backend lists it. */
	private static int viewCount(String newsID) throws Exception {
		// onSuccess fills the one-element array, which lets the anonymous handler write the reply;
		// a request that never succeeds leaves it null, and the wait never ends.
		String[] reply = new String[1];
		new General().Apps_MemberGroupMsgGet("-1", "-1", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				reply[0] = response;
			}
		});
		Ui.waitUntil("the news list", () -> reply[0] != null);
		JSONArray rows = new General().XMLtoJsonArray(reply[0]);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// IDs are compared as strings; if no row has the ID, an AssertionError names it.
			if (row.getString("ID").equals(newsID)) return row.getInt("ViewCnt");
		}
		throw new AssertionError("no news " + newsID);
	}
}
