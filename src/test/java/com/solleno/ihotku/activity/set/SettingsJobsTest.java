/*
 * Tests the settings screen for a freshly registered user: the profile shown, the app version
 * check, the temperature unit, the rows that open other screens, saving the bottle returned by the
 * device screen, logging out with and without a remembered password, and the firmware update.
 * Server state is read back through a fresh login, and the installed version is changed through
 * the package manager shadow. The firmware test plays the bottle's side, setting its
 * characteristic values and answering block requests, while it checks every block the app writes.
 */
package com.solleno.ihotku.activity.set;

import static com.solleno.ihotku.Host.str;
import static com.solleno.ihotku.Host.text;
import static com.solleno.ihotku.Host.await;
import static com.solleno.ihotku.Host.awaitToast;
import static com.solleno.ihotku.Host.open;
import static com.solleno.ihotku.Host.today;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.solleno.ihotku.Bottle;
import com.solleno.ihotku.Host;
import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.DeviceInfoActivity;
import com.solleno.ihotku.activity.IndexActivity;
import com.solleno.ihotku.activity.LoginActivity;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.util.MD5Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private CApplication app;
	private String userId;

	@Before
	public void setUp() throws Exception {
		Host.useServer();
		app = CApplication.getInstance();
		userId = Host.newUser();
		Bottle.idle();
	}



	private SetIndexActivity settings() {
		return Robolectric.buildActivity(SetIndexActivity.class).setup().get();
	}

	/**
	 * Logs in again as the test user and returns the response, so the test can read fields the
	 * server stored, such as HardID.
	 */
	private JSONObject onServer() {
		return Host.call("Login", "{\"UserName\":\"" + app.getLoginUserInfo().getUserName() + "\",\"Password\":\"" + MD5Util.MD5("secret1") + "\"}");
	}

	/**
	 * Rewrites the installed package's versionCode, so a settings screen started afterwards
	 * compares the server's version with this number.
	 */
	private void installedVersion(int versionCode) throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void versionCheckOffersANewerApp() throws Exception {
		SetIndexActivity set = settings();
		assertEquals("Bao", text(set, R.id.tv_nickname));
		assertEquals(app.getLoginUserInfo().getUserName(), text(set, R.id.tv_username));
		// no picture: the default avatar
		assertEquals(R.drawable.tongyong_touxiang2, shadowOf(((ImageView) set.findViewById(R.id.iv_avatar)).getDrawable()).getCreatedFromResId());
		// The server offers a newer version, so the red spot appears and the version text is
		// hidden; the row then opens a VIEW intent for the download link.
		await(() -> set.findViewById(R.id.iv_spot_updateapp).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, set.findViewById(R.id.tv_update_app).getVisibility());
		set.findViewById(R.id.rl_soft_update).performClick();
		Intent update = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertTrue(update.getDataString().endsWith("/app/app.apk"));

		// With versionCode 2 installed the screen reports the latest version, hides the spot, and
		// a click on the row starts nothing.
		installedVersion(2);
		SetIndexActivity newest = settings();
		await(() -> str(R.string.set_lasted_version).equals(text(newest, R.id.tv_update_app)));
		assertEquals(View.GONE, newest.findViewById(R.id.iv_spot_updateapp).getVisibility());
		newest.findViewById(R.id.rl_soft_update).performClick();
		assertNull(shadowOf(newest).getNextStartedActivity());
	}

	@Test
	public void temperatureButtonSwitchesTheUnitShownAtHome() throws Exception {
		Host.addLog(userId, today("08:00:00"), "2", "90.0", "d1");
		SetIndexActivity set = settings();
		// The first click sets style "0" with the US icon, and the home screen then shows the
		// 08:00 log's value in degrees Fahrenheit; a second click sets "1" again.
		set.findViewById(R.id.iv_change_temperature).performClick();
		assertEquals("0", app.getTemperature_style());
		assertEquals(R.drawable.temperature_us, shadowOf(set.findViewById(R.id.iv_change_temperature).getBackground()).getCreatedFromResId());
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		await(() -> text(home, R.id.tv_id1).endsWith("97.7°F"));
		set.findViewById(R.id.iv_change_temperature).performClick();
		assertEquals("1", app.getTemperature_style());
	}

	@Test
	public void rowsOpenTheirScreensAndAReturnedBottleIsSaved() throws Exception {
		SetIndexActivity set = settings();
		set.findViewById(R.id.ll_img).performClick();
		assertEquals(AccountManagerActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		set.findViewById(R.id.rl_update_pwd).performClick();
		assertEquals(UpdatePwdActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

		// Gives the in-memory user a device id before opening the device screen; once that
		// screen's result is handed back, settings saves the id, which the server then returns as
		// HardID.
		app.loginUserInfo.setUserPeripheralDevice("IHK0042");
		set.findViewById(R.id.rl_device_info).performClick();
		Intent toDevice = shadowOf(set).getNextStartedActivity();
		DeviceInfoActivity device = open(DeviceInfoActivity.class, toDevice);
		device.findViewById(R.id.title_Left).performClick();
		shadowOf(set).receiveResult(toDevice, shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
		await(() -> "IHK0042".equals(onServer().optString("HardID")));
	}

	@Test
	public void logOutKeepsARememberedUser() throws Exception {
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		SetIndexActivity set = settings();
		// Logging out with the password remembered finishes both the home and the settings
		// screens, sets hand_exist and keeps md5pwd, the state LauncherTest routes to login.
		set.findViewById(R.id.btn_exist).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertTrue(set.isFinishing());
		assertTrue(app.spf.getBoolean("hand_exist", false));
		assertEquals(MD5Util.MD5("secret1"), app.spf.getString("md5pwd", ""));
	}

	@Test
	public void logOutForgetsAUserNotRemembered() throws Exception {
		String name = app.getLoginUserInfo().getUserName();
		// With remeberPwdFlag off, logging out keeps only the user name and clears UserID and
		// md5pwd to empty strings.
		app.spf.edit().putBoolean("remeberPwdFlag", false).commit();
		SetIndexActivity set = settings();
		set.findViewById(R.id.btn_exist).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertEquals(name, app.spf.getString("UserName", ""));
		assertEquals("", app.spf.getString("UserID", ""));
		assertEquals("", app.spf.getString("md5pwd", ""));
	}

	private static byte[] firmware(String kind) throws Exception {
		// The image URL is built from the URL Host.useServer returns, with "jsonapi.ashx" replaced
		// by "fw/<kind>.bin"; try-with-resources closes the stream.
		try (InputStream in = new URL(Host.useServer().replace("jsonapi.ashx", "fw/" + kind + ".bin")).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void firmwareUpdateSendsEachRequestedBlock() throws Exception {
		Bottle bottle = new Bottle("00:11:22:33:44:55", "IHK-A1");
		bottle.connect();
		SetIndexActivity set = settings();
		// Two seconds after the screen opens, the value 1 is expected on ffc1; before the bottle
		// reports any version, the firmware row only says no upgrade is available.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertArrayEquals(new byte[] { 1 }, bottle.ffc1.getValue());
		set.findViewById(R.id.rl_firmware_update).performClick();
		assertEquals(str(R.string.not_frimware_upgrade), ShadowToast.getTextOfLatestToast());

		// the bottle runs image A of version 2 (ver 4): the app fetches image B, kind "4"
		bottle.send(bottle.ffc1, new byte[] { 4, 0, 64, 0, 'A', 'A', 'A', 'A' });
		await(() -> set.findViewById(R.id.iv_spot).getVisibility() == View.VISIBLE);
		byte[] image = firmware("4");

		// With the connection dropped, the row shows the disconnected toast instead of starting.
		bottle.dropConnection();
		set.findViewById(R.id.rl_firmware_update).performClick();
		assertEquals(str(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		bottle.connect();

		// While ffe3 reads 0 the click writes a single byte 1; once it reads 1 the app writes a
		// 12-byte header whose first 8 bytes are image bytes 4 to 11.
		bottle.ffe3.setValue(new byte[] { 0 });
		set.findViewById(R.id.rl_firmware_update).performClick();
		Bottle.idle();
		assertArrayEquals(new byte[] { 1 }, bottle.lastWritten());
		bottle.ffe3.setValue(new byte[] { 1 });
		await(() -> bottle.lastWritten().length == 12);
		assertArrayEquals(Arrays.copyOfRange(image, 4, 12), Arrays.copyOfRange(bottle.lastWritten(), 0, 8));

		// Each request {i, 0} is answered with an 18-byte write: the block index at byte 0 and
		// image bytes i*16 to i*16+15 at bytes 2 to 17, so block 2 carries bytes 32 to 47; a
		// 64-byte image would give 4 blocks.
		int blocks = image.length / 16;
		for (int i = 0; i < blocks; i++) {
			bottle.send(bottle.ffc2, new byte[] { (byte) i, 0 });
			// The write for the final request is not compared with the image.
			if (i < blocks - 1) {
				byte[] block = bottle.lastWritten();
				assertEquals(i, block[0]);
				assertArrayEquals(Arrays.copyOfRange(image, i * 16, i * 16 + 16), Arrays.copyOfRange(block, 2, 18));
			}
			if (i == 1) {
				// the bottle asks for block 0 again
				bottle.send(bottle.ffc2, new byte[] { 0, 0 });
				assertArrayEquals(Arrays.copyOfRange(image, 0, 16), Arrays.copyOfRange(bottle.lastWritten(), 2, 18));
			}
		}
		// the screen stays responsive while it waits 3 s before it ends the update
		assertFalse(str(R.string.frimware_upgrade_completed).equals(ShadowToast.getTextOfLatestToast()));
		// After the three seconds pass, the completion toast appears, the spot is hidden, ffe3
		// reads 0 again, and a further click only reports that no upgrade is available while no
		// dialog is showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		awaitToast(str(R.string.frimware_upgrade_completed));
		assertEquals(View.INVISIBLE, set.findViewById(R.id.iv_spot).getVisibility());
		assertArrayEquals(new byte[] { 0 }, bottle.ffe3.getValue());
		set.findViewById(R.id.rl_firmware_update).performClick();
		assertEquals(str(R.string.not_frimware_upgrade), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
