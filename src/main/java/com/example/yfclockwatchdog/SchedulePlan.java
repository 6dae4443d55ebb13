/*
 * Turns the saved weekly slots into concrete time windows. from reads every slot from
 * WatchdogStore and parses its times into minutes since midnight; a stored value not in HH:mm form
 * throws IllegalArgumentException. current finds the enabled window containing an instant, chooses
 * the one ending first, then extends it through back-to-back windows by calling next. next returns
 * the earliest window starting strictly after an instant. Dates are computed with Calendar in the
 * default time zone, and days are matched by Calendar.DAY_OF_WEEK bits.
 */
package com.example.yfclockwatchdog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

final class SchedulePlan {

    /**
     * daysMask holds bit (1 << Calendar.DAY_OF_WEEK) for each running day; on and off are minutes
     * since midnight, and an off at or before the on means the slot ends the next day.
     */
    static final class Slot {
        final int index;
        final boolean enabled;
        final int daysMask;
        final int onMinutes;
        final int offMinutes;

        Slot(int index, boolean enabled, int daysMask, int onMinutes,
                int offMinutes) {
            this.index = index;
            this.enabled = enabled;
            this.daysMask = daysMask;
            this.onMinutes = onMinutes;
            this.offMinutes = offMinutes;
        }
    }

    /**
     * A concrete start and end; slot is the index of the slot whose start it is.
     */
    static final class Window {
        final int slot;
        final Calendar onTime;
        final Calendar offTime;

        Window(int slot, Calendar onTime, Calendar offTime) {
            this.slot = slot;
            this.onTime = onTime;
            this.offTime = offTime;
        }
    }

    private final List<Slot> slots;

    SchedulePlan(List<Slot> slots) {
        // The list is copied and wrapped, so later changes to the caller's list do not affect the
        // plan.
        this.slots = Collections.unmodifiableList(new ArrayList<>(slots));
    }

    static SchedulePlan from(Context context) {
        List<Slot> result = new ArrayList<>();
        for (int index = 1; index <= WatchdogStore.NORMAL_SLOT_COUNT; index++) {
            result.add(new Slot(
                    index,
                    WatchdogStore.isSlotEnabled(context, index),
                    WatchdogStore.getDaysMask(context, index),
                    parseMinutes(WatchdogStore.getOnTime(context, index)),
                    parseMinutes(WatchdogStore.getOffTime(context,
                            index))));
        }
        return new SchedulePlan(result);
    }

