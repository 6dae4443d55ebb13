/*
 * Schedules and performs power off and on by pairing exact AlarmManager alarms with root shell
 * commands. setPowerOnOff registers two wake-up alarms that deliver distinct actions to
 * AlarmReceiver, stores the expected times in WatchdogStore and starts TanixSchedulerService. If
 * either alarm fails, it cancels both and tries to restore the previously stored pair. runOffNow
 * blanks HDMI and video output behind a black activity while a keep-alive service runs, and
 * runOnNow restores output and reboots. Each of these four paths sets the power-mode boot variable
 * to on first.
 */
package com.example.yfclockwatchdog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

final class TanixPowerBridge {
    /**
     * Together with the request codes below, these actions identify the PendingIntents that
     * schedule and cancel must match.
     */
    static final String ACTION_ALARM_OFF = "com.dooh.tanixw2powerscheduler.ALARM_OFF";
    static final String ACTION_ALARM_ON = "com.dooh.tanixw2powerscheduler.ALARM_ON";

    private static final int REQUEST_OFF = 7601;
    private static final int REQUEST_ON = 7602;
    private static final String POWER_MODE_ENV = "ubootenv.var.powermode";

    private TanixPowerBridge() {}

    static CommandResult setPowerOnOff(Context context, Calendar off, Calendar on, String source) {
        Context app = context.getApplicationContext();
        // The previous expected values are read before anything changes, so a failed attempt can
        // be rolled back to them.
        long previousOffMs = WatchdogStore.getExpectedOffMs(app);
        long previousOnMs = WatchdogStore.getExpectedOnMs(app);
        int previousOffSlot = WatchdogStore.getExpectedOffSlot(app);
        setPowerOnMode(app, source);
        boolean offAccepted = schedule(app, ACTION_ALARM_OFF, REQUEST_OFF, off);
        boolean onAccepted = schedule(app, ACTION_ALARM_ON, REQUEST_ON, on);
        if (offAccepted && onAccepted) {
            // A new schedule is stored with off slot 0, while a restored one keeps its saved slot.
            WatchdogStore.setExpectedOff(app, off.getTimeInMillis(), 0);
            WatchdogStore.setExpectedOn(app, on.getTimeInMillis());
            TanixSchedulerService.start(app);
        } else {
            // Both alarms are cancelled even if one succeeded, so a single alarm is not left
            // registered before the restore attempt.
            cancel(app, ACTION_ALARM_OFF, REQUEST_OFF);
            cancel(app, ACTION_ALARM_ON, REQUEST_ON);
            boolean restored = restorePrevious(app, previousOffMs, previousOnMs, previousOffSlot);
            // With nothing valid to restore, the stored expectations and the scheduler service are
            // cleared so no stale times remain.
            if (!restored) {
                WatchdogStore.clearExpectedOff(app);
                WatchdogStore.clearExpectedOn(app);
                TanixSchedulerService.stop(app);
            }
            LogStore.add(app, source + " - Tanix partial schedule rolled back restored=" + restored);
        }
        LogStore.add(app, source + " - Tanix alarm OFF=" + offAccepted + " ON=" + onAccepted);
        if (offAccepted && onAccepted) {
            return CommandResult.confirmed(
                    "Android đã nhận lịch Tanix",
                    "Alarm OFF và ON đã được đăng ký"
            );
        }
        return CommandResult.failed(
                "Không đăng ký được đầy đủ lịch Tanix",
                "Alarm OFF=" + offAccepted + ", ON=" + onAccepted
        );
    }

    /**
     * Cancels both alarms, stops both services and closes the blackout screen; it reports
     * confirmed unconditionally because none of these calls returns a status.
     */
    static CommandResult clearOldSchedule(Context context, String source) {
        Context app = context.getApplicationContext();
        cancel(app, ACTION_ALARM_OFF, REQUEST_OFF);
        cancel(app, ACTION_ALARM_ON, REQUEST_ON);
        TanixSchedulerService.stop(app);
        KeepAliveService.stop(app);
        BlackoutActivity.close(app);
        LogStore.add(app, source + " - Tanix alarms cleared");
        return CommandResult.confirmed("Đã hủy lịch Tanix", "Alarm và dịch vụ canh lịch đã dừng");
    }

    static CommandResult disable(Context context, String source) {
        return clearOldSchedule(context, source);
    }

    /**
     * Keep-alive and blackout start before the shell command is queued; the steps are joined with
     * semicolons, so output is still cut if force-stopping apps fails.
     */
    static void runOffNow(Context context, String source) {
        Context app = context.getApplicationContext();
        setPowerOnMode(app, source);
        KeepAliveService.start(app);
        BlackoutActivity.show(app);
        String command = stopNonEssentialAppsCommand(app) + "; " + outputOffCommand();
        RootCommandExecutor.submit(app, source + " - Tanix output off", command, 20);
        LogStore.add(app, source + " - Tanix output off queued");
    }

    static void runOnNow(Context context, String source) {
        Context app = context.getApplicationContext();
        setPowerOnMode(app, source);
        KeepAliveService.stop(app);
        BlackoutActivity.close(app);
        // The player launch is scheduled independently of the reboot command queued just before
        // it.
        RootCommandExecutor.submit(app, source + " - Tanix output on/reboot", outputOnCommand() + "; reboot", 20);
        PlayerLauncher.launchDelayed(app, source + " Moving Audience", 60);
        LogStore.add(app, source + " - Tanix output on/reboot queued");
    }

