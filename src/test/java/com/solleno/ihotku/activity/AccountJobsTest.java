/*
 * Drives the login, registration, password-recovery, password-change and profile screens through
 * their real views against the server that Host.useServer() selects before each test. Each test
 * creates a real account with Host.addUser or Host.uniqueName, types into fields and clicks
 * buttons through the type and click helpers, then checks three things: the toasts shown, the
 * activities started, and what lands in CApplication's login profile and SharedPreferences. Server
 * replies arrive asynchronously, so tests wait with awaitStarted or awaitToast before asserting.
 * Checks that fail before any request is sent show their toast at once and are read straight away
 * with ShadowToast.
 */
package com.solleno.ihotku.activity;

import static com.solleno.ihotku.Host.str;
import static com.solleno.ihotku.Host.awaitStarted;
import static com.solleno.ihotku.Host.awaitToast;
import static com.solleno.ihotku.Host.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.solleno.ihotku.Host;
import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.nursingplan.PlanIndexActivity;
import com.solleno.ihotku.activity.set.AccountManagerActivity;
import com.solleno.ihotku.activity.set.UpdatePwdActivity;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.dialog.PhotoSelectDialog;
import com.solleno.ihotku.entity.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Application singleton whose login profile and preferences the screens write; tests read
	 * their results from it.
	 */
	private CApplication app;

	@Before
	public void setUp() {
		// Runs before each test and before the singleton is fetched, so every test starts against
		// the same server setup.
		Host.useServer();
		app = CApplication.getInstance();
	}


	/**
	 * Sets text directly on the EditText, with no key events; the screens read the field when the
	 * button is clicked.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// performClick runs the view's click listener synchronously on the test thread; any
		// network work it starts finishes later.
		a.findViewById(id).performClick();
	}

	/** Logs the user in through the login screen, as the app's own users do. */
	private LoginActivity logIn(String name, String password) {
		// setup() takes the activity through create, start and resume, so its views and listeners
		// exist before they are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_username, name);
		type(login, R.id.et_password, password);
		// Returns without waiting, so callers choose whether to await a started activity or a
		// toast.
		click(login, R.id.btn_login);
		return login;
	}

	@Test
	public void logInSavesTheProfileAndOpensHome() throws Exception {
		String name = Host.uniqueName();
		Host.addUser(name, "secret1");
		LoginActivity login = logIn(name, "secret1");
		// awaitStarted blocks until the server's reply makes the login screen start the next
		// activity, which must be the home screen.
		assertEquals(IndexActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
		UserInfo user = app.getLoginUserInfo();
		assertEquals(name, user.getUserName());
		// The profile values come from the server's reply for the new account; weight is stored
		// without a unit and height with "cm".
		assertEquals("3.5", user.getWeight());
		assertEquals("52cm", user.getHeight());
		assertTrue(user.getBirthday().startsWith("2026-06-01"));
		// the remembered password is kept, but not as the password itself
		assertFalse(app.spf.getAll().containsValue("secret1"));
		// A fresh login screen clicked with nothing typed still reaches home, which shows the
		// remembered name and password are filled in on create.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(again, R.id.btn_login);
		assertEquals(IndexActivity.class.getName(), awaitStarted(again).getComponent().getClassName());
	}

	@Test
	public void logInRefusals() throws Exception {
		String name = Host.uniqueName();
		Host.addUser(name, "secret1");
		// An empty name is refused locally with the username hint, before any request; the latest
		// toast can therefore be read without waiting.
		logIn("", "x");
		assertEquals(str(R.string.username_hint), ShadowToast.getTextOfLatestToast());
		// A known name with an empty password fails the second local check and shows the password
		// hint.
		logIn(name, "");
		assertEquals(str(R.string.password_hint), ShadowToast.getTextOfLatestToast());
		// A wrong password passes the local checks and is refused by the server, so the test waits
		// for that toast and then checks that no activity was started.
		LoginActivity login = logIn(name, "wrong");
		awaitToast(str(R.string.net_login_hint));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void unreachableServerIsToasted() throws Exception {
		// Port 1 on the loopback host refuses connections, so the login request fails at the
		// network level and the generic failure toast is expected.
		com.solleno.ihotku.api.BaseAPI.API_SERVER = "http://127.0.0.1:1/jsonapi.ashx";
		logIn("someone", "secret1");
		awaitToast(str(R.string.net_fail));
	}

	@Test
	public void notRememberedPasswordIsNotSaved() throws Exception {
		String name = Host.uniqueName();
		Host.addUser(name, "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The remember toggle is on by default; one click turns it off before logging in.
		click(login, R.id.tv_remeber_password);
		type(login, R.id.et_username, name);
		type(login, R.id.et_password, "secret1");
		click(login, R.id.btn_login);
		// Waiting for home ensures the profile has been saved before it is read.
		awaitStarted(login);
		// With remembering off, the saved password is the empty string rather than null, and the
		// flag is false.
		assertEquals("", app.getLoginUserInfo().getPassword());
		assertFalse(app.getLoginUserInfo().isIs_remeberPwd());
	}

	private RegisterOneActivity registerOne(String name, String pwd, String repwd, String email) {
		RegisterOneActivity one = Robolectric.buildActivity(RegisterOneActivity.class).setup().get();
		type(one, R.id.et_username, name);
		type(one, R.id.et_pwd, pwd);
		type(one, R.id.et_repwd, repwd);
		type(one, R.id.et_email, email);
		click(one, R.id.btn_next);
		return one;
	}

	@Test
	public void registerStepOneChecksInOrder() {
		// Each row passes every earlier check and fails exactly one, so the expected toast also
		// proves the order of checks. "abc" (3 characters) is too short where "abcdefg" (7)
		// passes, and a 3-character repeat hits the format check before the mismatch check.
		String[][] cases = { { "", "secret1", "secret1", "a@b.cn", str(R.string.reg_account_hint) },
				{ "abc", "secret1", "secret1", "a@b.cn", str(R.string.reg_account_length) },
				{ "abcdefg", "", "secret1", "a@b.cn", str(R.string.reg_input_pwd_hint) },
				{ "abcdefg", "secret1", "", "a@b.cn", str(R.string.reg_sure_pwd_hint) },
				{ "abcdefg", "secret1", "sec", "a@b.cn", str(R.string.pwd_format) },
				{ "abcdefg", "secret1", "secret2", "a@b.cn", str(R.string.reg_pwd_error) },
				{ "abcdefg", "secret1", "secret1", "", str(R.string.no_email_hint) },
				{ "abcdefg", "secret1", "secret1", "not-mail", str(R.string.format_error) } };
		for (String[] c : cases) {
			RegisterOneActivity one = registerOne(c[0], c[1], c[2], c[3]);
			// The assertion message names the failing row by its name, repeat and email fields.
			assertEquals(c[0] + "/" + c[2] + "/" + c[3], c[4], ShadowToast.getTextOfLatestToast());
			// No row may move on to step two.
			assertEquals(null, shadowOf(one).getNextStartedActivity());
		}
		RegisterOneActivity one = Robolectric.buildActivity(RegisterOneActivity.class).setup().get();
		// Unticking the protocol box makes otherwise valid input fail with the protocol toast, so
		// that check comes after all the field checks.
		click(one, R.id.tv_remeber_password);
		type(one, R.id.et_username, "abcdefg");
		type(one, R.id.et_pwd, "secret1");
		type(one, R.id.et_repwd, "secret1");
		type(one, R.id.et_email, "a@b.cn");
		click(one, R.id.btn_next);
		assertEquals(str(R.string.reg_protocol), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerStepOneRefusesATakenName() throws Exception {
		String name = Host.uniqueName();
		Host.addUser(name, "secret1");
		// The name already exists on the server, so local checks pass and the availability request
		// refuses it.
		RegisterOneActivity one = registerOne(name, "secret1", "secret1", "a@b.cn");
		awaitToast(str(R.string.check_username_hint));
		assertEquals(null, shadowOf(one).getNextStartedActivity());
	}

	@Test
	public void protocolLinkOpensThePage() {
		RegisterOneActivity one = Robolectric.buildActivity(RegisterOneActivity.class).setup().get();
		click(one, R.id.tv_to_register_pro);
		// open builds the web page activity from the exact intent that the link started.
		WebViewActivity page = open(WebViewActivity.class, shadowOf(one).getNextStartedActivity());
		assertEquals(str(R.string.register_pro_hint), ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
		// Only the suffix is checked: the loaded page is a local or remote .html file.
		assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().endsWith(".html"));
	}

	/** Step 1 with a free name, then step 2 filled in through its pickers, pairing and avatar. */
	@Test
	public void registerTwoStepsSaveTheProfileAndOpenStepThree() throws Exception {
		// A fresh name passes the server's availability check, so step one starts step two.
		String name = Host.uniqueName();
		RegisterOneActivity one = registerOne(name, "secret1", "secret1", "a@b.cn");
		RegisterTwoActivity two = open(RegisterTwoActivity.class, awaitStarted(one));

		type(two, R.id.et_username, "Bao");
		click(two, R.id.tv_birthday);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so 5 is saved as the sixth month in the birthday
		// asserted below.
		date.updateDate(2026, 5, 1);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the date dialog's callback writes the birthday before the next
		// picker opens.
		shadowOf(Looper.getMainLooper()).idle();
		click(two, R.id.tv_weight);
		// Weight item 5 yields "3.5"; together with item 7 giving "4.5" in the profile test, the
		// list steps by 0.5.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
		click(two, R.id.tv_height);
		// Height item 42 yields "52cm"; item 50 gives "60cm" elsewhere, so the list runs one cm
		// per item from an offset of 10.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(42);
		type(two, R.id.et_city, "Shanghai");

		click(two, R.id.btn_next);
		// Without a paired bottle, step two refuses with the pairing prompt joined to the "not
		// chosen" text.
		assertEquals(str(R.string.reg_pairbottle_info) + str(R.string.not_choice), ShadowToast.getTextOfLatestToast());

		// the bottle was paired on the device screen, which hands it back
		app.loginUserInfo.setUserPeripheralDevice("IHK0001");
		click(two, R.id.tv_pair);
		Intent toDevice = shadowOf(two).getNextStartedActivity();
		DeviceInfoActivity device = open(DeviceInfoActivity.class, toDevice);
		// The left title button closes the device screen with a result intent, which is then fed
		// back to step two as its onActivityResult.
		click(device, R.id.title_Left);
		shadowOf(two).receiveResult(toDevice, Activity.RESULT_OK, shadowOf(device).getResultIntent());

		// The avatar path is taken only when external storage reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(two, R.id.ll_avatar);
		Intent toPhoto = shadowOf(two).getNextStartedActivity();
		PhotoSelectDialog photo = open(PhotoSelectDialog.class, toPhoto);
		click(photo, R.id.album);
		// The album choice sets the dialog's result code; feeding it back makes step two launch
		// the gallery picker.
		shadowOf(two).receiveResult(toPhoto, shadowOf(photo).getResultCode(), null);
		Intent pick = shadowOf(two).getNextStartedActivity();
		// A chosen image URI returned from the picker makes step two start a crop request.
		shadowOf(two).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(two).getNextStartedActivity();
		// The crop result carries the bitmap in the "data" extra, which step two turns into the
		// avatar it uploads.
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
		shadowOf(two).receiveResult(crop, Activity.RESULT_OK, cropped);

		click(two, R.id.btn_next);
		// The second Next saves the profile on the server, then opens step three once the reply
		// arrives.
		RegisterThreeActivity three = open(RegisterThreeActivity.class, awaitStarted(two));
		UserInfo user = app.getLoginUserInfo();
		assertEquals(name, user.getUserName());
		assertEquals("Bao", user.getNickName());
		assertEquals("3.5", user.getWeight());
		assertEquals("52cm", user.getHeight());
		assertEquals("2026-06-01 00:00:00", user.getBirthday());
		assertEquals("IHK0001", user.getHardID());
		// Registration stores the password in preferences only in a non-plain form, as login does.
		assertFalse(app.spf.getAll().containsValue("secret1"));
		// The saved avatar address must serve a non-empty body, which proves the cropped bitmap
		// reached the server.
		try (InputStream avatar = new URL(user.getImg()).openStream()) {
			assertTrue(avatar.readAllBytes().length > 0);
		}
		// Reaching step three closes both earlier steps, so Back does not return into
		// registration.
		assertTrue(one.isFinishing() && two.isFinishing());
		assertFalse(three.isFinishing());
	}

	@Test
	public void registerStepThreeOpensTheChosenPlan() {
		RegisterThreeActivity three = Robolectric.buildActivity(RegisterThreeActivity.class).setup().get();
		click(three, R.id.btn_return);
		// The return button starts a screen tagged "science"; only the extra is checked, not the
		// target.
		assertEquals("science", shadowOf(three).getNextStartedActivity().getStringExtra("from"));
		click(three, R.id.btn_next);
		Intent next = shadowOf(three).getNextStartedActivity();
		assertEquals(PlanIndexActivity.class.getName(), next.getComponent().getClassName());
		// Next opens the plan index tagged "self".
		assertEquals("self", next.getStringExtra("from"));
	}

	private FindPwdActivity findPassword(String name, String email) {
		FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		type(find, R.id.et_username, name);
		type(find, R.id.et_email, email);
		click(find, R.id.btn_next);
		return find;
	}

	@Test
	public void findPassword() throws Exception {
		String name = Host.uniqueName();
		Host.addUser(name, "secret1");
		// Seeds both stored password forms so the test can see that a successful reset clears
		// them.
		app.spf.edit().putString("Password", "secret1").putString("md5pwd", "x").commit();
		findPassword(name, "");
		// An empty email is refused locally.
		assertEquals(str(R.string.reg_pwd_email_hint), ShadowToast.getTextOfLatestToast());
		FindPwdActivity wrong = findPassword(name, "other@mail.example");
		// An email that does not match the account reaches the server and fails; the screen stays
		// open for another try.
		awaitToast(str(R.string.net_fail));
		assertFalse(wrong.isFinishing());
		// The matching address is the one Host.addUser registered for this name.
		FindPwdActivity find = findPassword(name, name + "@mail.example");
		awaitToast(str(R.string.updatepwd_hint));
		assertTrue(find.isFinishing());
		// After a successful reset both stored passwords become empty strings, not removed keys.
		assertEquals("", app.spf.getString("Password", null));
		assertEquals("", app.spf.getString("md5pwd", null));
	}

	private UpdatePwdActivity changePassword(String current, String next, String repeat) {
		UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
		type(update, R.id.et_current_pwd, current);
		type(update, R.id.et_new_pwd, next);
		type(update, R.id.et_repwd, repeat);
		click(update, R.id.btn_next);
		return update;
	}

	@Test
	public void changePasswordLogsOut() throws Exception {
		String name = Host.uniqueName();
		Host.addUser(name, "secret1");
		// A logged-in profile is needed, since the change request is made for the current user.
		awaitStarted(logIn(name, "secret1"));
		// A new password and repeat that differ are refused locally, before the current password
		// is sent.
		changePassword("secret1", "secret2", "secret3");
		assertEquals(str(R.string.set_repwd_error), ShadowToast.getTextOfLatestToast());
		// A wrong current password is refused by the server; the screen stays open.
		UpdatePwdActivity wrong = changePassword("nope12", "secret2", "secret2");
		awaitToast(str(R.string.net_fail));
		assertFalse(wrong.isFinishing());
		UpdatePwdActivity update = changePassword("secret1", "secret2", "secret2");
		awaitToast(str(R.string.net_success));
		assertTrue(update.isFinishing());
		// A successful change clears the remembered password and sets "hand_exist", the state a
		// logout leaves behind.
		assertEquals("", app.spf.getString("Password", null));
		assertTrue(app.spf.getBoolean("hand_exist", false));
		// Logging in directly with the MD5 of the new password returns the account, so the server
		// really holds the change.
		assertEquals(name, Host.call("Login", "{\"UserName\":\"" + name + "\",\"Password\":\"" + com.solleno.ihotku.util.MD5Util.MD5("secret2") + "\"}").optString("UserName"));
	}

	@Test
	public void locationUpdatesEndWithTheirScreen() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled GPS provider, neither screen would register for updates, and the
		// counts below would be meaningless.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host.newUser();
		ActivityController<AccountManagerActivity> account = Robolectric.buildActivity(AccountManagerActivity.class).setup();
		// Account management registers exactly one location listener while it is open.
		assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
		// Destroying the screen must unregister its listener, or the location manager would keep a
		// reference to a dead activity.
		account.pause().stop().destroy();
		assertEquals(0, shadowOf(location).getLocationUpdateListeners().size());
		// Registration step two follows the same rule: one listener while open, none after
		// destroy.
		ActivityController<RegisterTwoActivity> two = Robolectric.buildActivity(RegisterTwoActivity.class).setup();
		assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
		two.pause().stop().destroy();
		assertEquals(0, shadowOf(location).getLocationUpdateListeners().size());
	}

	@Test
	public void editProfileSavesTheServersReply() throws Exception {
		String name = Host.uniqueName();
		Host.addUser(name, "secret1");
		awaitStarted(logIn(name, "secret1"));
		AccountManagerActivity account = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		// The screen opens filled from the logged-in profile; weight is shown with "kg" though
		// stored without it.
		assertEquals("Bao", ((EditText) account.findViewById(R.id.et_username)).getText().toString());
		assertEquals("2026-06-01", ((TextView) account.findViewById(R.id.tv_birthday)).getText().toString());
		assertEquals("3.5kg", ((TextView) account.findViewById(R.id.tv_weight)).getText().toString());
		type(account, R.id.et_username, "Bao Bao");
		click(account, R.id.tv_weight);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(7);
		click(account, R.id.tv_height);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(50);
		type(account, R.id.et_city, "Hangzhou");
		click(account, R.id.btn_male);
		// The right title button sends the edited profile; the screen closes only after the server
		// reports success.
		click(account, R.id.title_right);
		awaitToast(str(R.string.net_success));
		assertTrue(account.isFinishing());
		UserInfo user = app.getLoginUserInfo();
		assertEquals("Bao Bao", user.getNickName());
		assertEquals("4.5", user.getWeight());
		assertEquals("Hangzhou", user.getAddress());
		// Re-reading the account from the server checks the fields that were sent, not just the
		// local copy.
		JSONObject onServer = Host.call("Login", "{\"UserName\":\"" + name + "\",\"Password\":\"" + com.solleno.ihotku.util.MD5Util.MD5("secret1") + "\"}");
		assertEquals("60cm", onServer.optString("BabyHeight"));
		// a boy saved here reopens as a boy
		assertEquals("2", onServer.optString("Gender"));
		AccountManagerActivity again = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		// A freshly opened screen maps Gender "2" back to the boy background, so the saved value
		// round-trips.
		assertEquals(R.drawable.boy_choice, shadowOf(again.findViewById(R.id.btn_male).getBackground()).getCreatedFromResId());
	}
}
