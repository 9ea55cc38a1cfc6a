/*
 * Drives the app's account screens in Robolectric against the test server that BackendTest starts,
 * and checks dialogs, started intents and the member session that General stores. Each test builds
 * its activities directly, clicks views, then answers alerts in the order the screens show them.
 * Login and Register both show the policy alert first, and the helpers logIn and openRegister
 * assume that order. Results between activities are handed back with receiveResult. The helpers
 * read only the latest alert or the currently shown dialogs, so each check must come after the
 * click that opens the dialog it expects.
 */
package com.solnovan.mygp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovan.mygp_android.fragments.SettingsFragment;


/** The account jobs: re-login at launch, login, forgotten password, registration with SMS code, the member-only gate, logout. */
public class AccountTest extends BackendTest {
	/**
	 * Used only for its Session_ accessors, which take a context, so one instance serves every
	 * test in the class.
	 */
	private final General general = new General();

	@Test
	public void launchWithSavedMemberLoadsItAndNamesItInTheDrawer() throws Exception {
		// startAsMember("1") launches with member 1 already saved; the launch must both store the
		// member's info and put the name in the drawer.
		MainActivity main = Ui.startAsMember("1");
		assertEquals("Aina Rahman", general.Session_GetMemInfor(main).getString("mem_FullName"));
		assertEquals("Aina Rahman", text(main, R.id.lblUserName));
		// The landing's progress dialog must be closed once the member is loaded; spinning counts
		// only progress dialogs belonging to a LandingActivity.
		assertFalse("no progress dialog of the landing stays", spinning(LandingActivity.class));
	}

	@Test
	public void anExitRequestOpensNothingAndASavedMemberTheServerLacksStaysOnTheLanding() throws Exception {
		// Saves member ID 99 with info holding only that ID; the server has no such member, so the
		// landing's re-login must fail.
		general.Session_SetMemID(RuntimeEnvironment.getApplication(), "99");
		general.Session_SetMemInfor(RuntimeEnvironment.getApplication(), new JSONObject().put("mem_ID", "99"));
		// With the EXIT extra the landing finishes at once, and the empty alert list shows it
		// never tried to load the saved member.
		LandingActivity exit = Robolectric.buildActivity(LandingActivity.class, new Intent().putExtra("EXIT", true)).setup().get();
		assertTrue(exit.isFinishing());
		assertEquals("no member is loaded", "[]", Ui.alerts().toString());

		// A plain launch with the same saved member does attempt the re-login, which ends in the
		// Login Fail alert with no spinner left and nothing started.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals("We unable to get your information, please try again!", Ui.ok("Login Fail"));
		assertFalse(spinning(LandingActivity.class));
		assertTrue(shadowOf(landing).peekNextStartedActivity() == null && shadowOf(exit).peekNextStartedActivity() == null);
	}

	@Test
	public void loginWithPrefixAndPasswordOpensTheHomeScreen() throws Exception {
		// A null intent gives an ordinary launch, not a login request for result.
		LandingActivity landing = loginPage(null);
		landing.findViewById(R.id.btnPhone).performClick();
		AlertDialog prefixes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select the country prefix", shadowOf(prefixes).getTitle().toString());
		ListAdapter rows = prefixes.getListView().getAdapter();
		// The prefix dialog has four rows and row 1 reads Singapore(+65); picking row 0 writes +60
		// on the button, all from the prefix list that loginPage waited for.
		assertEquals(4, rows.getCount());
		assertEquals("Singapore(+65)", Ui.allText(rows.getView(1, null, null)));
		shadowOf(prefixes).clickOnItem(0);
		assertEquals("+60", text(landing, R.id.btnPhone));

		logIn(landing, "0123456789", "secret");
		// The wait polls until the landing has started some activity; by then the login's progress
		// dialog must be gone and member 1's ID saved.
		Ui.waitUntil("MainActivity starts", () -> shadowOf(landing).peekNextStartedActivity() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the login's progress dialog
		assertEquals("1", general.Session_GetMemID(landing));
		// The activity the landing asked for is brought up with Ui.startNext, and it must show the
		// logged-in member's name in the drawer.
		MainActivity main = (MainActivity) Ui.startNext(landing);
		assertEquals("Aina Rahman", text(main, R.id.lblUserName));
	}

	@Test
	public void loginRefusesAnEmptyFieldWithoutARequestAndAWrongPassword() throws Exception {
		LandingActivity landing = loginPage(null);
		((TextView) landing.findViewById(R.id.txtUsername)).setText("123456789");
		landing.findViewById(R.id.btnLogin).performClick();
		assertEquals("Warning!/Please fill in all the required field!", alert());
		// Comparing the latest alert with the latest dialog of any kind shows whether anything
		// opened after the warning.
		assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());   // no policy, no progress

		// A wrong password goes through the policy step in logIn; the server's answer arrives
		// later, so the failure alert is polled for.
		logIn(landing, "123456789", "wrong");
		Ui.waitUntil("the login fails", () -> alert().equals("Login Fail/Please check your username/password and try again!"));
		assertFalse(general.Session_CheckMemberLogin(landing));
		// No member may be logged in afterwards, and any started intent must have no component, so
		// MainActivity was not opened.
		assertTrue(shadowOf(landing).peekNextStartedActivity() == null || shadowOf(landing).peekNextStartedActivity().getComponent() == null);
	}