    Window current(long nowMillis) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMillis);
        Window best = null;
        for (Slot slot : slots) {
            if (!slot.enabled) {
                continue;
            }
            // Yesterday's start is checked too, for windows running past midnight.
            for (int startOffset = -1; startOffset <= 0; startOffset++) {
                Calendar on = calendarFor(now, startOffset, slot.onMinutes);
                int day = on.get(Calendar.DAY_OF_WEEK);
                // The day test uses the start date, so an overnight window belongs to the day it
                // starts on.
                if ((slot.daysMask & dayBit(day)) == 0) {
                    continue;
                }
                Calendar off = (Calendar) on.clone();
                off.set(Calendar.HOUR_OF_DAY, slot.offMinutes / 60);
                off.set(Calendar.MINUTE, slot.offMinutes % 60);
                off.set(Calendar.SECOND, 0);
                off.set(Calendar.MILLISECOND, 0);
                // An off at or before the on rolls to the next day: on 22:00 and off 06:00 end at
                // 06:00 tomorrow, and equal times give a 24-hour window.
                if (!off.after(on)) {
                    off.add(Calendar.DAY_OF_YEAR, 1);
                }
                long start = on.getTimeInMillis();
                long end = off.getTimeInMillis();
                if (start <= nowMillis && nowMillis < end) {
                    // When windows overlap, the one ending first is kept, then extended by
                    // mergeAdjacent.
                    if (best == null || off.before(best.offTime)) {
                        best = new Window(slot.index, on, off);
                    }
                }
            }
        }
        return mergeAdjacent(best);
    }

    Window next(long afterMillis) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(afterMillis);
        Window best = null;
        for (Slot slot : slots) {
            if (!slot.enabled) {
                continue;
            }
            // Checking 0 to 8 days ahead reaches every weekday at least once, even when today's
            // start has passed and the next match is a week away.
            for (int addDays = 0; addDays <= 8; addDays++) {
                Calendar on = calendarFor(now, addDays, slot.onMinutes);
                int day = on.get(Calendar.DAY_OF_WEEK);
                if ((slot.daysMask & dayBit(day)) == 0) {
                    continue;
                }
                // Starts at or before afterMillis are skipped, so the result always begins
                // strictly later.
                if (on.getTimeInMillis() <= afterMillis) {
                    continue;
                }
                Calendar off = (Calendar) on.clone();
                off.set(Calendar.HOUR_OF_DAY, slot.offMinutes / 60);
                off.set(Calendar.MINUTE, slot.offMinutes % 60);
                off.set(Calendar.SECOND, 0);
                off.set(Calendar.MILLISECOND, 0);
                if (!off.after(on)) {
                    off.add(Calendar.DAY_OF_YEAR, 1);
                }
                // The earliest start wins; on a tie the slot earlier in the list is kept.
                if (best == null || on.before(best.onTime)) {
                    best = new Window(slot.index, on, off);
                }
            }
        }
        return best;
    }

    // Extends the window while another window starts exactly when it ends.
    private Window mergeAdjacent(Window first) {
        if (first == null) {
            return null;
        }
        Calendar offTime = (Calendar) first.offTime.clone();
        // Caps the chain at 8 steps per slot, with a minimum of 8, so the loop always ends.
        int maxSlots = Math.max(8, slots.size() * 8);
        for (int guard = 0; guard < maxSlots; guard++) {
            // Searching from 1 ms before the end lets next, which needs a start strictly after its
            // argument, find a window starting exactly at the end.
            Window possible = next(offTime.getTimeInMillis() - 1L);
            if (possible == null || possible.onTime.getTimeInMillis()
                    != offTime.getTimeInMillis() || !possible.offTime.after(offTime)) {
                break;
            }
            offTime = (Calendar) possible.offTime.clone();
        }
        // The merged window keeps the first slot's index and start.
        return new Window(first.slot, (Calendar) first.onTime.clone(), offTime);
    }

    /**
     * Rounds down to the whole minute and bumps forward if that is not after now: at 10:15:40 with
     * 0 minutes the result becomes 10:16:00, and with 2 minutes it is 10:17:00.
     */
    static Calendar soonOff(long nowMillis, int minutesFromNow) {
        Calendar off = Calendar.getInstance();
        off.setTimeInMillis(nowMillis);
        off.add(Calendar.MINUTE, minutesFromNow);
        off.set(Calendar.SECOND, 0);
        off.set(Calendar.MILLISECOND, 0);
        if (off.getTimeInMillis() <= nowMillis) {
            off.add(Calendar.MINUTE, 1);
        }
        return off;
    }

    private static Calendar calendarFor(Calendar base, int addDays,
            int minutes) {
        Calendar result = (Calendar) base.clone();
        // Adding DAY_OF_YEAR moves by calendar days across month and year ends; hour and minute
        // are then set in local time.
        result.add(Calendar.DAY_OF_YEAR, addDays);
        result.set(Calendar.HOUR_OF_DAY, minutes / 60);
        result.set(Calendar.MINUTE, minutes % 60);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    private static int dayBit(int calendarDay) {
        return 1 << calendarDay;
    }

    private static int parseMinutes(String value) {
        // Needs exactly two digits on each side: "07:05" gives 425, while "7:05" throws.
        if (value == null || !value.matches("\\d{2}:\\d{2}")) {
            throw new IllegalArgumentException("Use HH:mm");
        }
        int hour = Integer.parseInt(value.substring(0, 2));
        int minute = Integer.parseInt(value.substring(3, 5));
        if (hour > 23 || minute > 59) {
            throw new IllegalArgumentException("Bad time");
        }
        return hour * 60 + minute;
    }
}
