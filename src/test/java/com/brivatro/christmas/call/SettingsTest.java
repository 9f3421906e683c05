/*
 * Opens F2_SettingFragment the way a user does, through the main screen's call button plus 200 ms
 * of looper time. It then checks the repeat buttons, the date and time pickers, the alarm set
 * through AlarmManager, clearing it, and how MainReceiver handles weekly alarms and alarms already
 * in the past. Setup shifts the default time zone so that local time reads about noon, and the
 * zone is restored after each test. Alarms are read from the ShadowAlarmManager taken when the
 * test instance is built.
 */
package com.brivatro.christmas.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	Application app = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	MainActivity activity;
	F2_SettingFragment settings;

	@Before
	public void openSettings() {
		// The clock reads about 12:00:00 local time, so no picked time crosses midnight.
		long now = System.currentTimeMillis();
		// The offset is noon minus the milliseconds since UTC midnight. If it is 09:30 UTC, the
		// offset is 12h - 9.5h = 2.5h, so local time reads 12:00. The offset always lies within
		// plus or minus 12 hours and fits in an int.
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - now % 86400000L), "Noon"));
		InAppData.getInstanace().setmBuyInapp(null);
		PageManager.getInstanace().setCurrentPage(0);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btn_main_call).performClick();
		// Unpaid, the call button reaches settings only after the interstitial loads and a delay;
		// 200 ms of looper time covers both (see MainActivityTest).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		settings = (F2_SettingFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentContainer);
	}

	@After
	public void restoreClock() {
		TimeZone.setDefault(null);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The selected repeat button shows a drawable resource and the others a transparent
	 * ColorDrawable. Returning either the color or the resource id lets both be compared as ints
	 * in one assertEquals.
	 */
	private int backgroundOf(int id) {
		ImageButton button = (ImageButton) activity.findViewById(id);
		if (button.getBackground() instanceof ColorDrawable) {
			return ((ColorDrawable) button.getBackground()).getColor();
		}
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void repeatButtonsAndCallMeScheduleOneAlarm() {
		int[] buttons = {R.id.btn_setting_none, R.id.btn_setting_hourly, R.id.btn_setting_daily, R.id.btn_setting_weekly};
		int[] drawables = {R.drawable.f2_nonbutton, R.drawable.f2_hourlybutton, R.drawable.f2_dailybutton, R.drawable.f2_weeklybutton};
		String[] states = {"None", "Hourly", "Daily", "Weekly"};
		// None is one-shot (interval 0) and Hourly repeats every hour; Weekly repeats daily just
		// like Daily, and the receiver picks the weekday (see weeklyAlarmRingsOnlyOnItsWeekday).
		long[] intervals = {0, 3600000L, 86400000L, 86400000L};

		// 13:05 is after the shifted noon, so the pickers accept it as a time still to come today.
		settings.mTimePicker.setCurrentHour(13);
		settings.mTimePicker.setCurrentMinute(5);
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.HOUR_OF_DAY, 13);
		expected.set(Calendar.MINUTE, 5);
		expected.set(Calendar.SECOND, 0);
		// The fragment's calendar keeps its own millisecond field, so the expected time copies it
		// instead of zeroing it.
		expected.set(Calendar.MILLISECOND, settings.mCalendar.get(Calendar.MILLISECOND));

		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			for (int j = 0; j < buttons.length; j++) {
				// Exactly one repeat button shows its drawable at a time.
				assertEquals(i == j ? drawables[j] : Color.TRANSPARENT, backgroundOf(buttons[j]));
			}
			click(R.id.btn_setting_call);
			assertEquals(activity.getString(R.string.dialog_callme),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// After each of the four Call me presses there is still a single alarm, so a new one
			// replaces the previous alarm.
			assertEquals(1, alarms.getScheduledAlarms().size());
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);
			assertEquals(intervals[i], alarm.interval);
			// The repeat mode travels in the PendingIntent's Intent as the RepeatStatus extra,
			// which MainReceiver reads.
			assertEquals(states[i], shadowOf(alarm.operation).getSavedIntent().getStringExtra("RepeatStatus"));
		}
	}

	@Test
	public void pickersKeepTheCallFromGoingBeforeNow() {
		Calendar now = (Calendar) settings.mCalendar.clone();
		// A date a year back is refused: both the calendar and the date picker snap back to today.
		settings.mDatePicker.updateDate(now.get(Calendar.YEAR) - 1, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		assertEquals(now.get(Calendar.YEAR), settings.mCalendar.get(Calendar.YEAR));
		assertEquals(now.get(Calendar.DAY_OF_YEAR), settings.mCalendar.get(Calendar.DAY_OF_YEAR));
		assertEquals(now.get(Calendar.YEAR), settings.mDatePicker.getYear());

		// 11:00 is before the current time of about noon, so the calendar and the time picker are
		// reset to the current hour and minute.
		settings.mTimePicker.setCurrentHour(11);
		settings.mTimePicker.setCurrentMinute(0);
		assertEquals(now.get(Calendar.HOUR_OF_DAY), settings.mCalendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(now.get(Calendar.MINUTE), settings.mCalendar.get(Calendar.MINUTE));
		assertEquals(now.get(Calendar.HOUR_OF_DAY), (int) settings.mTimePicker.getCurrentHour());

		// A date next year is kept, and so is the date when a time is picked after it.
		settings.mDatePicker.updateDate(now.get(Calendar.YEAR) + 1, Calendar.JANUARY, 5);
		settings.mTimePicker.setCurrentHour(15);
		assertEquals(now.get(Calendar.YEAR) + 1, settings.mCalendar.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, settings.mCalendar.get(Calendar.MONTH));
		assertEquals(5, settings.mCalendar.get(Calendar.DAY_OF_MONTH));
		assertEquals(15, settings.mCalendar.get(Calendar.HOUR_OF_DAY));
		// On a later day an hour before the current one is kept too.
		settings.mTimePicker.setCurrentHour(9);
		assertEquals(9, settings.mCalendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(9, (int) settings.mTimePicker.getCurrentHour());
	}

	@Test
	public void clearAllCancelsTheCall() {
		// The alarm exists right after the click and no dialog button is pressed, so scheduling
		// does not wait for the dialog to be answered.
		click(R.id.btn_setting_call);
		assertEquals(1, alarms.getScheduledAlarms().size());
		click(R.id.btn_setting_clear);
		assertEquals(activity.getString(R.string.dialog_clearall),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Clearing likewise cancels the alarm as soon as the button is clicked.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void backReturnsToMainScreen() {
		click(R.id.btn_setting_back);
		assertTrue(activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentContainer) instanceof F1_MainFragment);
	}

	@Test
	public void startingOnSettingsPageShowsFullscreenAd() {
		ShadowLog.clear();
		// PageManager still holds the page left by setup, so a new MainActivity opens straight on
		// F2 and logs one interstitial.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(again.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentContainer) instanceof F2_SettingFragment);
		assertEquals(1, ShadowLog.getLogsForTag("RevMob").size());
	}

	@Test
	public void alarmOpensTheIncomingCall() throws Exception {
		click(R.id.btn_setting_call);
		// Sending the PendingIntent delivers the broadcast to MainReceiver, which then starts
		// MainReceiverActivity.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainReceiverActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void weeklyAlarmRingsOnlyOnItsWeekday() {
		Calendar today = Calendar.getInstance();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		shadowOf(app).clearNextStartedActivities();

		// The Calendar extra supplies the weekday: tomorrow's does not match today, so nothing
		// starts, and today's does.
		new MainReceiver().onReceive(app, new Intent().putExtra("RepeatStatus", "Weekly").putExtra("Calendar", tomorrow));
		assertNull(shadowOf(app).getNextStartedActivity());
		new MainReceiver().onReceive(app, new Intent().putExtra("RepeatStatus", "Weekly").putExtra("Calendar", today));
		assertEquals(MainReceiverActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noneInThePastRingsTwoSecondsFromNow() {
		Calendar past = Calendar.getInstance();
		past.add(Calendar.HOUR_OF_DAY, -1);
		long before = System.currentTimeMillis();
		// A one-shot alarm whose time has passed is set 2000 ms from now; the bounds before+2000
		// and after+2000 allow for the time the call itself takes.
		new MainReceiver().SetAlarm(app, "None", past);
		long after = System.currentTimeMillis();
		long at = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertTrue(at >= before + 2000 && at <= after + 2000);
	}
}