	@Test
	public void forgotPasswordOpensTheSmsApp() {
		LandingActivity landing = loginPage(null);
		landing.findViewById(R.id.lnkForget).performClick();
		assertEquals("Forget Password?/Password get from SMS, Our system will help you send SMS!", alert());
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Agreeing starts an SMS compose intent: the vnd.android-dir/mms-sms type picks the
		// messaging app, and the sms_body and address extras carry the fixed text and number.
		Intent sms = shadowOf(landing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("pwd", sms.getStringExtra("sms_body"));
		assertEquals("60100000000", sms.getStringExtra("address"));
	}

	@Test
	public void registerVerifyBySmsCodeAndLoadTheNewMember() throws Exception {
		LandingActivity landing = loginPage(null);
		RegisterActivity register = openRegister(landing);
		register.findViewById(R.id.btnPhone).performClick();
		// Row 1 of the prefix dialog is +65, which goes into its own prefix field; together with
		// the number typed later the server sees +6581234567.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("+65", text(register, R.id.txtPhonePrefix));
		fill(register, "Mei Tan", "pass1", "pass1", "81234567", "81234567");
		register.findViewById(R.id.btnBday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month index 2 is the third month; the button shows it
		// as a short month name, while the stored mem_DOB is checked in the month/day/year form.
		picker.updateDate(1990, 2, 5);
		Ui.click(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("5 Mar 1990", text(register, R.id.btnBday));
		// Register shows the policy alert, then the phone confirmation; both must be accepted
		// before the request is sent.
		register.findViewById(R.id.btnReg).performClick();
		assertEquals("Personal Data Protection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Confirm your phone number/Please confirm that the verification code will be send to your phone number which is: 81234567", alert());
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The wait ends once VerifyActivity is asked for, and the register screen's progress
		// dialog must be dismissed by then.
		Ui.waitUntil("the code screen opens", () -> shadowOf(register).peekNextStartedActivity() != null);
		assertFalse(spinning(RegisterActivity.class));
		VerifyActivity verify = (VerifyActivity) Ui.startNext(register);
		// lastSmsCode reads the code the server last issued for the full number, so the test can
		// type it without receiving an SMS.
		String firstCode = server.lastSmsCode("+6581234567");

		// Resend makes the server issue a different code; the first code must then be refused and
		// the newest one accepted.
		verify.findViewById(R.id.btnResend).performClick();
		// The resend alert has an empty title, so alert() yields just a slash before the message.
		Ui.waitUntil("the resend message", () -> alert().equals("/The SMS will be send to you shortly."));
		assertFalse(firstCode.equals(server.lastSmsCode("+6581234567")));
		((TextView) verify.findViewById(R.id.txtVerifyCode)).setText(firstCode);
		verify.findViewById(R.id.btnVerify).performClick();
		Ui.waitUntil("the old code fails", () -> alert().equals("Fail/Please check your verification code and try again!"));
		((TextView) verify.findViewById(R.id.txtVerifyCode)).setText(server.lastSmsCode("+6581234567"));
		verify.findViewById(R.id.btnVerify).performClick();
		Ui.waitUntil("the code is accepted", verify::isFinishing);

		// The verify screen returns RESULT_OK with the new member ID in param; the test passes
		// that result to the register screen, which must forward the same ID, and then to the
		// landing, which must start MainActivity.
		String memID = result(verify, Activity.RESULT_OK);
		shadowOf(register).receiveResult(verify.getIntent(), Activity.RESULT_OK, shadowOf(verify).getResultIntent());
		assertEquals(memID, result(register, Activity.RESULT_OK));
		shadowOf(landing).receiveResult(register.getIntent(), Activity.RESULT_OK, shadowOf(register).getResultIntent());
		Ui.waitUntil("MainActivity starts", () -> shadowOf(landing).peekNextStartedActivity() != null);
		MainActivity main = (MainActivity) Ui.startNext(landing);
		assertEquals("Mei Tan", text(main, R.id.lblUserName));
		// The stored member info must hold the full number with its prefix and the picked
		// birthday, and the session ID must match the one returned.
		JSONObject me = general.Session_GetMemInfor(main);
		assertEquals("+6581234567", me.getString("mem_HP"));
		assertEquals("03/05/1990", me.getString("mem_DOB"));
		assertEquals(memID, general.Session_GetMemID(main));
	}

	@Test
	public void registerRefusesMissingOrMismatchedFieldsBeforeAnyRequestAndShowsTheServersError() {
		RegisterActivity register = openRegister(loginPage(null));
		// Each row holds name, password, retyped password, phone, retyped phone and the expected
		// title/message; each row breaks one rule: an empty name, differing passwords, or phones
		// that differ in their last digit.
		String[][] cases = {
				{ "", "pass1", "pass1", "0123456789", "0123456789", "Registration/Please fill in all your required field!" },
				{ "Aina", "pass1", "pass2", "0123456789", "0123456789", "Registration/Please make sure the password is the same in retype password!" },
				{ "Aina", "pass1", "pass1", "0123456789", "0123456788", "Registration/Please make sure the phone is the same in retype password!" } };
		for (String[] c : cases) {
			fill(register, c[0], c[1], c[2], c[3], c[4]);
			register.findViewById(R.id.btnReg).performClick();
			// Validation runs only after the policy alert is accepted, so the alert shown after
			// this click is the validation message.
			Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(c[5], alert());
			assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());   // no confirm, no progress
		}
		// These fields are valid, but the phone is already registered on the server; after the
		// policy and confirm alerts the server's own error text appears, and the code screen is
		// never started.
		fill(register, "Aina", "pass1", "pass1", "0123456789", "0123456789");
		register.findViewById(R.id.btnReg).performClick();
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Ui.waitUntil("the server refuses", () -> alert().equals("Error/Phone number already registered"));
		assertTrue(shadowOf(register).peekNextStartedActivity() == null);
	}

	@Test
	public void guestFeedbackAsksToLogInAndResumesAfterLogin() throws Exception {
		MainActivity main = Ui.startAsGuest();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Drawer row 9 is Feedback; performItemClick passes a row view to the listener, so one is
		// built from the adapter.
		drawer.performItemClick(drawer.getAdapter().getView(9, null, drawer), 9, drawer.getAdapter().getItemId(9));
		assertEquals("Send Feedback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Item 1 is the suggestion choice; a guest gets the member-only alert instead of the
		// feedback window.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Ui.run(100);
		assertEquals("Member Login/This feature is for member only, you need to Login / Sign Up to continue!", alert());
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Accepting starts LandingActivity for result with REQUESTLOGIN set, under the request
		// code that MainActivity keeps for feedback.
		ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUEST_LOGIN_FOR_FEEDBACK, ask.requestCode);
		assertEquals(LandingActivity.class.getName(), ask.intent.getComponent().getClassName());
		assertTrue(ask.intent.getBooleanExtra("REQUESTLOGIN", false));

		// Pressing back on a login-request landing must return RESULT_CANCELED with an empty,
		// non-null param.
		LandingActivity back = Robolectric.buildActivity(LandingActivity.class, ask.intent).setup().get();
		back.onBackPressed();
		assertEquals("", result(back, Activity.RESULT_CANCELED));

		// A second landing built from the same intent logs in and finishes with RESULT_OK instead
		// of starting MainActivity; once main receives that result, the suggestion window opens by
		// itself and the drawer shows the member.
		LandingActivity login = loginPage(ask.intent);
		logIn(login, "123456789", "secret");
		Ui.waitUntil("the login screen returns", login::isFinishing);
		assertEquals("", result(login, Activity.RESULT_OK));
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		Ui.run(100);
		AlertDialog suggest = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Suggestion", ((TextView) suggest.findViewById(R.id.lblSuggestTitle)).getText().toString());
		assertEquals("Aina Rahman", text(main, R.id.lblUserName));
	}

	@Test
	public void logoutFromSettingsClearsTheSessionUnregistersThePushTokenAndOpensLanding() throws Exception {
		// A saved push token is sent for member 1 at launch, and the wait confirms the server
		// holds it before logout begins.
		general.Session_SetGCM(RuntimeEnvironment.getApplication(), "push-token-1");
		MainActivity main = Ui.startAsMember("1");
		Ui.waitUntil("the push token is registered", () -> server.pushTokens("1").contains("push-token-1"));
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Row 6 opens SettingsFragment in the content frame; its rows are searched for the one
		// whose item is the pref_logout preference, so the click does not depend on that row's
		// position.
		drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, drawer.getAdapter().getItemId(6));
		Ui.run(100);
		SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		ListView prefs = (ListView) settings.getView();
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			if (prefs.getAdapter().getItem(i) == settings.findPreference("pref_logout")) prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
		}
		assertEquals("Confirm logout?/Are you sure to logout?", alert());
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		// After the logout is confirmed, the login check fails, the saved ID is an empty string,
		// the server's token list for member 1 empties, and LandingActivity is started next.
		assertFalse(general.Session_CheckMemberLogin(main));
		assertEquals("", general.Session_GetMemID(main));
		Ui.waitUntil("the server drops the push token", () -> server.pushTokens("1").isEmpty());
		assertTrue(Ui.startNext(main) instanceof LandingActivity);
	}

