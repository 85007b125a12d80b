/*
 * Tests the feeding analysis screen for a user who has a science plan and one 90.0 log at 08:00
 * today. The screen's day, week and month views are checked by reading private fields of the chart
 * view through reflection: the axis labels, the feed series at index 0 and the plan series at
 * index 1. Other tests drive the date and week pickers, tap a drawn point, check that the star
 * rating follows the d_per extra, and follow the share button into the platform's chooser.
 */
package com.solleno.ihotku.activity.paternityanalysis;

import static com.solleno.ihotku.Host.text;
import static com.solleno.ihotku.Host.await;
import static com.solleno.ihotku.Host.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.solleno.ihotku.Bottle;
import com.solleno.ihotku.Host;
import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.paternityanalysis.view.SplineChart01View;
import com.solleno.ihotku.application.CApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.xclcharts.chart.PointD;
import org.xclcharts.chart.SplineChart;
import org.xclcharts.chart.SplineData;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalysisJobsTest {
	private CApplication app;
	private String userId;

	@Before
	public void setUp() throws Exception {
		Host.useServer();
		app = CApplication.getInstance();
		userId = Host.newUser();
		Host.sciencePlan(userId);
		Host.addLog(userId, today("08:00:00"), "2", "90.0", "d1");
		Bottle.idle();
	}

	/**
	 * Starts the screen with the d_per extra; only the star test depends on its value, the others
	 * pass 0 or 0.25.
	 */
	private StackedBarActivity analysis(double dPer) {
		return Robolectric.buildActivity(StackedBarActivity.class, new Intent().putExtra("d_per", dPer)).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> chart(StackedBarActivity a, String field) throws Exception {
		Field f = SplineChart01View.class.getDeclaredField(field);
		f.setAccessible(true);
		return (List<T>) f.get(a.findViewById(R.id.chart1));
	}

	private static List<PointD> series(StackedBarActivity a, int i) throws Exception {
		return AnalysisJobsTest.<SplineData>chart(a, "chartData").get(i).getLineDataSet();
	}


	@Test
	public void dayViewDrawsTodaysFeedsAndPlan() throws Exception {
		StackedBarActivity a = analysis(0.25);
		// The plan loads as three entries, so there are three labels, the single 08:00 log gives
		// one feed point of 90, and the plan points sit at x 0, 1 and 2 with the last at 120 ml.
		await(() -> a.dayPlanList.size() == 3);
		assertEquals(3, chart(a, "labels").size());
		assertEquals(1, series(a, 0).size());
		assertEquals(90.0, series(a, 0).get(0).y, 0);
		assertEquals(3, series(a, 1).size());
		assertEquals(0.0, series(a, 1).get(0).x, 0);
		assertEquals(2.0, series(a, 1).get(2).x, 0);
		assertEquals(120.0, series(a, 1).get(2).y, 0);
	}

	@Test
	public void tappingAPointHighlightsIt() throws Exception {
		StackedBarActivity a = analysis(0);
		await(() -> a.dayPlanList.size() == 3);
		SplineChart01View view = a.findViewById(R.id.chart1);
		// Drawing onto a bitmap makes the chart record where its points are, which
		// getPositionRecord needs before any hit can be found.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		Field f = SplineChart01View.class.getDeclaredField("chart");
		f.setAccessible(true);
		SplineChart chart = (SplineChart) f.get(view);
		// Scans every pixel until one hits a point, sends a down and an up event there, and
		// expects the red focus paint; if no pixel hits, the test fails.
		for (int x = 0; x < view.getWidth(); x++) {
			for (int y = 0; y < view.getHeight(); y++) {
				if (chart.getPositionRecord(x, y) != null) {
					for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
						view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
					}
					assertEquals(Color.RED, chart.getFocusPaint().getColor());
					return;
				}
			}
		}
		throw new AssertionError("no point drawn");
	}

	@Test
	public void weekAndMonthButtonsQueryTheirRange() throws Exception {
		StackedBarActivity a = analysis(0);
		await(() -> a.dayPlanList.size() == 3);
		a.findViewById(R.id.btn_week).performClick();
		// The week view has seven labels, and the assertions fix which two weekday names come
		// first and last.
		await(() -> chart(a, "labels").size() == 7);
		assertEquals("周一", chart(a, "labels").get(0));
		assertEquals("周日", chart(a, "labels").get(6));
		String[] week = text(a, R.id.textView1).split("~");
		assertEquals(a.arrWeeks[0], text(a, R.id.textView1));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Dividing by a day's milliseconds and rounding absorbs the hour a daylight-saving change
		// can add or remove, so a full week always gives a gap of 6.
		assertEquals(6, Math.round((day.parse(week[1]).getTime() - day.parse(week[0]).getTime()) / 86400000.0));
		Calendar monday = Calendar.getInstance();
		monday.setTime(day.parse(week[0]));
		assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
		// the week shown is the one that holds today, Sundays too
		long todayIndex = Math.round((day.parse(day.format(new java.util.Date())).getTime() - monday.getTimeInMillis()) / 86400000.0);
		assertTrue(todayIndex >= 0 && todayIndex < 7);
		for (int i = 0; i < 7; i++) {
			assertEquals(i == todayIndex ? 90.0 : 0.0, series(a, 0).get(i).y, 0);
			assertEquals(360.0, series(a, 1).get(i).y, 0);
		}

		a.findViewById(R.id.btn_month).performClick();
		await(() -> a.monthList.size() >= 4);
		String month = new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime());
		assertEquals(month, text(a, R.id.textView1));
		// substring(5) keeps the two month digits after "yyyy-", so the first bucket label runs
		// from day 01 to day 07 of this month, and its plan total is 7 × 360 = 2520.
		assertEquals(month.substring(5) + ".01~" + month.substring(5) + ".07", chart(a, "labels").get(0));
		assertEquals(7 * 360.0, series(a, 1).get(0).y, 0);
	}

	/**
	 * The month is zero-based, as Calendar and DatePickerDialog use it.
	 */
	private static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Bottle.idle();
	}

	@Test
	public void pickersChangeTheQuery() throws Exception {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Host.addLog(userId, new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()) + " 09:00:00", "2", "70.0", "d0");
		StackedBarActivity a = analysis(0);
		await(() -> a.dayPlanList.size() == 3);
		a.findViewById(R.id.textView1).performClick();
		pickDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		// Picking yesterday reloads the day view with only the 70.0 feed logged at 09:00, and the
		// label shows the date unpadded.
		await(() -> a.dayFeedList.size() == 1 && "70.0".equals(a.dayFeedList.get(0).getPlayOrDrinkValue()));
		assertEquals(new SimpleDateFormat("yyyy-M-d").format(yesterday.getTime()), text(a, R.id.textView1));

		a.findViewById(R.id.btn_week).performClick();
		await(() -> a.weekList.size() == 7);
		// Clearing weekList first means the later wait for seven entries can only pass if choosing
		// week item 1 ran a new query.
		a.weekList.clear();
		a.findViewById(R.id.textView1).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(a.arrWeeks[1], text(a, R.id.textView1));
		await(() -> a.weekList.size() == 7);

		a.findViewById(R.id.btn_month).performClick();
		a.findViewById(R.id.textView1).performClick();
		// Month index 1 of a leap year has 29 days, split into sevens as 1-7, 8-14, 15-21, 22-28
		// and 29, which makes five buckets with the last ending on the 29th.
		pickDate(2028, 1, 10);
		assertEquals("2028-02", text(a, R.id.textView1));
		await(() -> a.monthList.size() == 5 && a.monthList.get(4).getEndDate().startsWith("2028-02-29"));
	}

	@Test
	public void starsFollowTheDaysShare() {
		double[] shares = { 0.95, 0.9, 0.7, 0.3 };
		// Expected lit stars for each share: 0.95 lights five, 0.9 four, 0.7 three and 0.3 none;
		// star_1 is the lit drawable and star_2 the unlit one.
		int[] lit = { 5, 4, 3, 0 };
		int[] stars = { R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5 };
		for (int i = 0; i < shares.length; i++) {
			StackedBarActivity a = analysis(shares[i]);
			for (int s = 0; s < 5; s++) {
				int drawable = shadowOf(((ImageView) a.findViewById(stars[s])).getBackground()).getCreatedFromResId();
				assertEquals(shares[i] + " star " + s, s < lit[i] ? R.drawable.star_1 : R.drawable.star_2, drawable);
			}
		}
	}

	@Test
	public void shareHandsTheScreenshotToAndroidsShare() throws Exception {
		// Marks external storage as mounted so the screenshot file can be written before sharing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StackedBarActivity a = analysis(0);
		a.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps a SEND intent whose text starts with the app's theme name and whose
		// stream points at a non-empty image file.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.themeName)));
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(image.getPath()).length() > 0);
	}
}
