/*
 * Keeps one exact AlarmManager alarm that delivers the OFF action to AlarmReceiver, which the
 * firmware backend uses when no vendor path took the schedule. scheduleOff and cancel build the
 * same PendingIntent, so a new schedule replaces the old one and cancel removes it.
 */
package com.example.yfclockwatchdog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

final class Huidu75LocalScheduler {
    static final String ACTION_ALARM_OFF =
            "com.example.realtoppowerscheduler.HUIDU75_ALARM_OFF";
    /**
     * The request code and the action together identify the one OFF alarm, and both methods must
     * use them unchanged to find the same PendingIntent.
     */
    private static final int REQUEST_OFF = 7501;

    private Huidu75LocalScheduler() { }

    static boolean scheduleOff(Context context, Calendar offTime) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return false;
        try {
            // On Android 12 and later, exact alarms need a permission the user can revoke; without
            // it this reports failure, and the caller then rolls back the RTC wake time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                // Khong co quyen exact alarm thi bao that bai thay vi dat alarm khong chinh xac.
                LogStore.add(appContext, "Huidu75 local OFF exact alarm permission unavailable");
                return false;
            }
            PendingIntent pendingIntent = pending(appContext);
            alarmManager.cancel(pendingIntent);
            // The trigger is never less than one second from now. An OFF time already past, such
            // as one a minute ago, fires about a second after scheduling instead of being dropped.
            long triggerAt = Math.max(System.currentTimeMillis() + 1000L, offTime.getTimeInMillis());
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            return true;
        } catch (RuntimeException e) {
            // Loi tu AlarmManager chi duoc ghi log va tra ve that bai, khong nem ra ngoai.
            LogStore.add(appContext, "Huidu75 local OFF failed: " + e.getMessage());
            return false;
        }
    }

    static void cancel(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        try {
            alarmManager.cancel(pending(appContext));
        } catch (RuntimeException e) {
            LogStore.add(appContext, "Huidu75 local OFF cancel failed: " + e.getMessage());
        }
    }

    private static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_ALARM_OFF);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and later requires either FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent;
        // FLAG_UPDATE_CURRENT keeps the same PendingIntent identity across calls.
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, REQUEST_OFF, intent, flags);
    }
}
