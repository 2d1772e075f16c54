/*
 * Schedules and cancels runs of TrackerService for one booking through the platform alarm service.
 * One static instance is kept per booking id: init returns the current instance when its id
 * matches ignoring case, and otherwise replaces it. startAlarm sets a one-shot wake-up alarm
 * delayMillis from now (20 seconds unless setTimer changes it), and startAlarmImmediately starts
 * the service at once; both pass the booking id and the user's access token as extras. cancel
 * marks the instance cancelled, removes the pending alarm and clears the static instance, so
 * getCurrent returns null until init runs again.
 */
package com.renrovo.passenger.receivers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.renrovo.passenger.service.TrackerService;
import com.renrovo.passenger.utils.CommonMethods;

import java.util.Calendar;

public class AlarmManager {

    private static AlarmManager alarmManager;

    public static AlarmManager init(Activity activity, String bookingId) {
        synchronized (AlarmManager.class) {
            // A null stored id also forces a new instance, so init(activity, null) builds a fresh
            // instance on every call.
            if (alarmManager == null || alarmManager.bookingId== null || !alarmManager.bookingId.equalsIgnoreCase(bookingId)) {
                synchronized (AlarmManager.class) {
                    alarmManager = new AlarmManager(activity,bookingId);
                }
            }
            return alarmManager;
        }
    }

    public static AlarmManager getCurrent() {
        return alarmManager;
    }

    /**
     * Once true, startAlarm and startAlarmImmediately do nothing until restart clears it.
     */
    private boolean isCancelled = false;
    private int delayMillis = 20 * 1000;
    private final Activity activity;
    private String bookingId;
    private static final String TAG = AlarmManager.class.getName();

    private AlarmManager(Activity activity,String bookingId) {
        this.activity = activity;
        this.bookingId = bookingId;

    }

    public synchronized void startAlarm() {
        if (activity != null) {
        	
            // Request code 0 and the same target service let cancel build a matching
            // PendingIntent. Extras are not compared when PendingIntents are matched, so
            // FLAG_UPDATE_CURRENT puts this booking's extras into one left by an earlier booking.
            PendingIntent trackerIntent = PendingIntent.getService(activity, 0, initiateIntent(getCommonBundle()), PendingIntent.FLAG_UPDATE_CURRENT);
            // The PendingIntent is built before this check, so even a cancelled instance refreshes
            // the extras the system holds.
            if (!isCancelled) {
                android.app.AlarmManager alarmManager = (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                Log.d(TAG, "Time after " + delayMillis);
                // The target is wall-clock time: with the default delay it is now plus 20000 ms,
                // and RTC_WAKEUP wakes the device to deliver it.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MILLISECOND, delayMillis);
                // setExact exists only from API 19; before that release, set already fired at the
                // exact time.
                if (Build.VERSION.SDK_INT >= 19)
                    alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), trackerIntent);
                else
                    alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), trackerIntent);
            }
        }
    }

    public void setTimer(int miliseconds) {
        delayMillis = miliseconds;
    }

    public void restart() {
        this.isCancelled = false;
    }


    
    private Bundle getCommonBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("bookingId", bookingId);
        // The token is read on every call, so a changed token reaches the next alarm or start.
        bundle.putString("accessToken", CommonMethods.getUserAccessToken(activity).getAccessToken());
        return bundle;
    }

   
    private Intent initiateIntent(Bundle bundle) {
        Intent trackerService = new Intent(activity, TrackerService.class);
        trackerService.putExtras(bundle);
        return trackerService;
    }

    public void startAlarmImmediately() {
        if (activity != null) {
            if (!isCancelled) {
                activity.startService(initiateIntent(getCommonBundle()));
            }
        }
    }

    public synchronized void cancel() {

        this.isCancelled = true;
        if (activity != null) {
            // Flag 0 instead of FLAG_UPDATE_CURRENT means this lookup does not rewrite the stored
            // extras, and the intent still matches the scheduled one.
            PendingIntent trackerIntent = PendingIntent.getService(activity, 0, initiateIntent(getCommonBundle()), 0);
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(trackerIntent);
            // Clears the static instance, so the next init builds a new one even for the same
            // booking id.
            this.alarmManager =null;

        }
    }

}
