/*
 * Checks which screen the welcome activity opens next, judged only by the class of the intent it
 * starts, after seeding the saved login state in the application's shared preferences, and checks
 * that the alarms set at application start all lie in the future.
 */
package com.solleno.ihotku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solleno.ihotku.application.CApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private Intent launch() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Advances the main looper's clock by three seconds so that a delayed start posted by the
		// welcome screen has run; if nothing started, getNextStartedActivity returns null and the
		// tests' getComponent call throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void withoutSavedUserOpensLogin() {
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void withSavedUserOpensHome() {
		CApplication.getInstance().spf.edit().putString("UserID", "7").commit();
		assertEquals(IndexActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void userWhoLoggedOutOpensLogin() {
		// A saved UserID together with hand_exist set to true sends the user to login;
		// SettingsJobsTest.logOutKeepsARememberedUser shows logging out leaves exactly this state.
		CApplication.getInstance().spf.edit().putString("UserID", "7").putBoolean("hand_exist", true).commit();
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void startSetsTheMonthlyHeightReminderAheadOnly() {
		// No activity is built, so these are the alarms set while the application itself started;
		// the list must be non-empty and each trigger time must be later than now.
		AlarmManager alarms = (AlarmManager) CApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		}
	}
}
