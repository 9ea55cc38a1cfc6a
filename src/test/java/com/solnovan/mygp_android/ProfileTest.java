/*
 * Drives the profile screen of a running MainActivity against the backend that BackendTest sets
 * up. Each test opens the screen from the drawer header's profile button and acts on its views. It
 * then checks the alerts, the drawer, the stored session and the server's member record. The fb.*
 * system properties feed the Facebook step, and reset clears them all and logs out of LoginManager
 * before every test, so a test that sets none gets the cancelled login. Saving and linking answer
 * asynchronously, so the checks on them wait through Ui.waitUntil.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.solnovan.mygp_android.fragments.MyProfileFragment;


/** My profile from the drawer's profile button: the stored member, the date picker, Save, and the Facebook link. */
public class ProfileTest extends BackendTest {
	/**
	 * Every Facebook property a test may set; reset clears each one so one test's values never
	 * reach the next.
	 */
	private static final String[] FB = {"fb.id", "fb.name", "fb.email", "fb.birthday", "fb.gender", "fb.link"};
	@Before
	public void reset() {
		for (String p : FB) System.clearProperty(p);
		LoginManager.getInstance().logOut();
	}

	@Test
	public void profileShowsTheMemberAndSavesTheEditedOnes() throws Exception {
		MainActivity main = Ui.startAsMember("1");
		View profile = openProfile(main);
		assertEquals("Aina Rahman", text(profile, R.id.txtFullName));
		assertEquals("aina@example.com", text(profile, R.id.txtEmail));
		assertEquals(R.id.rdFemale, ((RadioGroup) profile.findViewById(R.id.rdGender)).getCheckedRadioButtonId());
		// The birthday button shows the stored date day first.
		assertEquals("18/04/1992", text(profile, R.id.btnBday));

		profile.findViewById(R.id.btnBday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is March and the button then reads
		// 14/03/1990.
		picker.updateDate(1990, 2, 14);
		Ui.click(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("14/03/1990", text(profile, R.id.btnBday));
		((EditText) profile.findViewById(R.id.txtFullName)).setText("Aina Binti Rahman");
		((RadioGroup) profile.findViewById(R.id.rdGender)).check(R.id.rdMale);
		profile.findViewById(R.id.btnSave).performClick();

		Ui.waitUntil("the profile is saved", () -> Ui.alerts().contains("Success: Profile Updated!"));
		// drawerHeader builds a fresh header view on each call, so polling it sees the new name
		// once the save has gone through.
		Ui.waitUntil("the drawer name follows", () -> "Aina Binti Rahman".equals(((TextView) drawerHeader(main).findViewById(R.id.lblUserName)).getText().toString()));
		assertEquals("Aina Binti Rahman", new General().Session_GetMemInfor(main).getString("mem_FullName"));
		// The session keeps the date month first, so the same 14 March 1990 is stored as
		// 03/14/1990.
		assertEquals("03/14/1990", new General().Session_GetMemInfor(main).getString("mem_DOB"));
		assertEquals("Male", new General().Session_GetMemInfor(main).getString("mem_Gender"));
	}

	@Test
	public void saveRefusesEmptyFields() throws Exception {
		MainActivity main = Ui.startAsMember("2");
		View profile = openProfile(main);
		((EditText) profile.findViewById(R.id.txtEmail)).setText("");
		profile.findViewById(R.id.btnSave).performClick();
		// A fixed wait rather than waitUntil, since the check is that the saving alert never
		// appears.
		Ui.run(500);
		assertTrue(Ui.alerts().contains("Error: Please fill up all your information!"));
		assertFalse(Ui.alerts().contains(": Saving your information..."));
		// Member 2's stored email is unchanged, so nothing was saved.
		assertEquals("daniel@example.com", new General().Session_GetMemInfor(main).getString("mem_Email"));
	}

	@Test
	public void facebookConnectsTheAccountThenDisconnects() throws Exception {
		// fb.gender stays unset in this test.
		System.setProperty("fb.id", "100042");
		System.setProperty("fb.name", "Aina FB");
		System.setProperty("fb.email", "aina.fb@example.com");
		System.setProperty("fb.birthday", "04/18/1992");
		System.setProperty("fb.link", "https://www.facebook.com/aina.fb");
		MainActivity main = Ui.startAsMember("1");
		View profile = openProfile(main);
		Button fb = (Button) profile.findViewById(R.id.btnFB);
		assertEquals("Use Facebook profile picture", fb.getText().toString());
		fb.performClick();
		// The button's label flips once the link completes, which is the signal that the server
		// record is written.
		Ui.waitUntil("the profile is linked", () -> fb.getText().toString().equals("Disconnect Facebook"));
		assertTrue(Ui.alerts().contains(": Connecting Facebook..."));
		String social = server.member("1");
		// The server's record of member 1 must carry the Facebook id twice, as id and userId, plus
		// the picture URL built from that id.
		for (String part : new String[] {"\"id\":\"100042\"", "\"userId\":\"100042\"", "\"name\":\"Aina FB\"", "\"link\":\"https://www.facebook.com/aina.fb\"",
				"\"dob\":\"04/18/1992\"", "\"pic\":\"https://graph.facebook.com/100042/picture?type=normal&return_ssl_results=1\""}) {
			assertTrue(social, social.contains(part));
		}
		assertEquals("Aina FB", new General().Session_GetMemInfor(main).getString("mem_SocialName"));
		// The session's picture points at the local test server, not at the Graph URL stored on
		// the backend.
		assertTrue(new General().Session_GetMemInfor(main).getString("SocialProfilePic").startsWith("http://127.0.0.1:"));

		fb.performClick();
		Ui.run(100);
		assertEquals("Use Facebook profile picture", fb.getText().toString());
		assertTrue(Ui.alerts().contains(": Disconnecting Facebook..."));
		// Disconnecting sets the stored social-connect flag back to 0 and closes the progress
		// dialog.
		assertEquals(0, new General().Session_GetSocialConnect(main));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void facebookLoginWithoutAnAccountIsCancelled() throws Exception {
		// No fb.* property is set here, so the login is cancelled: the progress dialog opens on
		// the click, closes within 100 ms, and nothing is linked.
		MainActivity main = Ui.startAsMember("1");
		View profile = openProfile(main);
		Button fb = (Button) profile.findViewById(R.id.btnFB);
		fb.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Ui.run(100);
		assertFalse(progress.isShowing());
		assertEquals("Use Facebook profile picture", fb.getText().toString());
		assertEquals(0, new General().Session_GetSocialConnect(main));
	}

	private static View drawerHeader(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Row 0 of the left drawer's adapter is the header holding the profile button and the user
		// name.
		return drawer.getAdapter().getView(0, null, drawer);
	}

	private static View openProfile(MainActivity main) {
		drawerHeader(main).findViewById(R.id.btnPro).performClick();
		Ui.run(100);
		// The profile screen replaces whatever fragment sits in the content container.
		Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(profile instanceof MyProfileFragment);
		return profile.getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
