/*
 * Uses root shell scripts to program or clear the hardware power-on alarm through whatever
 * setalarm_pwron binary the device provides. armSync writes system time to an RTC device and then
 * tries each binary with several argument formats, stopping at the first that exits 0. clearSync
 * does the same with a single clearing argument. Both return the RootCommand result; exit 127
 * means no combination succeeded.
 */
package com.example.yfclockwatchdog;

import java.util.Calendar;
import java.util.TimeZone;

final class Huidu75RootFallback {
    private Huidu75RootFallback() { }

    static RootCommand.Result armSync(Calendar nextOnTime) {
        // Thu ca gio dia phuong va UTC vi khong biet setalarm_pwron doc RTC theo mui gio nao.
        Calendar localTarget = Calendar.getInstance();
        localTarget.setTimeInMillis(nextOnTime.getTimeInMillis());
        Calendar utcTarget = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utcTarget.setTimeInMillis(nextOnTime.getTimeInMillis());
        // The four variants cover UTC or local time, each with or without a weekday field, and the
        // script tries them in that order.
        String localWithWeekday = fields(localTarget, true);
        String utcWithWeekday = fields(utcTarget, true);
        String localNoWeekday = fields(localTarget, false);
        String utcNoWeekday = fields(utcTarget, false);
        // Ghi gio he thong vao RTC, roi thu tung ban setalarm_pwron voi tung dinh dang tham so.
        String script = "for C in 'hwclock -w -u -f /dev/rtc0' 'hwclock -w -f /dev/rtc0' "
                + "'hwclock -w -u -f /dev/rtc1' 'hwclock -w -f /dev/rtc1'; "
                + "do $C >/dev/null 2>&1 || continue; "
                + "for A in $(command -v setalarm_pwron 2>/dev/null) "
                + "/system/bin/setalarm_pwron /vendor/bin/setalarm_pwron /odm/bin/setalarm_pwron; do "
                + "[ -x \"$A\" ] || continue; "
                + "for V in '" + utcWithWeekday + "' '" + localWithWeekday + "' "
                + "'" + utcNoWeekday + "' '" + localNoWeekday + "'; do "
                + "\"$A\" $V >/dev/null 2>&1 && exit 0; done; done; done; exit 127";
        // Exit 0 comes from the first hwclock, binary and argument combination that succeeds. The
        // setalarm_pwron attempts are made only after an hwclock write succeeded. If every hwclock
        // write fails, no alarm is attempted and the result is 127.
        return RootCommand.run(script, 15);
    }

    static RootCommand.Result clearSync() {
        String script = "for A in $(command -v setalarm_pwron 2>/dev/null) "
                + "/system/bin/setalarm_pwron /vendor/bin/setalarm_pwron "
                + "/odm/bin/setalarm_pwron; do [ -x \"$A\" ] && "
                + "\"$A\" 0:0:0:0:0:0:0 && exit 0; done; exit 127";
        // The first executable candidate that accepts the clearing argument ends the script with
        // 0; a candidate that fails is skipped and the next one is tried.
        return RootCommand.run(script, 10);
    }

    /**
     * Builds second:minute:hour:day:month:year with no padding, plus an optional weekday. Example:
     * 07:30:00 on day 15 of March gives 0:30:7:15:3:<year>, followed by :0 if that day is a
     * Sunday. The fields contain only digits and colons, so each variant stays a single shell
     * word.
     */
    private static String fields(Calendar c, boolean withWeekday) {
        String payload = c.get(Calendar.SECOND) + ":" + c.get(Calendar.MINUTE)
                + ":" + c.get(Calendar.HOUR_OF_DAY) + ":"
                + c.get(Calendar.DAY_OF_MONTH) + ":"
                + (c.get(Calendar.MONTH) + 1) + ":"
                + c.get(Calendar.YEAR);
        if (withWeekday) {
            // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 gives 0 for
            // Sunday through 6 for Saturday.
            payload += ":" + (c.get(Calendar.DAY_OF_WEEK) - 1);
        }
        return payload;
    }
}