    /**
     * Calls the system-control class by reflection and, on any exception, falls back to a root
     * setprop of the same variable; the log line is written on either path.
     */
    private static void setPowerOnMode(Context context, String source) {
        try {
            Class<?> manager = Class.forName("com.droidlogic.app.SystemControlManager");
            Object instance = manager.getMethod("getInstance").invoke(null);
            manager.getMethod("setBootenv", String.class, String.class)
                    .invoke(instance, POWER_MODE_ENV, "on");
        } catch (Exception ignored) {
            RootCommandExecutor.submit(context, source + " - Tanix PowerOnMode fallback",
                    "setprop " + POWER_MODE_ENV + " on", 5);
        }
        LogStore.add(context, source + " - Tanix PowerOnMode=on");
    }

    /**
     * Every node is tested with -e before writing, so the script keeps going on boards that expose
     * only some of these paths; brightness is set to 0 as well.
     */
    private static String outputOffCommand() {
        return "for p in /sys/class/amhdmitx/amhdmitx0/phy /sys/class/amhdmitx/amhdmitx0/hdmi_phy; do "
                + "[ -e $p ] && echo 0 > $p; done; "
                + "for p in /sys/class/amhdmitx/amhdmitx0/avmute /sys/class/amhdmitx/amhdmitx0/aud_mute "
                + "/sys/class/amhdmitx/amhdmitx0/vid_mute; do [ -e $p ] && echo 1 > $p; done; "
                + "[ -e /sys/class/video/video_global_output ] && echo 0 > /sys/class/video/video_global_output; "
                + "[ -e /sys/class/video/disable_video ] && echo 1 > /sys/class/video/disable_video; "
                + "for p in /sys/class/graphics/fb0/blank /sys/class/graphics/fb1/blank; do "
                + "[ -e $p ] && echo 4 > $p; done; settings put system screen_brightness 0";
    }

    /**
     * Undoes the off steps in reverse order, framebuffers first, then sets brightness and sends a
     * wake key.
     */
    private static String outputOnCommand() {
        return "for p in /sys/class/graphics/fb0/blank /sys/class/graphics/fb1/blank; do "
                + "[ -e $p ] && echo 0 > $p; done; "
                + "[ -e /sys/class/video/disable_video ] && echo 0 > /sys/class/video/disable_video; "
                + "[ -e /sys/class/video/video_global_output ] && echo 1 > /sys/class/video/video_global_output; "
                + "for p in /sys/class/amhdmitx/amhdmitx0/avmute /sys/class/amhdmitx/amhdmitx0/aud_mute "
                + "/sys/class/amhdmitx/amhdmitx0/vid_mute; do [ -e $p ] && echo 0 > $p; done; "
                + "settings put system screen_brightness 180; input keyevent KEYCODE_WAKEUP";
    }

    // Force-stops every third-party app except this one and the root managers.
    private static String stopNonEssentialAppsCommand(Context context) {
        String selfPackage = context.getPackageName();
        // Package names come from the third-party list with their package: prefix cut off; each
        // force-stop's output is discarded so the loop stays quiet.
        return "self='" + selfPackage + "'; "
                + "for p in $(cmd package list packages -3 | cut -d: -f2); do "
                + "case \"$p\" in $self|com.topjohnwu.magisk|eu.chainfire.supersu|com.koushikdutta.superuser) ;; "
                + "*) am force-stop \"$p\" >/dev/null 2>&1 ;; esac; done";
    }

    /**
     * Returns false rather than throwing when the alarm service is missing, when exact alarms are
     * not permitted on Android 12 and later, or when registration throws.
     */
    private static boolean schedule(Context context, String action, int requestCode, Calendar calendar) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) return false;
            PendingIntent pending = pending(context, action, requestCode);
            // Cancelling the matching PendingIntent first replaces any earlier alarm for the same
            // action.
            manager.cancel(pending);
            // Example: a time ten minutes in the past is scheduled at now plus 1000 ms, so the
            // alarm fires almost at once instead of being missed.
            long scheduledAt = Math.max(System.currentTimeMillis() + 1000L, calendar.getTimeInMillis());
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledAt, pending);
            return true;
        } catch (RuntimeException error) {
            LogStore.add(context, "Tanix alarm " + action + " failed: " + error.getMessage());
            return false;
        }
    }

    private static boolean restorePrevious(Context context, long offMs, long onMs, int offSlot) {
        long now = System.currentTimeMillis();
        // Both saved times must still be more than one second ahead; otherwise the clamp in
        // schedule would fire them at once, so the caller clears the state instead.
        if (offMs <= now + 1000L || onMs <= now + 1000L) return false;
        Calendar off = Calendar.getInstance();
        Calendar on = Calendar.getInstance();
        off.setTimeInMillis(offMs);
        on.setTimeInMillis(onMs);
        boolean offAccepted = schedule(context, ACTION_ALARM_OFF, REQUEST_OFF, off);
        boolean onAccepted = schedule(context, ACTION_ALARM_ON, REQUEST_ON, on);
        if (offAccepted && onAccepted) {
            WatchdogStore.setExpectedOff(context, offMs, offSlot);
            WatchdogStore.setExpectedOn(context, onMs);
            TanixSchedulerService.start(context);
            return true;
        }
        // A partial restore is undone, as in setPowerOnOff, so only a full pair stays registered.
        cancel(context, ACTION_ALARM_OFF, REQUEST_OFF);
        cancel(context, ACTION_ALARM_ON, REQUEST_ON);
        return false;
    }

    private static void cancel(Context context, String action, int requestCode) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.cancel(pending(context, action, requestCode));
    }

    /**
     * The same component, action and request code give an equal PendingIntent, which lets cancel
     * remove an alarm set earlier; FLAG_IMMUTABLE is required from Android 12.
     */
    private static PendingIntent pending(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
