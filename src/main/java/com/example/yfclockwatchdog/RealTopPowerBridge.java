/*
 * Sends power-off and power-on times to the device firmware as broadcasts on two set-power
 * actions, plus a separate cancel action. setPowerOnOff converts both Calendars to five-int arrays
 * and broadcasts them with enable=true. disable and clearOldSchedule send the cancel broadcast,
 * then both set-power actions with enable=false and placeholder times. Each call logs what it sent
 * through LogStore and returns CommandResult.sent, because the broadcasts give no acknowledgement
 * to check.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class RealTopPowerBridge {

    static final String ACTION_SET_POWER_ON_OFF = "android.intent.action.setpoweronoff";
    static final String ACTION_SET_POWER_ON_OFF_ALT = "android.56iq.intent.action.setpoweronoff";
    static final String ACTION_CANCEL = "com.fise.shutdown.timecancel";

    private RealTopPowerBridge() {
    }

    static CommandResult setPowerOnOff(Context context, Calendar offTime, Calendar onTime,
            String source) {
        Context appContext = context.getApplicationContext();
        int[] timeon = timeArray(onTime);
        int[] timeoff = timeArray(offTime);
        // Both actions are sent every time; primary and alternate only record whether
        // PackageManager listed a receiver, not whether the firmware accepted the schedule.
        boolean primary = sendSetPower(appContext, ACTION_SET_POWER_ON_OFF, timeon, timeoff, true);
        boolean alternate = sendSetPower(appContext, ACTION_SET_POWER_ON_OFF_ALT, timeon, timeoff, true);
        String message = source + " - RealTop enable=true receiverPrimary=" + primary
                + " receiverAlt=" + alternate + " timeoff=" + format(offTime)
                + " timeon=" + format(onTime);
        LogStore.add(appContext, message);
        // The detail text depends on whether any receiver was resolved, but the result is reported
        // as sent either way since there is no reply to wait for.
        return CommandResult.sent("Đã gửi lịch xuống LCD",
                primary || alternate
                        ? "Đã tìm thấy receiver; broadcast không có phản hồi xác nhận"
                        : "Đã gửi broadcast ẩn; firmware không cung cấp phản hồi");
    }

    static CommandResult disable(Context context, String source) {
        Context appContext = context.getApplicationContext();
        boolean cancel = sendCancel(appContext);
        // With enable=false, placeholder times are still supplied: timeon is one minute from now
        // and timeoff is the current minute, each computed at call time.
        boolean primary = sendSetPower(appContext, ACTION_SET_POWER_ON_OFF,
                fallbackTimeArray(1), fallbackTimeArray(0), false);
        boolean alternate = sendSetPower(appContext, ACTION_SET_POWER_ON_OFF_ALT,
                fallbackTimeArray(1), fallbackTimeArray(0), false);
        LogStore.add(appContext, source + " - RealTop da tat lich firmware cancel=" + cancel
                + " primary=" + primary + " alternate=" + alternate);
        return CommandResult.sent("Đã gửi lệnh hủy lịch xuống LCD",
                "Broadcast RealTop không có phản hồi xác nhận");
    }

    /**
     * Sends exactly the same broadcasts as disable; only the log text and the returned message
     * differ.
     */
    static CommandResult clearOldSchedule(Context context, String source) {
        Context appContext = context.getApplicationContext();
        boolean cancel = sendCancel(appContext);
        boolean primary = sendSetPower(appContext, ACTION_SET_POWER_ON_OFF,
                fallbackTimeArray(1), fallbackTimeArray(0), false);
        boolean alternate = sendSetPower(appContext, ACTION_SET_POWER_ON_OFF_ALT,
                fallbackTimeArray(1), fallbackTimeArray(0), false);
        LogStore.add(appContext, source + " - RealTop da xoa lich cu cancel=" + cancel
                + " primary=" + primary + " alternate=" + alternate);
        return CommandResult.sent("Đã gửi lệnh xóa lịch cũ",
                "Broadcast RealTop không có phản hồi xác nhận");
    }

    // Sends to each resolved receiver package explicitly; falls back to an implicit broadcast.
    private static boolean sendSetPower(Context context, String action, int[] timeon,
            int[] timeoff, boolean enabled) {
        List<ResolveInfo> receivers = receivers(context, action);
        Intent broadcast = new Intent(action);
        broadcast.putExtra("enable", enabled);
        broadcast.putExtra("timeon", timeon);
        broadcast.putExtra("timeoff", timeoff);
        // With no listed receivers the intent goes out implicitly and false is returned, so
        // callers can tell that no receiver was found.
        if (receivers.isEmpty()) {
            context.sendBroadcast(broadcast);
            return false;
        }
        for (ResolveInfo receiver : receivers) {
            if (receiver.activityInfo == null) {
                continue;
            }
            // The copy keeps the action and all extras; setPackage restricts delivery to one
            // package, so each listed package gets its own explicit copy.
            Intent targeted = new Intent(broadcast);
            targeted.setPackage(receiver.activityInfo.packageName);
            context.sendBroadcast(targeted);
        }
        return true;
    }

    private static boolean sendCancel(Context context) {
        List<ResolveInfo> receivers = receivers(context, ACTION_CANCEL);
        // The cancel broadcast is always sent implicitly; the receiver query only decides the
        // returned flag.
        context.sendBroadcast(new Intent(ACTION_CANCEL));
        return !receivers.isEmpty();
    }

    private static List<ResolveInfo> receivers(Context context, String action) {
        try {
            // MATCH_ALL widens the query. A RuntimeException from the package manager yields an
            // empty list, which pushes sendSetPower onto the implicit-broadcast path.
            return context.getPackageManager().queryBroadcastReceivers(new Intent(action),
                    PackageManager.MATCH_ALL);
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Produces {year, month 1–12, day, hour 0–23, minute}. Calendar.MONTH is zero-based, so March
     * (2) is sent as 3. Seconds are dropped.
     */
    private static int[] timeArray(Calendar calendar) {
        return new int[] {
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
        };
    }

    private static int[] fallbackTimeArray(int minutesAhead) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutesAhead);
        return timeArray(calendar);
    }

    private static String format(Calendar calendar) {
        // Used only for log text; a new formatter is built per call because SimpleDateFormat is
        // not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }
}
