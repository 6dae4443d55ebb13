/*
 * Checks an edited weekly schedule before it is saved. Every enabled slot needs at least one day
 * and valid, distinct H:mm on and off times, and no two slots may run at overlapping times in the
 * week. Arrays are indexed from 1 to slotCount. Each valid slot is expanded into one
 * minute-of-week interval per selected day, and the intervals are then compared pairwise. The
 * Result holds one summary message, null when valid, plus an error per slot.
 */
package com.example.yfclockwatchdog;

import java.util.ArrayList;
import java.util.List;

final class ScheduleDraftValidator {

    private static final int MINUTES_PER_DAY = 24 * 60;
    private static final int MINUTES_PER_WEEK = 7 * MINUTES_PER_DAY;

    private ScheduleDraftValidator() {
    }

    static Result validate(boolean[] enabled, String[] onTimes, String[] offTimes,
            int[] dayMasks, int slotCount) {
        // Sized slotCount+1 so slot numbers index directly and element 0 stays null; every input
        // array needs at least slotCount+1 entries.
        String[] errors = new String[slotCount + 1];
        List<Interval> intervals = new ArrayList<>();
        int enabledCount = 0;
        for (int index = 1; index <= slotCount; index++) {
            if (!enabled[index]) {
                continue;
            }
            enabledCount++;
            if (dayMasks[index] == 0) {
                errors[index] = "Chưa chọn ngày chạy";
                continue;
            }
            int on = minutes(onTimes[index]);
            int off = minutes(offTimes[index]);
            if (on < 0 || off < 0) {
                errors[index] = "Giờ không hợp lệ";
                continue;
            }
            if (on == off) {
                errors[index] = "Giờ mở và tắt đang trùng nhau";
                continue;
            }
            // An off time earlier than the on time runs past midnight: on 22:00 (1320) and off
            // 06:00 (360) give 360 + 1440 − 1320 = 480 minutes.
            int duration = off > on ? off - on : off + MINUTES_PER_DAY - on;
            for (int day = 1; day <= 7; day++) {
                // Day bits 1–7 are used; day 1 starts at week minute 0, so day 3 with on at 08:00
                // starts at 2*1440 + 480 = 3360.
                if ((dayMasks[index] & (1 << day)) != 0) {
                    int start = (day - 1) * MINUTES_PER_DAY + on;
                    intervals.add(new Interval(index, start, start + duration));
                }
            }
        }
        // Slots that failed their own checks still count as enabled, so this message appears only
        // when none is switched on.
        if (enabledCount == 0) {
            return new Result("Hãy bật ít nhất một mốc lịch.", errors);
        }
        for (int first = 0; first < intervals.size(); first++) {
            Interval left = intervals.get(first);
            for (int second = first + 1; second < intervals.size(); second++) {
                Interval right = intervals.get(second);
                // Pairs from the same slot are skipped, so a slot never conflicts with its own
                // days.
                if (left.slot == right.slot || !overlapInWeek(left, right)) {
                    continue;
                }
                // Only the first error per slot is kept.
                if (errors[left.slot] == null) {
                    errors[left.slot] = "Trùng giờ với Mốc " + right.slot;
                }
                if (errors[right.slot] == null) {
                    errors[right.slot] = "Trùng giờ với Mốc " + left.slot;
                }
            }
        }
        // The summary names the lowest-numbered slot that has an error.
        for (int index = 1; index <= slotCount; index++) {
            if (errors[index] != null) {
                return new Result("Mốc " + index + ": " + errors[index] + ".", errors);
            }
        }
        return new Result(null, errors);
    }

    static int minutes(String value) {
        if (value == null) {
            return -1;
        }
        // e.g. " 7:05 " gives 425, while "24:00", "7" or "a:b" give -1.
        String[] parts = value.trim().split(":");
        if (parts.length != 2) {
            return -1;
        }
        int hour;
        int minute;
        try {
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return -1;
        }
        return hour * 60 + minute;
    }

    // Intervals may wrap past the end of the week, so compare with the other shifted by a week each way.
    private static boolean overlapInWeek(Interval left, Interval right) {
        // A day-7 interval from 22:00 to 06:00 spans 9960–10440, past the week end of 10080;
        // shifting a day-1 01:00–02:00 interval (60–120) by +10080 gives 10140–10200, which
        // overlaps it.
        int[] offsets = new int[] {-MINUTES_PER_WEEK, 0, MINUTES_PER_WEEK};
        for (int offsetMinutes : offsets) {
            int start = Math.max(left.start, right.start + offsetMinutes);
            int end = Math.min(left.end, right.end + offsetMinutes);
            // Intervals are half-open, so one ending at the exact minute another starts does not
            // overlap it.
            if (start < end) {
                return true;
            }
        }
        return false;
    }

    static final class Result {
        final String message;
        private final String[] slotErrors;

        Result(String message, String[] slotErrors) {
            this.message = message;
            this.slotErrors = slotErrors;
        }

        boolean isValid() {
            return message == null;
        }

        String errorFor(int slot) {
            // Out-of-range slot numbers return null instead of throwing.
            return slot >= 0 && slot < slotErrors.length ? slotErrors[slot] : null;
        }
    }

    private static final class Interval {
        final int slot;
        final int start;
        final int end;

        Interval(int slot, int start, int end) {
            this.slot = slot;
            this.start = start;
            this.end = end;
        }
    }
}
