package com.solleno.ihotku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solleno.ihotku.api.BaseAPI;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.util.DateConvertUtil;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the tests share: the server stand-in (started once for the JVM, BaseAPI pointed at it),
 * waiting for replies on the paused main looper, toasts, started screens.
 */
public final class Host {
	/**
	 * Makes uniqueName distinct even when two calls in one JVM get the same nanoTime value.
	 */
	private static final AtomicInteger NAMES = new AtomicInteger();

	private Host() {
	}

	/** Starts stubs/api_server.py once and points BaseAPI.API_SERVER at it. */
	public static synchronized String useServer() {
		// The system property keeps the URL across test classes in the same JVM, so the script
		// starts only once. synchronized stops two callers from starting two servers.
		String url = System.getProperty("bottle.api");
		if (url == null) {
			try {
				Process p = new ProcessBuilder("python3", new File("stubs/api_server.py").getAbsolutePath(), "0").redirectErrorStream(true).start();
				// The first output line must hold the port and no other digits, since every
				// non-digit is stripped: "listening on 8123" gives 8123. Error output is merged
				// into this stream, so a startup error would be read here instead.
				String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
				url = "http://127.0.0.1:" + line.replaceAll("\\D+", "") + "/jsonapi.ashx";
				// Stops the Python process when the JVM exits.
				Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			} catch (Exception e) {
				throw new IllegalStateException("can't start stubs/api_server.py", e);
			}
			System.setProperty("bottle.api", url);
		}
		// Both are set on every call, not only the first, so each test starts with this URL and no
		// ToastUtil.toast from an earlier test.
		BaseAPI.API_SERVER = url;
		ToastUtil.toast = null;
		return url;
	}

	/** A condition a test waits for. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until done, for at most 10 s. */
	public static void await(Condition done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each round, so one that already holds returns without
		// idling.
		while (!done.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Work posted to the paused main looper runs only here. The 10 ms sleep lets other
			// threads make progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits for a toast with this text. */
	public static void awaitToast(String text) throws Exception {
		// Only the latest toast counts. One replaced by a later toast before the check is never
		// seen.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the activity starts another screen, and returns that intent. */
	public static Intent awaitStarted(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so it is kept here for the return.
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds, starts and shows the screen an intent names. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// The intent must name its component explicitly; an implicit intent throws
		// NullPointerException here.
		if (!screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static String str(int id) {
		return CApplication.getInstance().getString(id);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String uniqueName() {
		// "u", then up to 8 digits of nanoTime, then the counter; for example "u12345678" followed
		// by "1".
		return "u" + (System.nanoTime() % 100000000) + NAMES.incrementAndGet();
	}

	/** A user made on the server directly, as registering would; returns the server's reply. */
	public static JSONObject addUser(String name, String password) throws Exception {
		return addUser(name, password, "2026-6-1");
	}

	public static JSONObject addUser(String name, String password, String birthday) throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		data.put("UserName", name);
		// The server gets the MD5 of the password, the same value newUser saves under "md5pwd".
		data.put("Password", MD5Util.MD5(password));
		data.put("NickName", "Bao");
		data.put("Email", name + "@mail.example");
		data.put("Birthday", birthday);
		data.put("weight", "3.5");
		data.put("BabyHeight", "52cm");
		return call("AddUser", JsonUtil.returnData(data));
	}

	/** A new user on the server, saved in app.spf as logging in would save it; returns its UserID. */
	public static String newUser() throws Exception {
		return newUser("2026-6-1");
	}

	public static String newUser(String birthday) throws Exception {
		JSONObject user = addUser(uniqueName(), "secret1", birthday);
		// commit, not apply, so the values are written before the screen under test reads them.
		CApplication.getInstance().spf.edit().putString("UserID", user.getString("UserID")).putString("UserName", user.getString("UserName"))
				.putString("md5pwd", MD5Util.MD5("secret1")).putString("NickName", user.getString("NickName"))
				.putString("Birthday", user.getString("Birthday")).commit();
		return user.getString("UserID");
	}

	/** A log as IndexActivity uploads it for a packet of the bottle. */
	public static void addLog(String userId, String shijian, String type, String ml, String drinkId) throws Exception {
		call("ADDLog", new JSONObject().put("UserID", userId).put("shijian", shijian).put("type", type).put("rongliang", ml)
				.put("wendu", "36.5").put("beizhu", "").put("Flag", "1").put("DrinkID", drinkId).toString());
	}

	/** A science plan of three 120 ml feedings today, switched on for the user. */
	public static void sciencePlan(String userId) throws Exception {
		JSONArray content = new JSONArray();
		for (String time : new String[] { "07:00:00", "12:00:00", "18:00:00" }) {
			// today(time) puts every feeding on the current date, whenever the test runs.
			content.put(new JSONObject().put("PlayTime", today(time)).put("PlayValue", "120").put("Type", "1").put("Flag", "1"));
		}
		call("CreatPlay", new JSONObject().put("UserID", userId).put("content", content).toString());
		// PlayType "1" is what switches the plan on for the user.
		call("UpdatePlayType", new JSONObject().put("UserID", userId).put("PlayType", "1").toString());
	}

	public static String today(String time) {
		return DateConvertUtil.getCurrentDate() + " " + time;
	}

	/** One POST to the server stand-in, outside the app. */
	public static JSONObject call(String method, String data) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(useServer()).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				// Only Data is URL-encoded, so method must contain no "&", "=" or other characters
				// that need encoding.
				out.write(("strMethod=" + method + "&Data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				// An error status makes getInputStream throw, and that ends up as
				// IllegalStateException.
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
