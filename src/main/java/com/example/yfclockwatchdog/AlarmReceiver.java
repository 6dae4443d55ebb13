/*
 * Reacts to alarm broadcasts by running power on or off actions, but only while the watchdog is
 * enabled in WatchdogStore. A Huidu75 off alarm runs on its own thread, which goAsync keeps alive.
 * Tanix off and on alarms run directly on the receiver's thread, and the Tanix on alarm is
 * followed by reapplying the firmware schedule.
 */
package com.example.yfclockwatchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        String action = intent == null ? "" : intent.getAction();
        if ("com.example.realtoppowerscheduler.HUIDU75_ALARM_OFF".equals(action)) {
            if (!WatchdogStore.isWatchdogEnabled(appContext)) return;
            // goAsync keeps the broadcast pending until finish is called in the finally block, so
            // the background run can complete even if it throws.
            final PendingResult pendingResult = goAsync();
            new Thread(() -> {
                try {
                    Huidu75FirmwareBackend.runOffNow(appContext, "Huidu75 Alarm OFF");
                } finally {
                    pendingResult.finish();
                }
            }, "Huidu75-AlarmOff").start();
            return;
        }
        if (!"com.dooh.tanixw2powerscheduler.ALARM_OFF".equals(action)) {
            if (!"com.dooh.tanixw2powerscheduler.ALARM_ON".equals(action)) return;
            if (!WatchdogStore.isWatchdogEnabled(appContext)) return;
            TanixPowerBridge.runOnNow(appContext, "Tanix Alarm ON");
            WatchdogEngine.applyFirmwareSchedule(appContext, "Tanix Alarm ON apply");
            return;
        }
        if (!WatchdogStore.isWatchdogEnabled(appContext)) return;
        TanixPowerBridge.runOffNow(appContext, "Tanix Alarm OFF");
    }
}
