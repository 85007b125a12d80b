/*
 * Exercises the bottle screens and the home screen's Bluetooth handling against Bottle, a
 * simulated LE device. Bottle can advertise, accept a connection, send characteristic values and
 * record what the app writes. Tests build activities, click their views, and hand results from
 * child screens back with receiveResult. They then check three things: what is stored in
 * preferences under "userPeripheralDevice" and its MAC key, what BluetoothCenterManager reports,
 * and what the server recorded. Bottle.idle() runs in setUp and after steps that leave Bluetooth
 * work pending, so each assertion sees settled state.
 */
package com.solleno.ihotku.activity;

import static com.solleno.ihotku.Host.str;
import static com.solleno.ihotku.Host.text;
import static com.solleno.ihotku.Host.await;
import static com.solleno.ihotku.Host.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solleno.ihotku.Bottle;
import com.solleno.ihotku.Host;
import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.set.ZeroAdjustActivity;
import com.solleno.ihotku.application.BluetoothCenterManager;
import com.solleno.ihotku.application.CApplication;
import com.zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BottleJobsTest {
	/**
	 * MAC address used for the bottle the app should pick; other bottles use different addresses.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private CApplication app;

	@Before
	public void setUp() {
		Host.useServer();
		app = CApplication.getInstance();
		// Settles simulated Bluetooth work before each test begins.
		Bottle.idle();
	}



	private static String lastDialogMessage() {
		// Reads the message of the newest AlertDialog, which screens use for prompts such as the
		// disconnected warning.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The code typed on the scanner's screen, handed back to the screen that opened it. */
	private static void scan(Activity caller, Intent toScan, String code) {
		CaptureActivity scanner = open(CaptureActivity.class, toScan);
		// The scanner's layout has no ids here, so its first two children are taken by position:
		// the code field and the confirm button.
		ViewGroup screen = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) screen.getChildAt(0)).setText(code);
		screen.getChildAt(1).performClick();
		// Confirming always closes the scanner, whether or not the code is accepted.
		assertTrue(scanner.isFinishing());
		shadowOf(caller).receiveResult(toScan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void deviceInfoBindsAScannedBottleAndDeletesIt() throws Exception {
		app.spf.edit().putString("NickName", "Bao").commit();
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
		// With no saved bottle, the info screen shows the pairing hint and hides the device block.
		assertEquals(str(R.string.device_pair_hint), text(info, R.id.tv_pair_hint));
		assertEquals(View.GONE, info.findViewById(R.id.rl_middle).getVisibility());

		info.findViewById(R.id.tv_pair).performClick();
		Intent toAdd = shadowOf(info).getNextStartedActivity();
		AddDeviceActivity add = open(AddDeviceActivity.class, toAdd);
		add.findViewById(R.id.ll_scanning).performClick();
		Intent toScan = shadowOf(add).getNextStartedActivity();
		// A code not starting with the bottle prefix is refused with a toast, and the add screen
		// stays open.
		scan(add, toScan, "watch-123");
		assertEquals(str(R.string.scan_error_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// The prefix check ignores case, so "iHK0001" is accepted and closes the add screen with
		// the code as its result.
		scan(add, toScan, "iHK0001");
		assertTrue(add.isFinishing());
		shadowOf(info).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

		// Returning the add screen's result to the info screen saves the id and shows it with the
		// nickname seeded above.
		assertEquals("iHK0001", app.spf.getString("userPeripheralDevice", ""));
		assertEquals(View.VISIBLE, info.findViewById(R.id.rl_middle).getVisibility());
		assertEquals("iHK0001", text(info, R.id.tv_id));
		assertEquals("Bao" + str(R.string.de_bottle), text(info, R.id.tv_name));

		info.findViewById(R.id.tv_pair).performClick();
		// With a bottle already bound, tapping pair asks the user to delete it first and starts
		// nothing.
		assertEquals(str(R.string.please_delete_Device), lastDialogMessage());
		assertNull(shadowOf(info).getNextStartedActivity());

		// cancelling the delete tells no one that the bottle went away
		info.findViewById(R.id.iv_delete).performClick();
		// In this dialog the neutral button cancels; the negative button confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Bottle.idle();
		assertEquals("iHK0001", app.spf.getString("userPeripheralDevice", ""));
		assertFalse(disconnectSent());

		info.findViewById(R.id.iv_delete).performClick();
		assertEquals(str(R.string.delete_band_device), lastDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Bottle.idle();
		// Confirming broadcasts the GATT-disconnected action, clears the saved id and restores the
		// empty layout.
		assertTrue(disconnectSent());
		assertEquals("", app.spf.getString("userPeripheralDevice", ""));
		assertEquals(View.GONE, info.findViewById(R.id.rl_middle).getVisibility());
		assertEquals(str(R.string.device_pair_hint), text(info, R.id.tv_pair_hint));
	}

	private boolean disconnectSent() {
		// Searches every broadcast the application has sent so far for the disconnect action.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.ihotku.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void foundDeviceNeedsBluetoothLe() {
		// The shadow package manager does not report the Bluetooth LE feature unless a test sets
		// it, so the screen toasts that LE is unsupported.
		Robolectric.buildActivity(FoundDeviceActivity.class).setup();
		assertEquals(str(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void foundDeviceWithoutAnAdapterCloses() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// With the feature present but no adapter, the screen toasts and finishes during create.
		app.getBluethoothCenterManager().getBluetoothLeService().mBluetoothAdapter = null;
		FoundDeviceActivity found = Robolectric.buildActivity(FoundDeviceActivity.class).create().get();
		assertEquals(str(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(found.isFinishing());
	}

	@Test
	public void searchListsEachBottleOnceAndConnectsTheChosenOne() {
		Bottle bottle = new Bottle(ADDRESS, "IHK-A1");
		// Names differ in case from the first bottle, so the name filter is case-insensitive.
		Bottle other = new Bottle("00:11:22:33:44:66", "ihk-b2");
		Bottle watch = new Bottle("00:11:22:33:44:77", "Watch");
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.ll_search).performClick();
		FoundDeviceActivity found = open(FoundDeviceActivity.class, shadowOf(add).getNextStartedActivity());
		assertTrue(app.getBluethoothCenterManager().isScanning());
		bottle.advertise();
		watch.advertise();
		// A repeated advertisement must not add a second row; "Watch" is filtered out, which
		// leaves two rows.
		bottle.advertise();
		other.advertise();
		ListView list = (ListView) found.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());

		found.findViewById(R.id.btn_continue).performClick();
		// Continue does nothing until a row is chosen.
		assertFalse(found.isFinishing());
		shadowOf(list).performItemClick(0);
		found.findViewById(R.id.btn_continue).performClick();
		// Choosing a row and continuing closes both the list and the add screen, and saves that
		// bottle's name and address.
		assertTrue(found.isFinishing());
		assertTrue(add.isFinishing());
		assertEquals("IHK-A1", app.spf.getString("userPeripheralDevice", ""));
		assertEquals(ADDRESS, app.spf.getString("userPeripheralDeviceMacAddr", ""));
		// The app connects to the chosen address only; the other bottle never gets a GATT
		// connection.
		bottle.accept();
		assertTrue(app.getBluethoothCenterManager().isConnected());
		assertNull(other.gatt());
	}

	/** A bottle saved before the app started, as CApplication reads it back. */
	private void savedBottle(String name) {
		// The address is written both to preferences and to the in-memory profile, so the home
		// screen finds it either way.
		app.spf.edit().putString("userPeripheralDevice", name).putString("userPeripheralDeviceMacAddr", ADDRESS).commit();
		app.loginUserInfo.setUserPeripheralDevice(name);
		app.loginUserInfo.setUserPeripheralDeviceMacAddr(ADDRESS);
	}

	@Test
	public void homeReconnectsTheSavedBottleAndUploadsItsFeedings() throws Exception {
		String id = Host.newUser();
		savedBottle("IHK-A1");
		Bottle stranger = new Bottle("00:11:22:33:44:66", "IHK-A1");
		Bottle bottle = new Bottle(ADDRESS, "IHK-A1");
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		Bottle.idle();
		assertTrue(app.getBluethoothCenterManager().isScanning());
		stranger.advertise();
		// A bottle with the saved name but another address is ignored, so matching goes by the
		// saved address.
		assertNull(stranger.gatt());
		bottle.advertise();
		// Seeing the saved bottle stops the scan before connecting.
		assertFalse(app.getBluethoothCenterManager().isScanning());
		bottle.accept();
		assertEquals(str(R.string.connected), text(home, R.id.tvTitle));

		// Judging from the asserted values, the fields after the type give seconds, minutes and
		// hours, a zero field, day, month and two-digit year, then temperature and volume.
		bottle.send(bottle.fff1, "2 05 30 12 0 15 06 24 36.5 120".getBytes());
		await(() -> text(home, R.id.tv_id1).startsWith(str(R.string.dy_drinked)));
		assertEquals("2024-06-15 12:30:05", text(home, R.id.tv_dynamics_time));
		bottle.send(bottle.fff1, "2 05 30 12 0 15 06 24 36.5 120".getBytes());
		// The identical frame is sent again, followed by a frame with too few fields; the server
		// check below shows that neither adds a log.
		bottle.send(bottle.fff1, "2 05 31 12".getBytes());
		Host.await(() -> true);
		// "-1" and the old date fetch every log the user has, so the count covers all uploads.
		JSONArray logs = Host.call("GetLastLog", new JSONObject().put("UserID", id).put("LogID", "-1").put("shijian", "1900-1-1").toString()).getJSONArray("content");
		assertEquals(1, logs.length());
		JSONObject log = logs.getJSONObject(0);
		assertEquals("120.0", log.getString("rongliang"));
		assertEquals("36.5", log.getString("wendu"));
		assertEquals("2", log.getString("type"));
		// The log is tied to the drink id the app keeps in preferences.
		assertEquals(app.spf.getString("drinkid", null), log.getString("DrinkID"));

		// Losing the connection switches the title back to disconnected.
		bottle.dropConnection();
		assertEquals(str(R.string.disconnected), text(home, R.id.tvTitle));
	}

	@Test
	public void scanForTheSavedBottleEndsAfterItsPeriod() throws Exception {
		Host.newUser();
		savedBottle("IHK-A1");
		new Bottle(ADDRESS, "IHK-A1");
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		Bottle.idle();
		assertTrue(app.getBluethoothCenterManager().isScanning());
		((TextView) home.findViewById(R.id.tvTitle)).setText("");
		// Advancing the main looper by the manager's scan period fires the timeout that stops the
		// scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BluetoothCenterManager.current_san_period));
		assertFalse(app.getBluethoothCenterManager().isScanning());
		assertEquals(str(R.string.disconnected), text(home, R.id.tvTitle));
	}

	@Test
	public void lowBatteryIsShownAtFiveAndBelow() throws Exception {
		Host.newUser();
		savedBottle("IHK-A1");
		Bottle bottle = new Bottle(ADDRESS, "IHK-A1");
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// The battery characteristic is set before connecting, so its first read gives 5.
		bottle.ffd3.setValue("5".getBytes());
		bottle.connect();
		// A level of 5 shows the low-battery tip; 6 clears it, so the threshold is five and below.
		assertEquals(str(R.string.index_no_battery_hint), text(home, R.id.tv_battery_tip));
		bottle.send(bottle.ffd3, "6".getBytes());
		assertEquals("", text(home, R.id.tv_battery_tip));
	}

	@Test
	public void zeroAdjustWritesToTheBottle() {
		Bottle bottle = new Bottle(ADDRESS, "IHK-A1");
		ZeroAdjustActivity adjust = Robolectric.buildActivity(ZeroAdjustActivity.class).setup().get();
		adjust.findViewById(R.id.btn_login).performClick();
		// While disconnected, the adjust button only shows the disconnected message.
		assertEquals(str(R.string.disconnected), lastDialogMessage());
		bottle.connect();
		adjust.findViewById(R.id.btn_login).performClick();
		Bottle.idle();
		// Once connected, the adjust command is a single byte of value 1, followed by a success
		// toast.
		assertArrayEquals(new byte[] { 1 }, bottle.lastWritten());
		assertEquals(str(R.string.set_adjust_success), ShadowToast.getTextOfLatestToast());
	}
}
