/*
 * Checks the home screen and the screens it leads to, using accounts and feeding logs that Host
 * creates on the server through newUser, sciencePlan and addLog. The home screen loads its figures
 * asynchronously, so tests wait with await for a text to appear before asserting on the other
 * fields. Other tests drive the unread-message badge, the slide menu, key handling, the reconnect
 * timer thread, the recent-dynamics pager, and the network-loss receiver, through views,
 * broadcasts and CApplication's flags.
 */
package com.solleno.ihotku.activity;

import static com.solleno.ihotku.Host.str;
import static com.solleno.ihotku.Host.text;
import static com.solleno.ihotku.Host.await;
import static com.solleno.ihotku.Host.awaitToast;
import static com.solleno.ihotku.Host.open;
import static com.solleno.ihotku.Host.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solleno.ihotku.Host;
import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.nursingplan.PlanIndexActivity;
import com.solleno.ihotku.activity.paternityanalysis.StackedBarActivity;
import com.solleno.ihotku.activity.recentdynamics.DynamicsIndexActivity;
import com.solleno.ihotku.activity.set.SetIndexActivity;
import com.solleno.ihotku.activity.set.ZeroAdjustActivity;
import com.solleno.ihotku.activity.yimiao.PlanYimiaoActivity;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.SlideMenu;
import com.solleno.ihotku.entity.PlanInfo;
import com.solleno.ihotku.util.DatabaseHelper;
import com.solleno.ihotku.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	private CApplication app;

	@Before
	public void setUp() {
		Host.useServer();
		app = CApplication.getInstance();
	}



	private IndexActivity home() {
		// A fresh, fully set-up home screen; some tests build a second one to see what a reopen
		// shows.
		return Robolectric.buildActivity(IndexActivity.class).setup().get();
	}

	@Test
	public void homeShowsTheDayAndTheLatestFeeding() throws Exception {
		String id = Host.newUser();
		Host.sciencePlan(id);
		Host.addLog(id, today("08:00:00"), "2", "90.0", "d1");
		IndexActivity home = home();
		// Drinking 90.0 ml against a remaining 270.0 ml means a plan of 360 ml, and 90 / 360 gives
		// 25%.
		await(() -> "25%".equals(text(home, R.id.tv_per)));
		assertEquals(str(R.string.index_drinked) + "90.0" + str(R.string.index_ml), text(home, R.id.tv_drinked));
		assertEquals(str(R.string.index_remain) + "270.0" + str(R.string.index_ml), text(home, R.id.tv_remain));
		await(() -> text(home, R.id.tv_id1).startsWith(str(R.string.dy_drinked)));
		// The literal text also shows that the log Host.addLog creates has a temperature of
		// 36.5°C.
		assertEquals("Drunk 90.0ml,temperature 36.5°C", text(home, R.id.tv_id1));
		assertEquals(today("08:00:00"), text(home, R.id.tv_dynamics_time));
		home.findViewById(R.id.rr_parent3).performClick();
		Intent analysis = shadowOf(home).getNextStartedActivity();
		assertEquals(StackedBarActivity.class.getName(), analysis.getComponent().getClassName());
		// The analysis screen receives the same ratio as a fraction, 0.25.
		assertEquals(0.25, analysis.getDoubleExtra("d_per", 0), 1e-9);
	}

	@Test
	public void fedPastThePlanLeavesNothingToDrink() throws Exception {
		String id = Host.newUser();
		Host.sciencePlan(id);
		Host.addLog(id, today("08:00:00"), "2", "450.0", "d1");
		IndexActivity home = home();
		// With the same 360 ml plan, 450 ml gives 450 / 360 = 125%, while the remaining amount
		// stops at 0.0 rather than going negative.
		await(() -> "125%".equals(text(home, R.id.tv_per)));
		assertEquals(str(R.string.index_remain) + "0.0" + str(R.string.index_ml), text(home, R.id.tv_remain));
	}

	@Test
	public void homeShowsFahrenheitWhenChosen() throws Exception {
		String id = Host.newUser();
		Host.addLog(id, today("08:00:00"), "1", "120.0", "d1");
		// "0" selects Fahrenheit; 36.5°C becomes 36.5 × 9/5 + 32 = 97.7°F.
		app.temperature_style = "0";
		IndexActivity home = home();
		await(() -> text(home, R.id.tv_id1).startsWith(str(R.string.dy_pao)));
		assertTrue(text(home, R.id.tv_id1), text(home, R.id.tv_id1).endsWith(str(R.string.temperature) + "97.7°F"));
	}

	@Test
	public void nextPlannedFeedingComesFromTheCachedPlan() throws Exception {
		Host.newUser();
		PlanInfo past = new PlanInfo();
		past.setTime(today("00:00:01"));
		PlanInfo later = new PlanInfo();
		later.setTime(today("23:59:59"));
		ArrayList<PlanInfo> plan = new ArrayList<PlanInfo>();
		plan.add(past);
		plan.add(later);
		// Both plan times are today, one just after midnight and one just before the end, so the
		// next feeding is the later entry whenever the test runs.
		FileUtils.saveDataToCache(app, Contst.SCIENCE_FILE_NAME, plan);
		app.science_swicth = false;
		app.self_swicth = false;
		// With both plan switches off, the cached plan is ignored and the no-plan hint is shown.
		assertEquals(str(R.string.index_no_plan_hint), text(home(), R.id.tv_id2));
		app.science_swicth = true;
		IndexActivity home = home();
		assertEquals(str(R.string.index_recent_time), text(home, R.id.tv_id2));
		// With the science switch on, the next time is taken from the cache, and the entry already
		// past is skipped.
		assertEquals("23:59:59", text(home, R.id.tv_plan_time));
	}

	@Test
	public void unreadMessagesShowOnTheBadgeUntilOpened() throws Exception {
		Host.newUser();
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.execSQL("insert into msg(msg_content,msg_time,status) values(?,?,?)", new Object[] { "first", "2026-12-01 12:00:00", 0 });
		db.execSQL("insert into msg(msg_content,msg_time,status) values(?,?,?)", new Object[] { "second", "2026-12-02 12:00:00", 0 });
		db.execSQL("insert into msg(msg_content,msg_time,status) values(?,?,?)", new Object[] { "old", "2026-11-02 12:00:00", 1 });
		IndexActivity home = home();
		// Only rows with status 0 count, so the badge shows 2 of the 3 messages.
		assertEquals("2", text(home, R.id.tv_badge));
		assertEquals(View.VISIBLE, home.findViewById(R.id.tv_badge).getVisibility());
		home.findViewById(R.id.title_right).performClick();
		// Opening messages hides the badge at once and starts the message list.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_badge).getVisibility());
		NotificationMsg messages = open(NotificationMsg.class, shadowOf(home).getNextStartedActivity());
		ListView list = (ListView) messages.findViewById(R.id.listView);
		// The list shows read and unread messages alike.
		assertEquals(3, list.getAdapter().getCount());
		// A newly built home screen keeps the badge hidden, so opening the list also marked the
		// messages read.
		assertEquals(View.INVISIBLE, home().findViewById(R.id.tv_badge).getVisibility());
	}

	@Test
	public void cardsTitleAndKeys() throws Exception {
		Host.newUser();
		IndexActivity home = home();
		home.findViewById(R.id.rr_parent).performClick();
		assertEquals(DynamicsIndexActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.rr_parent2).performClick();
		assertEquals(PlanIndexActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		((TextView) home.findViewById(R.id.tvTitle)).setText("");
		home.findViewById(R.id.tvTitle).performClick();
		// Tapping a blank title fills it with the short pairing hint.
		assertEquals(str(R.string.device_pair_hint_simpleness), text(home, R.id.tvTitle));
		home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume-up is handled by starting the launcher's home intent.
		assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void closingHomeEndsItsReconnectTimer() throws Exception {
		Host.newUser();
		int before = timerThreads();
		ActivityController<IndexActivity> home = Robolectric.buildActivity(IndexActivity.class).setup();
		// Building home starts one more java.util.Timer thread, whose default names begin with
		// "Timer-".
		assertEquals(before + 1, timerThreads());
		home.pause().stop().destroy();
		// Waits for the count to fall, since a cancelled timer thread ends on its own schedule
		// after destroy.
		await(() -> timerThreads() == before);
	}

	private static int timerThreads() {
		int n = 0;
		// Counts live threads named like java.util.Timer threads across the whole process.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-") && t.isAlive()) {
				n++;
			}
		}
		return n;
	}

	private static void touch(View v, int action, float x) {
		// One pointer at the given x and a fixed y of 300; the two equal times make a
		// single-sample event.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 300, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void slideMenuOpensBySwipeAndEachItemOpensItsScreen() throws Exception {
		Host.newUser();
		IndexActivity home = home();
		SlideMenu menu = (SlideMenu) home.findViewById(R.id.slide_menu);
		Object[][] items = { { R.id.menu_01, PlanYimiaoActivity.class }, { R.id.menu_02, SetIndexActivity.class },
				{ R.id.menu_03, WebViewActivity.class }, { R.id.menu_04, WebViewActivity.class }, { R.id.menu_05, ZeroAdjustActivity.class } };
		for (Object[] item : items) {
			// A down, move and up from x 10 to 200 is a rightward swipe, which opens the menu and
			// leaves its scroll offset negative.
			touch(menu, MotionEvent.ACTION_DOWN, 10);
			touch(menu, MotionEvent.ACTION_MOVE, 120);
			touch(menu, MotionEvent.ACTION_UP, 200);
			assertTrue(menu.getScrollX() < 0);
			menu.findViewById((Integer) item[0]).performClick();
			// Each item closes the menu, back to offset 0, before starting its screen.
			assertEquals(0, menu.getScrollX());
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
			if (item[1] == WebViewActivity.class) {
				WebViewActivity page = open(WebViewActivity.class, next);
				assertEquals(next.getStringExtra("title"), text(page, R.id.tvTitle));
				// Both web items pass their title and page through the "title" and "path" extras,
				// which the page shows and loads.
				assertEquals(next.getStringExtra("path"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
			}
		}
	}

	@Test
	public void recentDynamicsGroupsTheDaysFeedingsByDrink() throws Exception {
		String id = Host.newUser();
		// Four logs under two drink ids become two pages, holding one and two entries.
		Host.addLog(id, today("07:00:00"), "0", "0.0", "d1");
		Host.addLog(id, today("07:01:00"), "1", "120.0", "d1");
		Host.addLog(id, today("07:20:00"), "2", "100.0", "d1");
		Host.addLog(id, today("11:00:00"), "1", "110.0", "d2");
		DynamicsIndexActivity dynamics = Robolectric.buildActivity(DynamicsIndexActivity.class).setup().get();
		await(() -> dynamics.viewPagerList.size() == 2);
		assertEquals(1, dynamics.viewPagerList.get(0).size());
		assertEquals(2, dynamics.viewPagerList.get(1).size());
		assertEquals("36.5°C", dynamics.viewPagerList.get(1).get(0).getWendu());
		assertEquals(2, dynamics.mViewPager.getAdapter().getCount());
		assertEquals("2", text(dynamics, R.id.tv_middle));
		assertEquals("1", text(dynamics, R.id.tv_right));
		assertEquals(View.INVISIBLE, dynamics.findViewById(R.id.fl_left).getVisibility());

		Host.addLog(id, today("15:00:00"), "2", "80.0", "d3");
		// The broadcast makes the screen reload; the new drink id adds a third page.
		dynamics.sendBroadcast(new Intent("received_action_data"));
		await(() -> dynamics.viewPagerList.size() == 3);
		assertEquals(3, dynamics.mViewPager.getAdapter().getCount());
		assertEquals("3", text(dynamics, R.id.tv_middle));
	}

	@Test
	public void recentDynamicsShowsTheServersRefusal() throws Exception {
		// An unknown user id makes the server refuse, and its error text is shown unchanged as a
		// toast.
		app.spf.edit().putString("UserID", "no-such-user").commit();
		Robolectric.buildActivity(DynamicsIndexActivity.class).setup();
		awaitToast("no such user");
	}

	@Test
	public void lostNetworkIsToasted() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network and a disconnected Wi-Fi make the connectivity receiver treat the
		// network as lost.
		shadowOf(cm).setActiveNetworkInfo(null);
		int wifi = ConnectivityManager.TYPE_WIFI;
		shadowOf(cm).setNetworkInfo(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, wifi, 0, true, NetworkInfo.State.DISCONNECTED));
		// a tablet with no mobile radio
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the broadcast on the main looper before the toast is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("您的网络连接已中断", ShadowToast.getTextOfLatestToast());
	}
}
