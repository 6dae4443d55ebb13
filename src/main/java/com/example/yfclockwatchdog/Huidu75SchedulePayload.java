/*
 * Builds JSON schedule payloads from the on/off slots kept in WatchdogStore. dailyFromStore sends
 * mode 1 with a single list of times taken from every enabled slot, whatever its days.
 * weeklyFromStore sends mode 2 with one object per day, keyed sunday to saturday. Both paths read
 * each enabled slot's times as minutes and drop invalid or zero-length slots. They then sort and
 * merge overlapping ranges and format them as HH:mm strings. everyEnabledSlotRunsEveryDay reports
 * whether every enabled slot is set to all seven days.
 */
package com.example.yfclockwatchdog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Huidu75SchedulePayload {

    /**
     * Indexed by day number 1..7, matching the mask bit positions, so bit 1 maps to sunday; index
     * 0 is never read.
     */
    private static final String[] DAY_KEYS = {
            "", "sunday", "monday", "tuesday", "wednesday",
            "thursday", "friday", "saturday"
    };

    private Huidu75SchedulePayload() {
    }

    /**
     * Returns false when no slot is enabled, and returns false as soon as any enabled slot has a
     * mask other than DAY_ALL.
     */
    static boolean everyEnabledSlotRunsEveryDay(Context context) {
        boolean hasEnabledSlot = false;
        for (int slotIndex = 1; slotIndex <= WatchdogStore.NORMAL_SLOT_COUNT; slotIndex++) {
            if (!WatchdogStore.isSlotEnabled(context, slotIndex)) {
                continue;
            }
            hasEnabledSlot = true;
            // DAY_ALL has bits 1..7 set, so every day is selected; bit 0 is not part of the mask.
            if (WatchdogStore.getDaysMask(context, slotIndex) != WatchdogStore.DAY_ALL) {
                return false;
            }
        }
        return hasEnabledSlot;
    }

    static String dailyFromStore(Context context) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("mode", 1);
        // With ignoreWeekdays true the day argument is never consulted, so ranges from all enabled
        // slots are combined into one list.
        payload.put("dailySchedule", timesForDay(context, 1, true));
        return payload.toString();
    }

    static String weeklyFromStore(Context context) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("mode", 2);
        payload.put("dailySchedule", new JSONArray());
        JSONObject weekly = new JSONObject();
        List<Range>[] dayRanges = weeklyRanges(context);
        for (int day = 1; day <= 7; day++) {
            JSONArray times = toJson(merge(dayRanges[day]));
            JSONObject settings = new JSONObject();
            // A day with no ranges gets dailyMode 2 and an empty onOffTimes array; a day with at
            // least one range gets 0.
            settings.put("dailyMode", times.length() == 0 ? 2 : 0);
            settings.put("onOffTimes", times);
            weekly.put(DAY_KEYS[day], settings);
        }
        payload.put("weeklySchedule", weekly);
        return payload.toString();
    }

    private static JSONArray timesForDay(
            Context context,
            int day,
            boolean ignoreWeekdays) throws JSONException {
        List<Range> ranges = new ArrayList<>();
        for (int slotIndex = 1; slotIndex <= WatchdogStore.NORMAL_SLOT_COUNT; slotIndex++) {
            if (!WatchdogStore.isSlotEnabled(context, slotIndex)
                    || (!ignoreWeekdays
                    && (WatchdogStore.getDaysMask(context, slotIndex) & (1 << day)) == 0)) {
                continue;
            }
            int on = ScheduleDraftValidator.minutes(
                    WatchdogStore.getOnTime(context, slotIndex));
            int off = ScheduleDraftValidator.minutes(
                    WatchdogStore.getOffTime(context, slotIndex));
            // Negative minute values are skipped, as are slots whose on and off times match.
            // Overnight slots are not split on this path, so 22:00-06:00 stays one range whose on
            // is greater than its off.
            if (on < 0 || off < 0 || on == off) {
                continue;
            }
            ranges.add(new Range(on, off));
        }
        return toJson(merge(ranges));
    }

    private static List<Range>[] weeklyRanges(Context context) {
        // Length 8 so that day numbers index directly; element 0 stays null and is never read.
        @SuppressWarnings("unchecked")
        List<Range>[] result = new List[8];
        for (int day = 1; day <= 7; day++) {
            result[day] = new ArrayList<>();
        }
        for (int slotIndex = 1; slotIndex <= WatchdogStore.NORMAL_SLOT_COUNT; slotIndex++) {
            if (!WatchdogStore.isSlotEnabled(context, slotIndex)) {
                continue;
            }
            int on = ScheduleDraftValidator.minutes(
                    WatchdogStore.getOnTime(context, slotIndex));
            int off = ScheduleDraftValidator.minutes(
                    WatchdogStore.getOffTime(context, slotIndex));
            if (on < 0 || off < 0 || on == off) {
                continue;
            }
            int mask = WatchdogStore.getDaysMask(context, slotIndex);
            for (int day = 1; day <= 7; day++) {
                if ((mask & (1 << day)) == 0) {
                    continue;
                }
                // A slot ending at 00:00 is kept whole rather than split, so 22:00-00:00 becomes
                // Range(1320, 0).
                if (on < off || off == 0) {
                    result[day].add(new Range(on, off));
                } else {
                    // Overnight slot: split into the rest of today and the start of the next day.
                    result[day].add(new Range(on, 1439));
                    // Day 7 (saturday) wraps to day 1 (sunday): 22:00-06:00 on day 7 gives
                    // 1320-1439 on day 7 and 0-360 on day 1.
                    result[day == 7 ? 1 : day + 1].add(new Range(0, off));
                }
            }
        }
        return result;
    }

    /**
     * Sorts the given list in place by start time, then joins each forward range that starts at or
     * before the previous end. For example, 480-720 plus 660-840 gives 480-840, and 480-720 plus
     * 720-900 gives 480-900. Ranges whose on is not less than their off are never joined, and
     * nothing is joined onto them.
     */
    private static List<Range> merge(List<Range> input) {
        Collections.sort(input, new Comparator<Range>() {
            @Override
            public int compare(Range left, Range right) {
                return left.on - right.on;
            }
        });
        List<Range> merged = new ArrayList<>();
        for (Range range : input) {
            if (!merged.isEmpty()) {
                Range last = merged.get(merged.size() - 1);
                if (last.on < last.off && range.on < range.off && range.on <= last.off) {
                    last.off = Math.max(last.off, range.off);
                    continue;
                }
            }
            // Copies each range so that widening last.off above changes only the merged list, not
            // the caller's Range objects.
            merged.add(new Range(range.on, range.off));
        }
        return merged;
    }

    private static JSONArray toJson(List<Range> ranges) throws JSONException {
        JSONArray result = new JSONArray();
        for (Range range : ranges) {
            JSONObject item = new JSONObject();
            item.put("on", format(range.on));
            item.put("off", format(range.off));
            result.put(item);
        }
        return result;
    }

    private static String format(int minutes) {
        // Locale.US keeps ASCII digits; 1439 formats as 23:59 and 0 as 00:00.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static final class Range {
        final int on;
        /**
         * Left non-final because merge widens it on the copied ranges.
         */
        int off;

        Range(int on, int off) {
            this.on = on;
            this.off = off;
        }
    }
}
