/*
 * Sets, clears and runs power actions for the 75-inch display by trying vendor paths first and
 * root commands after. To set a schedule, it builds a JSON schedule and offers it to the Toolbox
 * binder, then the Toolbox broadcast, then the boardcard for daily patterns. Once a vendor path
 * confirms, it cancels the local alarm. If none confirms, it arms the RTC wake time through root
 * and schedules the OFF with AlarmManager, and it undoes the RTC arm if the alarm cannot be set.
 * Every outcome is logged and returned as a CommandResult.
 */
package com.example.yfclockwatchdog;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

final class Huidu75FirmwareBackend {
    private Huidu75FirmwareBackend() { }

    static CommandResult setPowerOnOff(Context context, Calendar offTime,
                                       Calendar nextOnTime, String source) {
        // The application context is used from here on so that the alarms, binds and logs are not
        // tied to the lifetime of the caller's context.
        Context appContext = context.getApplicationContext();
        String on = formatHHmm(nextOnTime);
        String off = formatHHmm(offTime);
        boolean dailyTestMode = WatchdogStore.isTestModeEnabled(appContext);
        boolean everyDay = Huidu75SchedulePayload.everyEnabledSlotRunsEveryDay(appContext);
        String json;
        try {
            // In test mode the payload is one daily pair built from the given times: OFF 22:00
            // with next ON 07:00 gives {"mode":1,"dailySchedule":[{"on":"07:00","off":"22:00"}]}.
            // Otherwise the stored slots are used, daily when every enabled slot runs every day
            // and weekly otherwise.
            json = dailyTestMode
                    ? "{\"mode\":1,\"dailySchedule\":[{\"on\":\"" + on + "\",\"off\":\"" + off + "\"}]}"
                    : everyDay
                    ? Huidu75SchedulePayload.dailyFromStore(appContext)
                    : Huidu75SchedulePayload.weeklyFromStore(appContext);
        } catch (JSONException e) {
            return CommandResult.failed("Khong tao duoc lich 75-inch", e.getMessage());
        }
        boolean accepted = Huidu75Api.setPowerSchedule(appContext, json);
        // Each vendor path is tried only if the one before it failed to confirm.
        if (!accepted) accepted = Huidu75Api.sendPowerScheduleBroadcast(appContext, json);
        // The boardcard is skipped for weekly schedules because it takes only one ON/OFF pair.
        if (!accepted && Huidu75Api.hasBoardcard(appContext) && (dailyTestMode || everyDay)) {
            // Boardcard chi nhan mot cap ON/OFF lap lai hang ngay.
            accepted = Huidu75Api.setBoardcardSchedule(
                    appContext,
                    nextOnTime.getTimeInMillis(),
                    offTime.getTimeInMillis());
        }
        if (accepted) {
            // The vendor firmware now owns the schedule, so any local OFF alarm left over from an
            // earlier fallback is removed.
            Huidu75LocalScheduler.cancel(appContext);
            LogStore.add(appContext, source + " - Huidu75 vendor schedule confirmed OFF="
                    + format(offTime) + " ON=" + format(nextOnTime));
            return CommandResult.confirmed("Firmware 75-inch da nhan lich",
                    "Vendor API da xac nhan lich ON/OFF");
        }

        // Reached only when no vendor path confirmed: the RTC is armed for the ON time, and the
        // OFF is handled by the local alarm below.
        RootCommand.Result rtc = Huidu75RootFallback.armSync(nextOnTime);
        LogStore.add(appContext, source + " - Huidu75 RTC ON exit=" + rtc.exitCode
                + " ok=" + rtc.ok + " output=" + rtc.output);
        if (!rtc.ok) {
            // The local alarm is cancelled even here, so an earlier fallback's OFF alarm does not
            // stay armed without a matching wake time.
            Huidu75LocalScheduler.cancel(appContext);
            return CommandResult.failed("Khong the dat gio mo lai cho LCD 75-inch",
                    "setalarm_pwron exit=" + rtc.exitCode);
        }

        // RTC chi dat gio ON; OFF dung AlarmManager, neu khong dang ky duoc thi hoan tac RTC.
        if (!Huidu75LocalScheduler.scheduleOff(appContext, offTime)) {
            RootCommand.Result rollback = Huidu75RootFallback.clearSync();
            LogStore.add(appContext, source + " - Huidu75 rollback RTC exit="
                    + rollback.exitCode + " ok=" + rollback.ok);
            return CommandResult.failed("Khong the dat day du lich 75-inch",
                    "Da hoan tac gio mo vi Alarm OFF khong dang ky duoc");
        }
        LogStore.add(appContext, source + " - Huidu75 fallback confirmed OFF="
                + format(offTime) + " ON=" + format(nextOnTime));
        return CommandResult.confirmed("Da dat lich 75-inch",
                "Alarm OFF va RTC ON da duoc xac nhan");
    }

