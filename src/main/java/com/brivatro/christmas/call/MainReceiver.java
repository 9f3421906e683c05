/*
 * Schedules one alarm and, when it fires, opens MainReceiverActivity. SetAlarm puts the repeat
 * mode and the chosen Calendar as extras on a broadcast PendingIntent with request code 0 and
 * registers it with AlarmManager. onReceive reads those extras back to decide whether to launch
 * the popup. Because every call uses the same request code with FLAG_UPDATE_CURRENT, a new
 * SetAlarm replaces the previous alarm and its extras, and CancelAlarm targets that same alarm.
 * Weekly mode is scheduled as a daily repeat and filtered by day of week on receipt.
 */
package com.brivatro.christmas.call;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class MainReceiver extends BroadcastReceiver {

    private static final String TAG = "MainReceiver";

    /**
     * Scratch copies of date parts, filled and used only within one SetAlarm call.
     */
    int Cal_year;
    int Cal_month;
    int Cal_day;
    int Cal_hour;
    int Cal_minute;
    int Cal_sec;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("MainReceiver", "Receive");

        // Repeat is dereferenced without a check, so every broadcast to this receiver must carry
        // RepeatStatus. Weekly broadcasts must also carry Calendar.
        String Repeat = intent.getStringExtra("RepeatStatus");
        Calendar calendar = (Calendar) intent.getSerializableExtra("Calendar");


        Intent popupIntent
                = new Intent(context.getApplicationContext(), MainReceiverActivity.class);

        // The request code comes from the current time cast to int, so each launch usually gets
        // its own PendingIntent rather than reusing an earlier one.
        PendingIntent pie = PendingIntent.getActivity(
                context.getApplicationContext(), (int) System.currentTimeMillis(),
                popupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Any mode other than Weekly (None, Hourly, Daily) launches on every delivery.
        if (! Repeat.equals("Weekly")) {
            try {
                Log.e("MainReceiver", "Receive " + Repeat  );
                pie.send();     // popup intent Start    activity Launch

            } catch (Exception e) {
                Log.e("MainReceiver", "None, Hourly, Daily Error : " + e.getMessage());
            }
        } else if (Repeat.equals("Weekly")) {

            // the alarm repeats daily; only fire on the stored day of the week
            int dayOfweek = calendar.get(Calendar.DAY_OF_WEEK);
            Calendar cal = Calendar.getInstance();

            // Compares the stored weekday with today's. For example, a stored Monday (2) on a
            // Wednesday (4) fires nothing, so the daily repeat launches only once a week.
            if ( dayOfweek == cal.get(Calendar.DAY_OF_WEEK)) {

                Log.e("MainReceiver", Integer.toString(dayOfweek)  + "   |   " + Integer.toString( cal.get(Calendar.DAY_OF_WEEK)));
                try {
                    Log.e("MainReceiver", "Receive " + Repeat );
                    pie.send();     // popup intent Start    activity Launch

                } catch (Exception e) {
                    Log.e("MainReceiver", "Weekly Error : " + e.getMessage());
                }
            }
        }
    }

    public void SetAlarm(Context context, String RepeatStatus, Calendar cal) {
        // Both values fit in an int: 3,600,000 and 86,400,000 milliseconds.
        int onehour = 60 * 60 * 1000;
        int oneday = 24 * 60 * 60 * 1000;

        Calendar c = Calendar.getInstance();

        Cal_year = cal.get(Calendar.YEAR);
        Cal_month = cal.get(Calendar.MONTH);
        Cal_day = cal.get(Calendar.DAY_OF_MONTH);
        Cal_hour = cal.get(Calendar.HOUR_OF_DAY);
        Cal_minute = cal.get(Calendar.MINUTE);
        Cal_sec = cal.get(Calendar.SECOND);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, MainReceiver.class);
        intent.putExtra("RepeatStatus", RepeatStatus);
        intent.putExtra("Calendar", cal);

        PendingIntent normal = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // A past time is moved to two seconds from now, for example 10:15:30 becomes 10:15:32. At
        // second 58 or 59 the seconds reset to 0, which lands earlier in the same minute.
        // AlarmManager delivers a past trigger at once.
        if (RepeatStatus.equals("None")) {
            if (c.getTimeInMillis() > cal.getTimeInMillis()) {
                // requested time already passed: fire shortly from the current time

                Cal_year = c.get(Calendar.YEAR);
                Cal_month = c.get(Calendar.MONTH);
                Cal_day = c.get(Calendar.DAY_OF_MONTH);
                Cal_hour = c.get(Calendar.HOUR_OF_DAY);
                Cal_minute = c.get(Calendar.MINUTE);
                Cal_sec = c.get(Calendar.SECOND);

                Log.e("MainReceiver", "SetAlarm None   curent Time");
                if (Cal_sec < 58) {
                    c.set(Cal_year, Cal_month, Cal_day, Cal_hour, Cal_minute, Cal_sec + 2);

                } else {
                    c.set(Cal_year, Cal_month, Cal_day, Cal_hour, Cal_minute, 00);
                }

                am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), normal);

            } else {
                Log.e("MainReceiver", "SetAlarm None   Calendar Time");
                // Re-setting cal from its own fields only clears the seconds, so 08:30:45 becomes
                // 08:30:00.
                cal.set(Cal_year, Cal_month, Cal_day, Cal_hour, Cal_minute, 00);
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), normal);
            }

        } else if (RepeatStatus.equals("Hourly")) {
            Log.e("MainReceiver", "SetAlarm Hourly");

            cal.set(Cal_year, Cal_month, Cal_day, Cal_hour, Cal_minute, 00);

            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), onehour, normal);

        } else if (RepeatStatus.equals("Daily")) {
            Log.e("MainReceiver", "SetAlarm Daily");
            cal.set(Cal_year, Cal_month, Cal_day, Cal_hour, Cal_minute, 00);

            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), oneday, normal);

        } else if (RepeatStatus.equals("Weekly")) {
            Log.e("MainReceiver", "SetAlarm Weekly");
            cal.set(Cal_year, Cal_month, Cal_day, Cal_hour, Cal_minute, 00);

            // Weekly repeats every day on purpose. onReceive skips every day that is not the
            // stored weekday.
            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), oneday, normal);

        }

        Log.e("MainReceiver", Long.toString(cal.getTimeInMillis()));
    }

    /**
     * Extras are ignored when intents are matched, so this bare intent with request code 0
     * identifies the alarm registered by SetAlarm, whatever its mode.
     */
    public void CancelAlarm(Context context) {
        Log.e("MainReceiver", "CancelAlarm");
        Intent intent = new Intent(context, MainReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }


}
