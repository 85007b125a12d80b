/*
 * Drives the nursing-plan screens, their pager fragments, the science and self editors and the
 * feeding reminder, against the server reached through Host and a simulated bottle. setUp
 * registers a fresh user, and the tests then act through clicks, pickers and dialogs. They check
 * the plan lists, the PlayType preference, the last bytes written to the bottle, the feeding
 * alarms, the cache files and the server's copy of the plan. Work that finishes later is waited
 * for with await, Bottle.idle or toast checks before anything is asserted.
 */
package com.solleno.ihotku.activity.nursingplan;

import static com.solleno.ihotku.Host.str;
import static com.solleno.ihotku.Host.await;
import static com.solleno.ihotku.Host.awaitToast;
import static com.solleno.ihotku.Host.open;
import static com.solleno.ihotku.Host.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.solleno.ihotku.Bottle;
import com.solleno.ihotku.Host;
import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.WelcomeActivity;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.entity.PlanInfo;
import com.solleno.ihotku.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {
	private CApplication app;
	private String userId;

	@Before
	public void setUp() throws Exception {
		Host.useServer();
		app = CApplication.getInstance();
		// five months old: the recommended science plan is five feedings of 160 ml
		Calendar born = Calendar.getInstance();
		born.add(Calendar.MONTH, -5);
		// The birth date is formatted without zero padding, so month 3 prints as "3"; Host.newUser
		// returns the id that later server calls pass as UserID.
		userId = Host.newUser(new SimpleDateFormat("yyyy-M-d").format(born.getTime()));
		Bottle.idle();
	}


	/**
	 * Index 0 is the science page and index 1 the self page, as the tests below use them.
	 */
	private static PlanIndexFragment page(PlanIndexActivity plans, int i) {
		return (PlanIndexFragment) ((PlanFragmentPagerAdapter) plans.mViewPager.getAdapter()).getItem(i);
	}

	/**
	 * Logs in again as the test user with the same hashed password and returns the whole response,
	 * which the tests read for fields the server stored, such as PlayType.
	 */
	private JSONObject onServer() {
		return Host.call("Login", "{\"UserName\":\"" + app.getLoginUserInfo().getUserName() + "\",\"Password\":\""
				+ com.solleno.ihotku.util.MD5Util.MD5("secret1") + "\"}");
	}

	/** The feeding reminders set for plan entries (alarm type 0). */
	private List<ShadowAlarmManager.ScheduledAlarm> feedingAlarms() {
		List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// A missing alerttype extra yields -1, so only alarms whose intent carries type 0 are
			// counted.
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("alerttype", -1) == 0) {
				alarms.add(a);
			}
		}
		return alarms;
	}

	@Test
	public void planScreenFromRegistrationTakesTheChosenPlanAndSwitches() throws Exception {
		Bottle bottle = new Bottle("00:11:22:33:44:55", "IHK-A1");
		PlanIndexActivity plans = Robolectric.buildActivity(PlanIndexActivity.class, new Intent().putExtra("from", "science")).setup().get();
		PlanIndexFragment science = page(plans, 0);
		PlanIndexFragment self = page(plans, 1);
		// The five-month-old user's science plan loads as five entries of 160 ml, the self page
		// stays empty, and the server soon reports PlayType 1 while science_swicth is on.
		await(() -> science.planList.size() == 5);
		assertEquals("160", science.planList.get(0).getMl());
		assertEquals(0, self.planList.size());
		await(() -> "1".equals(onServer().optString("PlayType")));
		assertTrue(app.science_swicth);

		// With no bottle connected the switch only shows the disconnected toast, so the state
		// asserted next follows from the second click alone.
		science.getView().findViewById(R.id.btn_plan_switch).performClick();
		assertEquals(str(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		bottle.connect();
		science.getView().findViewById(R.id.btn_plan_switch).performClick();
		assertFalse(app.science_swicth);
		assertEquals("0", app.spf.getString("PlayType", null));
		await(() -> "0".equals(onServer().optString("PlayType")));

		// Turning science back on stores PlayType 1, makes "22:00:00 160 1" the last text written
		// to the bottle and sets one feeding alarm per entry, five in all.
		science.getView().findViewById(R.id.btn_plan_switch).performClick();
		assertTrue(app.science_swicth);
		assertFalse(app.self_swicth);
		assertEquals("1", app.spf.getString("PlayType", null));
		assertEquals("22:00:00 160 1", new String(bottle.lastWritten()));
		assertEquals(5, feedingAlarms().size());
		await(() -> "1".equals(onServer().optString("PlayType")));

		// The two plans exclude each other: switching self on clears science_swicth and stores
		// PlayType 2, and switching self off again leaves no feeding alarm.
		self.getView().findViewById(R.id.btn_plan_switch).performClick();
		assertTrue(app.self_swicth);
		assertFalse(app.science_swicth);
		assertEquals("2", app.spf.getString("PlayType", null));
		self.getView().findViewById(R.id.btn_plan_switch).performClick();
		assertEquals(0, feedingAlarms().size());
	}

	@Test
	public void reloadAndEditFollowTheSwitch() throws Exception {
		app.spf.edit().putString("PlayType", "1").commit();
		PlanIndexActivity plans = Robolectric.buildActivity(PlanIndexActivity.class).setup().get();
		PlanIndexFragment science = page(plans, 0);
		PlanIndexFragment self = page(plans, 1);
		await(() -> science.planList.size() == 5);

		// The server now holds a single 09:30 entry of type 1, and the title_right click reloads
		// the science page from it, so the list shrinks from five entries to one.
		JSONArray content = new JSONArray().put(new JSONObject().put("PlayTime", today("09:30:00")).put("PlayValue", "150").put("Type", "1").put("Flag", "1"));
		Host.call("CreatPlay", new JSONObject().put("UserID", userId).put("content", content).toString());
		plans.findViewById(R.id.title_right).performClick();
		await(() -> science.planList.size() == 1);
		// getTime holds the date and the time separated by a space, so element 1 of the split is
		// the time.
		assertEquals("09:30:00", science.planList.get(0).getTime().split(" ")[1]);

		// Editing the self plan while it is switched off only shows a hint toast; editing the
		// science plan starts ScienceEditActivity.
		self.getView().findViewById(R.id.tv_edit).performClick();
		assertEquals(str(R.string.plan_self_close_hint), ShadowToast.getTextOfLatestToast());
		science.getView().findViewById(R.id.tv_edit).performClick();
		Intent toEdit = shadowOf(plans).getNextStartedActivity();
		assertEquals(ScienceEditActivity.class.getName(), toEdit.getComponent().getClassName());

		// Stands in for the editor's work by writing the cache file it saves to and then
		// delivering RESULT_OK, after which the science page reloads from that cache and shows
		// 170.
		PlanInfo edited = new PlanInfo();
		edited.setTime(today("10:45:00"));
		edited.setMl("170");
		ArrayList<PlanInfo> cached = new ArrayList<PlanInfo>();
		cached.add(edited);
		FileUtils.saveDataToCache(app, Contst.SCIENCE_FILE_NAME, cached);
		shadowOf(plans).receiveResult(toEdit, Activity.RESULT_OK, null);
		Bottle.idle();
		assertEquals("170", science.planList.get(0).getMl());
	}

	@Test
	public void planRowsShowDoneCurrentAndUpcoming() throws Exception {
		JSONArray content = new JSONArray();
		// The times are out of order on purpose: the loaded list is sorted, so 00:00:01 comes
		// first, then 23:59:58, then 23:59:59.
		for (String time : new String[] { "23:59:59", "00:00:01", "23:59:58" }) {
			content.put(new JSONObject().put("PlayTime", today(time)).put("PlayValue", "100").put("Type", "2").put("Flag", "1"));
		}
		Host.call("CreatPlay", new JSONObject().put("UserID", userId).put("content", content).toString());
		PlanIndexActivity plans = Robolectric.buildActivity(PlanIndexActivity.class).setup().get();
		PlanIndexFragment self = page(plans, 1);
		await(() -> self.planList.size() == 3);
		assertEquals(today("00:00:01"), self.planList.get(0).getTime());
		// Going by the test's name, -1 marks a feeding already past, 0 the next one due and 1 a
		// later one.
		assertEquals(-1, self.planList.get(0).getImgType());
		assertEquals(0, self.planList.get(1).getImgType());
		assertEquals(1, self.planList.get(2).getImgType());
	}

	/**
	 * Builds a plan as the editors cache it: each entry is 120 ml, type 1, flag 1 and open, with
	 * today's full timestamp plus the bare time in timeHms.
	 */
	private static ArrayList<PlanInfo> plan(String... times) {
		ArrayList<PlanInfo> list = new ArrayList<PlanInfo>();
		for (String time : times) {
			PlanInfo info = new PlanInfo();
			info.setTime(today(time));
			info.setTimeHms(time);
			info.setMl("120");
			info.setType("1");
			info.setFlag("1");
			info.setIs_open(true);
			list.add(info);
		}
		return list;
	}

	@Test
	public void scienceEditSwitchesEntriesAndSaves() throws Exception {
		FileUtils.saveDataToCache(app, Contst.SCIENCE_FILE_NAME, plan("07:00:00", "12:00:00", "18:00:00"));
		Bottle bottle = new Bottle("00:11:22:33:44:55", "IHK-A1");
		ScienceEditActivity edit = Robolectric.buildActivity(ScienceEditActivity.class).setup().get();
		ListView list = (ListView) edit.findViewById(R.id.listView);
		// Saving while disconnected only shows the toast; the edit state is untouched until the
		// bottle connects.
		edit.findViewById(R.id.title_right).performClick();
		assertEquals(str(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		bottle.connect();
		// The whole-plan switch sets every entry's flag to 0, checked on the last entry; the
		// second click turns the plan back on before row 1 is switched off alone.
		edit.findViewById(R.id.btn_plan_switch).performClick();
		assertEquals("0", edit.planList.get(2).getFlag());
		edit.findViewById(R.id.btn_plan_switch).performClick();
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_switch).performClick();
		assertEquals("0", edit.planList.get(1).getFlag());
		assertFalse(edit.planList.get(1).isIs_open());

		// With row 1 off, saving ends on "18:00:00 120 1", sets alarms for the two open entries,
		// and both the cache and the server keep flag 0 for entry 1.
		edit.findViewById(R.id.title_right).performClick();
		await(edit::isFinishing);
		assertEquals("18:00:00 120 1", new String(bottle.lastWritten()));
		assertEquals(2, feedingAlarms().size());
		@SuppressWarnings("unchecked")
		ArrayList<PlanInfo> cached = (ArrayList<PlanInfo>) FileUtils.getDataFromCache(app, Contst.SCIENCE_FILE_NAME);
		assertEquals("0", cached.get(1).getFlag());
		JSONArray saved = Host.call("GetMyLastPlay", new JSONObject().put("UserID", userId).put("Type", "1").toString()).getJSONArray("content");
		assertEquals("0", saved.getJSONObject(1).getString("Flag"));
	}

	@Test
	public void scienceEditShowsTheServersRefusal() throws Exception {
		FileUtils.saveDataToCache(app, Contst.SCIENCE_FILE_NAME, plan("07:00:00"));
		new Bottle("00:11:22:33:44:55", "IHK-A1").connect();
		// An unknown UserID makes the server refuse the plan, so the failure toast appears and the
		// editor stays open.
		app.spf.edit().putString("UserID", "no-such-user").commit();
		ScienceEditActivity edit = Robolectric.buildActivity(ScienceEditActivity.class).setup().get();
		edit.findViewById(R.id.title_right).performClick();
		awaitToast("计划创建失败");
		assertFalse(edit.isFinishing());
	}

	/**
	 * Sets the latest time picker to hour:minute, confirms it, then lets the resulting work run so
	 * the list is updated before the caller asserts.
	 */
	private static void pickTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		Bottle.idle();
	}

	@Test
	public void selfEditAddsEditsDeletesAndSaves() throws Exception {
		Bottle bottle = new Bottle("00:11:22:33:44:55", "IHK-A1");
		bottle.connect();
		SelfEditActivity edit = Robolectric.buildActivity(SelfEditActivity.class).setup().get();
		edit.findViewById(R.id.tv_choice_ml).performClick();
		// Item 3 of the amount dialog is 80 ml, and later additions take this amount.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals("80" + str(R.string.index_ml), ((TextView) edit.findViewById(R.id.tv_choice_ml)).getText().toString());

		edit.findViewById(R.id.btn_add).performClick();
		pickTime(18, 5);
		// Entries are kept sorted by time, so 08:00 added after 18:05 lands at index 0.
		edit.findViewById(R.id.btn_add).performClick();
		pickTime(8, 0);
		assertEquals(today("08:00:00"), edit.planList.get(0).getTime());
		assertEquals("80", edit.planList.get(0).getMl());
		// A second entry at 08:00 is refused with the same-time toast and the list keeps two
		// entries.
		edit.findViewById(R.id.btn_add).performClick();
		pickTime(8, 0);
		assertEquals(str(R.string.dialog_same_time_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(2, edit.planList.size());

		ListView list = (ListView) edit.findViewById(R.id.listView);
		// Row 1 is the 18:05 entry; moving it to 06:30 re-sorts the list to 06:30 then 08:00.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_edit).performClick();
		pickTime(6, 30);
		assertEquals(today("06:30:00"), edit.planList.get(0).getTime());
		assertEquals(today("08:00:00"), edit.planList.get(1).getTime());

		// Calls the long-click listener directly on row 0 and confirms the dialog, deleting 06:30
		// and leaving only 08:00.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Bottle.idle();
		assertEquals(1, edit.planList.size());

		// Saving writes "08:00:00 80 1" to the bottle and caches the single remaining entry in the
		// self file.
		edit.findViewById(R.id.title_right).performClick();
		await(edit::isFinishing);
		assertEquals("08:00:00 80 1", new String(bottle.lastWritten()));
		@SuppressWarnings("unchecked")
		ArrayList<PlanInfo> cached = (ArrayList<PlanInfo>) FileUtils.getDataFromCache(app, Contst.SELF_FILE_NAME);
		assertEquals(1, cached.size());
	}

	@Test
	public void selfPlanHoldsAtMostFifteenFeedings() {
		SelfEditActivity edit = Robolectric.buildActivity(SelfEditActivity.class).setup().get();
		// Adds feedings at hours 0 through 14, one each, so no time repeats and all fifteen are
		// accepted.
		for (int i = 0; i < 15; i++) {
			edit.findViewById(R.id.btn_add).performClick();
			pickTime(i, 0);
		}
		assertEquals(15, edit.planList.size());
		// Clearing the dialog record first makes the null check prove that the sixteenth add
		// opened no picker and only showed the limit toast.
		ShadowDialog.reset();
		edit.findViewById(R.id.btn_add).performClick();
		assertEquals(str(R.string.add_plan_hint), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void feedingReminderWaitsTwoMinutesAfterAPlanIsWritten() throws Exception {
		app.getBluethoothCenterManager().writePlanDataToDevice(plan("07:00:00"));
		PendingIntent reminder = feedingAlarms().get(0).operation;
		// Sent right after the plan was written, the reminder starts no activity.
		reminder.send();
		Bottle.idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// Moving lastUpdateDrinkPlanTime three minutes back puts the write outside the two-minute
		// window in the test's name, so an active app now opens AlertActivity with the nursing
		// hint.
		app.lastUpdateDrinkPlanTime -= 3 * 60 * 1000;
		app.setActive(true);
		reminder.send();
		Bottle.idle();
		Intent alert = shadowOf(app).getNextStartedActivity();
		AlertActivity shown = open(AlertActivity.class, alert);
		assertEquals(str(R.string.dialog_nursing_hint), ((TextView) shown.findViewById(R.id.textView1)).getText().toString());

		// When the app is not active the same reminder posts one notification instead, and tapping
		// it opens WelcomeActivity.
		app.setActive(false);
		reminder.send();
		Bottle.idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Intent opens = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), opens.getComponent().getClassName());
	}
}