	// ---- steps ----

	/** Whether a progress dialog that a screen of this kind showed still shows. */
	private static boolean spinning(Class<? extends Activity> screen) {
		// A dialog's context wraps the activity that created it, so getBaseContext tells which
		// screen a progress dialog belongs to; dialogs no longer showing are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing() && screen.isInstance(((ContextWrapper) d.getContext()).getBaseContext())) return true;
		}
		return false;
	}

	/** LandingActivity (for a login request when an intent is given) on its login page, with the prefix list loaded. */
	private LandingActivity loginPage(Intent intent) {
		// A null intent gives a plain launch, while a given intent keeps extras such as
		// REQUESTLOGIN.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
		((ViewPager) landing.findViewById(R.id.viewPager)).setCurrentItem(2, false);
		// The landing fetches the prefix list and stores it in the session; the prefix dialog and
		// login need it, so the wait lasts until the stored value is no longer the empty list.
		Ui.waitUntil("the prefix list is stored", () -> !general.Session_getPhoneList(landing).equals("[]"));
		return landing;
	}

	/** Types the phone and password on the login page, taps Login and agrees to the policy. */
	private static void logIn(LandingActivity landing, String phone, String pwd) {
		((TextView) landing.findViewById(R.id.txtUsername)).setText(phone);
		((TextView) landing.findViewById(R.id.txtPassword)).setText(pwd);
		// Login always shows the policy alert first; checking its title confirms the tap got that
		// far before it is accepted.
		landing.findViewById(R.id.btnLogin).performClick();
		assertEquals("Personal Data Protection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** The welcome page's Sign Up: RegisterActivity, started for result 7701. */
	private static RegisterActivity openRegister(LandingActivity landing) {
		((ViewPager) landing.findViewById(R.id.viewPager)).setCurrentItem(1, false);
		Ui.run(100);
		Ui.withText(landing.getWindow().getDecorView(), "Sign Up").performClick();
		// Request code 7701 is the one under which the test later hands the register result back
		// to the landing with receiveResult.
		assertEquals(7701, shadowOf(landing).peekNextStartedActivityForResult().requestCode);
		return (RegisterActivity) Ui.startNext(landing);
	}

	/**
	 * Overwrites all five register fields, so each round of the validation loop starts from
	 * exactly the given values.
	 */
	private static void fill(Activity a, String name, String pwd, String rePwd, String phone, String rePhone) {
		((TextView) a.findViewById(R.id.txtFullName)).setText(name);
		((TextView) a.findViewById(R.id.txtPassword_reg)).setText(pwd);
		((TextView) a.findViewById(R.id.txtRePassword_reg)).setText(rePwd);
		((TextView) a.findViewById(R.id.txtPhone_reg)).setText(phone);
		((TextView) a.findViewById(R.id.txtRePhone_reg)).setText(rePhone);
	}

	/** The finished activity's "param" after checking its result code. */
	private static String result(Activity a, int code) {
		// The activity must be finishing with the expected code; the return value is null when the
		// result intent has no param extra.
		assertTrue(a.isFinishing());
		assertEquals(code, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringExtra("param");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The latest alert as "title/message". */
	private static String alert() {
		// Title and message are joined with a slash, so an empty title leaves the message right
		// after the slash.
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return d.getTitle() + "/" + d.getMessage();
	}
}
