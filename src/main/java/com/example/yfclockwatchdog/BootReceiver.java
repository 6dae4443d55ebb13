/*
 * On incoming broadcasts, reapplies the firmware power schedule on a background thread and shows
 * the resulting schedule. On Tanix W2, it also launches the player after a boot that falls inside
 * an on window. A static AtomicBoolean drops any event that arrives while another is still being
 * handled. A 30-second throttle skips non-boot events shortly after an apply. goAsync keeps the
 * broadcast alive until the worker calls finish.
 */
package com.example.yfclockwatchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

public class BootReceiver extends BroadcastReceiver {
    private static final long MIN_APPLY_INTERVAL_MS = 30_000L;
    /**
     * Process-wide and initially 0, so the first event after process start is never throttled.
     */
    private static volatile long lastApplyMs;
    private static final AtomicBoolean APPLYING = new AtomicBoolean(false);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A concurrent broadcast returns here without calling goAsync. The flag is cleared only in
        // the worker's finally.
        if (!APPLYING.compareAndSet(false, true)) {
            return;
        }

        PendingResult pending = goAsync();
        Context appContext = context.getApplicationContext();
        // A null intent gives an empty action, which is neither a boot event nor a player-launch
        // event.
        String eventAction = intent == null ? "" : intent.getAction();

        new Thread(() -> {
            try {
                long now = System.currentTimeMillis();
                boolean explicitBootEvent = Intent.ACTION_BOOT_COMPLETED.equals(eventAction)
                        || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(eventAction)
                        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(eventAction);
                // Boot-completed, locked-boot and package-replaced events bypass the throttle. For
                // example, a screen event 10 s after an apply is skipped, but a boot event is not.
                if (now - lastApplyMs < MIN_APPLY_INTERVAL_MS && !explicitBootEvent) {
                    LogStore.add(appContext,
                            "RealTop event skipped " + eventAction);
                    return;
                }
                lastApplyMs = now;
                LogStore.add(appContext, "RealTop event " + eventAction);
                WatchdogEngine.SchedulePreview preview = WatchdogEngine.applyFirmwareSchedule(
                        appContext, "RealTop event");
                BackgroundNotifier.showSchedule(appContext, preview);
                if (BackendRegistry.detect(appContext) == BackendRegistry.Kind.TANIX_W2
                        && WatchdogStore.isWatchdogEnabled(appContext)
                        && shouldLaunchPlayer(eventAction)
                        && WatchdogEngine.isInsideAnyOnWindow(appContext)) {
                    PlayerLauncher.launchWithRetries(appContext, "Tanix boot player");
                }
            } catch (RuntimeException error) {
                LogStore.add(appContext, "RealTop event error: " + error.getMessage());
            } finally {
                APPLYING.set(false);
                pending.finish();
            }
        }, "RealTopBoot").start();
    }

    private static boolean shouldLaunchPlayer(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
    }
}
