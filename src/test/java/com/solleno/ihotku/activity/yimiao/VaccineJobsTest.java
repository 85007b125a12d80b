/*
 * Runs Robolectric tests of the vaccine plan against a server-backed user born four months and ten
 * days ago, so that some vaccines are past and some are still to come. Each plan test builds
 * PlanYimiaoActivity, waits until its to-come page holds nine vaccines, then checks list rows,
 * alarms picked out by their "alerttype" extra, saved preferences and the server's own lists
 * fetched through GetVaccine. Reminder tests send a scheduled PendingIntent twice: right after the
 * plan update nothing starts, and after the stored update time is moved three minutes back and the
 * app is set active, AlertActivity starts. One test builds the adapter alone for a vaccine with an
 * empty delay time.
 */
package com.solleno.ihotku.activity.yimiao;

import static com.solleno.ihotku.Host.await;
import static com.solleno.ihotku.Host.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solleno.ihotku.Bottle;
import com.solleno.ihotku.Host;
import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.IndexActivity;
import com.solleno.ihotku.activity.nursingplan.AlertActivity;
import com.solleno.ihotku.activity.nursingplan.PlanFragmentPagerAdapter;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.entity.Yimiao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VaccineJobsTest {
	private CApplication app;
	/**
	 * Birth date shared by setUp and the delay test, which adds the age and the delay to it to get
	 * the expected delay date.
	 */
	private Calendar born;
	private String userId;

	@Before
	public void setUp() throws Exception {
		Host.useServer();
		app = CApplication.getInstance();
		// four months and ten days old: the vaccines of months 0 to 4 are past, those from month 5 on to come
		born = Calendar.getInstance();
		born.add(Calendar.MONTH, -4);
		born.add(Calendar.DAY_OF_MONTH, -10);
		// The birth date goes to the server as year-month-day without zero padding of month or
		// day.
		userId = Host.newUser(new SimpleDateFormat("yyyy-M-d").format(born.getTime()));
		Bottle.idle();
	}

	/**
	 * Pager page i as its fragment: index 0 is the list of vaccines to come and index 1 the past
	 * ones, as the tests below use them.
	 */
	private static PlanYimiaoFragment page(PlanYimiaoActivity plan, int i) {
		return (PlanYimiaoFragment) ((PlanFragmentPagerAdapter) plan.mViewPager.getAdapter()).getItem(i);
	}

	/**
	 * Every scheduled alarm whose saved intent has the given "alerttype" extra; an intent without
	 * the extra reads as -1 and so matches none of the types the tests ask for, which are 2 for
	 * vaccine reminders and 1 for the monthly height reminder.
	 */
	private List<PendingIntent> alarms(int type) {
		List<PendingIntent> found = new ArrayList<PendingIntent>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("alerttype", -1) == type) {
				found.add(a.operation);
			}
		}
		return found;
	}

	/**
	 * The server's vaccine list for this user, the "content" array of the reply: GetVType "1"
	 * gives the past vaccines and "3" those to come, as the checks below expect.
	 */
	private JSONArray onServer(String type) throws Exception {
		return Host.call("GetVaccine", new JSONObject().put("UserID", userId).put("GetVType", type).put("LanguageType", "2").toString()).getJSONArray("content");
	}

	@Test
	public void vaccinePlanSplitsPastFromComingAndSetsReminders() throws Exception {
		PlanYimiaoActivity plan = Robolectric.buildActivity(PlanYimiaoActivity.class).setup().get();
		PlanYimiaoFragment todo = page(plan, 0);
		PlanYimiaoFragment done = page(plan, 1);
		await(() -> todo.planList.size() == 9);
		for (Yimiao y : todo.planList) {
			// At four months and ten days, no vaccine under month 5 may be in the to-come list.
			assertTrue(y.getName() + " at " + y.getAge(), y.getAge() >= 5);
		}
		ListView list = (ListView) todo.getView().findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("DTaP", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("5" + app.getString(R.string.month), ((TextView) row.findViewById(R.id.tv_age)).getText().toString());
		assertEquals(app.getString(R.string.doed_date) + ":", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
		// Index 2 of the compound drawables is the right-hand one.
		assertNotNull(((TextView) row.findViewById(R.id.tv_title)).getCompoundDrawables()[2]);

		// two reminders for each of the ages 5, 6, 8, 12 and 18
		assertEquals(10, alarms(2).size());
		// The count of vaccine reminders is saved as well, and the plan's update time must lie
		// within the last minute.
		assertEquals(10, app.spf.getInt("size_yimiao", 0));
		assertTrue(System.currentTimeMillis() - app.spf.getLong("lastUpdateYimiaoPlanTime", 0) < 60000);
		await(() -> onServer("1").length() == 8);
		// The past page stays empty even once the server has its eight entries; it is filled only
		// after its tab is clicked.
		assertEquals(0, done.planList.size());
		plan.findViewById(R.id.tvTitle2).performClick();
		await(() -> done.planList.size() == 8);

		// Sent right after the plan was set, the reminder starts nothing; after the saved update
		// time is moved three minutes back and the app is marked active, the same reminder opens
		// AlertActivity.
		PendingIntent reminder = alarms(2).get(0);
		reminder.send();
		Bottle.idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		app.lastUpdateYimiaoPlanTime -= 3 * 60 * 1000;
		app.setActive(true);
		reminder.send();
		Bottle.idle();
		assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void delayMovesEveryVaccineOfThatAge() throws Exception {
		PlanYimiaoActivity plan = Robolectric.buildActivity(PlanYimiaoActivity.class).setup().get();
		PlanYimiaoFragment todo = page(plan, 0);
		await(() -> todo.planList.size() == 9);
		ListView list = (ListView) todo.getView().findViewById(R.id.listView);
		// Row 1 is age 6, the age whose vaccines the delay must move.
		assertEquals(6, todo.planList.get(1).getAge());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Dialog item 2 is the choice that the expected date below matches: three days after the
		// sixth month, at noon.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);

		Calendar delayed = (Calendar) born.clone();
		delayed.add(Calendar.MONTH, 6);
		delayed.add(Calendar.DAY_OF_MONTH, 3);
		String expected = new SimpleDateFormat("yyyy-MM-dd").format(delayed.getTime()) + " 12:00:00";
		for (Yimiao y : todo.planList) {
			// Only the age-6 vaccines carry the new delay time; every other vaccine must not.
			assertEquals(y.getName(), y.getAge() == 6, expected.equals(y.getDelayTime()));
		}
		View row = list.getAdapter().getView(1, null, list);
		// The row shows only the date, the first ten characters of the delay time.
		assertEquals(app.getString(R.string.doed_date) + ":" + expected.substring(0, 10), ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
		// The server must list three to-come vaccines with the new delay time and IsPass 2, that
		// is, the vaccines of age 6.
		await(() -> {
			JSONArray todoOnServer = onServer("3");
			int moved = 0;
			for (int i = 0; i < todoOnServer.length(); i++) {
				JSONObject v = todoOnServer.getJSONObject(i);
				if (expected.equals(v.getString("DelayTime")) && v.getInt("IsPass") == 2) {
					moved++;
				}
			}
			return moved == 3;
		});

		// reloaded, the age's reminders fall on the delay date and three days before it
		PlanYimiaoFragment reloaded = page(Robolectric.buildActivity(PlanYimiaoActivity.class).setup().get(), 0);
		await(() -> reloaded.planList.size() == 9);
		// Trigger times of all scheduled alarms, of any type.
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			times.add(a.getTriggerAtMs());
		}
		Calendar day = Calendar.getInstance();
		// SimpleDateFormat.parse(String) reads only the date prefix and ignores the trailing "
		// 12:00:00", so day is local midnight of the delay date; reminders are expected at that
		// midnight and at midnight three days earlier.
		day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(expected));
		assertTrue(times.contains(day.getTimeInMillis()));
		day.add(Calendar.DAY_OF_MONTH, -3);
		assertTrue(times.contains(day.getTimeInMillis()));
	}

	@Test
	public void monthlyHeightReminderReachesTheHomeBadge() throws Exception {
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// The badge starts hidden, before any height reminder has fired.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_badge).getVisibility());
		PendingIntent monthly = alarms(1).get(0);
		monthly.send();
		Bottle.idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// As with the vaccine reminder, only after the height update time is moved back three
		// minutes and the app is made active does the alarm open the alert.
		app.lastUpdateHeightPlanTime -= 3 * 60 * 1000;
		app.setActive(true);
		monthly.send();
		Bottle.idle();
		AlertActivity alert = open(AlertActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.dialog_update_height_timed), ((TextView) alert.findViewById(R.id.textView1)).getText().toString());
		// The reminder also sets the home screen badge to one and shows it.
		assertEquals("1", ((TextView) home.findViewById(R.id.tv_badge)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.tv_badge).getVisibility());
	}

	@Test
	public void vaccineWithoutADelayTimeShowsNoDate() {
		// An empty delay time, not null, is the case checked here; the row must show only the
		// label and its colon.
		Yimiao vaccine = new Yimiao();
		vaccine.setDelayTime("");
		List<Yimiao> list = new ArrayList<Yimiao>();
		list.add(vaccine);
		// Built with a null parent, so the row comes from the adapter alone.
		View row = new PlanYimiaoAdapter(app, list).getView(0, null, null);
		assertEquals(app.getString(R.string.doed_date) + ":", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
	}
}