    static CommandResult clearOldSchedule(Context context, String source) {
        Context appContext = context.getApplicationContext();
        // The local alarm is cancelled before the vendor calls, so it is gone whatever they
        // report.
        Huidu75LocalScheduler.cancel(appContext);
        boolean vendorCleared = Huidu75Api.clearPowerSchedule(appContext);
        if (!vendorCleared) {
            vendorCleared = Huidu75Api.sendPowerScheduleBroadcast(appContext, "{\"mode\":0}");
        }
        if (!vendorCleared && Huidu75Api.hasBoardcard(appContext)) {
            vendorCleared = Huidu75Api.cancelBoardcardSchedule(appContext);
        }
        // The root RTC clear runs even when a vendor path already cleared, so a wake time left by
        // an earlier fallback is removed too; success from either path counts as cleared.
        RootCommand.Result rtc = Huidu75RootFallback.clearSync();
        boolean ok = vendorCleared || rtc.ok;
        LogStore.add(appContext, source + " - Huidu75 clear vendor=" + vendorCleared
                + " root=" + rtc.ok + " exit=" + rtc.exitCode);
        return ok
                ? CommandResult.confirmed("Da huy lich 75-inch",
                vendorCleared ? "Vendor API da xac nhan" : "RTC wake da duoc xoa")
                : CommandResult.failed("Khong xac nhan duoc viec huy lich 75-inch",
                "Vendor va setalarm_pwron deu that bai");
    }

    static CommandResult disable(Context context, String source) {
        // Disabling means the same as clearing the old schedule.
        return clearOldSchedule(context, source);
    }

    static CommandResult runOffNow(Context context, String source) {
        Context appContext = context.getApplicationContext();
        // The boardcard is tried first and returns false at once if it is not installed; otherwise
        // root poweroff is used.
        if (Huidu75Api.shutdownBoardcard(appContext)) {
            LogStore.add(appContext, source + " - Huidu75 poweroff via boardcard API");
            return CommandResult.confirmed("LCD 75-inch da nhan lenh tat",
                    "Boardcard API da xac nhan");
        }
        // The 15 is passed to RootCommand.run as its limit for this command.
        RootCommand.Result result = RootCommand.run("reboot -p", 15);
        LogStore.add(appContext, source + " - Huidu75 poweroff root exit=" + result.exitCode
                + " ok=" + result.ok + " output=" + result.output);
        return result.ok
                ? CommandResult.confirmed("LCD 75-inch da nhan lenh tat", "Root exit=0")
                : CommandResult.failed("LCD 75-inch khong thuc thi duoc lenh tat",
                "Root exit=" + result.exitCode);
    }

    /**
     * The command is handed to RootCommandExecutor with no result returned, so the caller cannot
     * tell whether the device woke.
     */
    static void runOnNow(Context context, String source) {
        RootCommandExecutor.submit(context.getApplicationContext(),
                source + " - Huidu75 wake key", "input keyevent KEYCODE_WAKEUP", 8);
    }

    /**
     * SimpleDateFormat uses the device's default time zone, not the Calendar's own zone, and a new
     * instance is made on each call because SimpleDateFormat is not thread-safe.
     */
    private static String formatHHmm(Calendar calendar) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
    }

    private static String format(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(calendar.getTime());
    }
}
