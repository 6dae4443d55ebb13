/*
 * Checks three schedule rules without any UI. The first is ScheduleDraftValidator over two enabled
 * slots. The second is SchedulePlan's current and next windows around a fixed Monday. The third is
 * the JSON that Huidu75SchedulePayload builds from WatchdogStore. Day masks are bit sets indexed
 * by Calendar day constants, so Sunday is bit 1 and Saturday is bit 7. The payload test first
 * reads the store's default slots, then overwrites them with WatchdogStore.save.
 */
package com.example.yfclockwatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the schedule rests on: the draft validator, the plan's windows, the Huidu payload. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    /**
     * Calendar.MONDAY is 2, so MONDAY is 1 << 2 = 4. Likewise SUNDAY is 2 and SATURDAY is 128.
     */
    private static final int MONDAY = 1 << Calendar.MONDAY;
    private static final int TUESDAY = 1 << Calendar.TUESDAY;
    private static final int SATURDAY = 1 << Calendar.SATURDAY;
    private static final int SUNDAY = 1 << Calendar.SUNDAY;
    private static final int ALL = WatchdogStore.DAY_ALL;

    private static ScheduleDraftValidator.Result validate(int mask1, String on1, String off1,
            int mask2, String on2, String off2) {
        // Index 0 of each array is filled with false, null or 0 and is unused, so slots 1 and 2
        // sit at their own numbers.
        return ScheduleDraftValidator.validate(new boolean[] {false, true, true},
                new String[] {null, on1, on2}, new String[] {null, off1, off2},
                new int[] {0, mask1, mask2}, 2);
    }

    @Test
    public void validatorFindsOverlapsAcrossMidnightAndTheWeekEndButAllowsTouching() {
        // Monday 22:00 to Tuesday 02:00 overlaps Tuesday 01:00 to 03:00 by one hour, and the error
        // on each slot names the other.
        ScheduleDraftValidator.Result midnight = validate(MONDAY, "22:00", "02:00", TUESDAY, "01:00", "03:00");
        assertEquals("Trùng giờ với Mốc 2", midnight.errorFor(1));
        assertEquals("Trùng giờ với Mốc 1", midnight.errorFor(2));
        // Saturday's overnight run wraps into Sunday, the first day of the Calendar week, and
        // still counts as an overlap.
        assertFalse(validate(SATURDAY, "22:00", "02:00", SUNDAY, "01:00", "03:00").isValid());
        // One slot ending at 02:00 and the next starting at 02:00 touch without overlapping.
        assertTrue(validate(SATURDAY, "22:00", "02:00", SUNDAY, "02:00", "03:00").isValid());
        assertTrue(validate(ALL, "08:00", "12:00", ALL, "12:00", "16:00").isValid());
        // Both slots are on Monday. The overnight slot's time after midnight falls on Tuesday,
        // while 01:00 to 03:00 is early Monday, before 22:00, so they do not collide.
        assertTrue(validate(MONDAY, "22:00", "02:00", MONDAY, "01:00", "03:00").isValid());
    }

    private static long monday(int hour, int minute) {
        // clear() zeroes the seconds and milliseconds so the result compares exactly with window
        // times. The default time zone is used.
        Calendar at = Calendar.getInstance();
        at.clear();
        at.set(2026, Calendar.DECEMBER, 14, hour, minute);
        return at.getTimeInMillis();
    }

    private static SchedulePlan plan(SchedulePlan.Slot... slots) {
        return new SchedulePlan(Arrays.asList(slots));
    }

    @Test
    public void planFindsTheCurrentAndNextWindow() {
        SchedulePlan plan = plan(new SchedulePlan.Slot(1, true, ALL, 8 * 60, 12 * 60),
                new SchedulePlan.Slot(2, true, MONDAY, 18 * 60, 20 * 60));
        // At 10:00 the current window is slot 1's 08:00 to 12:00, dated this Monday.
        SchedulePlan.Window current = plan.current(monday(10, 0));
        assertEquals(1, current.slot);
        assertEquals(monday(8, 0), current.onTime.getTimeInMillis());
        assertEquals(monday(12, 0), current.offTime.getTimeInMillis());
        assertNull(plan.current(monday(13, 0)));
        // At 13:00 nothing runs, and the next window is slot 2's Monday window at 18:00.
        assertEquals(monday(18, 0), plan.next(monday(13, 0)).onTime.getTimeInMillis());
        // At 19:00 slot 2 is running, so the next window is slot 1's 08:00 on the following day,
        // 86,400,000 ms later.
        assertEquals(monday(8, 0) + 86_400_000L, plan.next(monday(19, 0)).onTime.getTimeInMillis());
    }

    @Test
    public void overnightWindowsRunIntoTheNextDayAndBackToBackWindowsMerge() {
        SchedulePlan overnight = plan(new SchedulePlan.Slot(1, true, MONDAY, 22 * 60, 6 * 60));
        // 23:00 plus four hours is Tuesday 03:00, inside Monday's 22:00 to 06:00 window.
        SchedulePlan.Window night = overnight.current(monday(23, 0) + 4 * 3_600_000L);
        assertEquals(monday(22, 0), night.onTime.getTimeInMillis());
        assertEquals(monday(6, 0) + 86_400_000L, night.offTime.getTimeInMillis());
        // Monday 03:00 is outside any window, because the slot runs only on Monday evening and
        // Sunday has no run to carry over.
        assertNull(overnight.current(monday(3, 0)));

        SchedulePlan backToBack = plan(new SchedulePlan.Slot(1, true, ALL, 8 * 60, 12 * 60),
                new SchedulePlan.Slot(2, true, ALL, 12 * 60, 16 * 60));
        // Windows of 08:00 to 12:00 and 12:00 to 16:00 join into one window that keeps slot 1 and
        // ends at 16:00.
        SchedulePlan.Window merged = backToBack.current(monday(10, 0));
        assertEquals(1, merged.slot);
        assertEquals(monday(16, 0), merged.offTime.getTimeInMillis());
    }

    @Test
    public void huiduPayloadIsDailyOnlyWhenEverySlotRunsEveryDayAndSplitsOvernightSlots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Holds for the store's default slots, whose daily payload below has two pairs: 07:00 to
        // 14:00 and 16:30 to 20:30.
        assertTrue(Huidu75SchedulePayload.everyEnabledSlotRunsEveryDay(app));
        assertEquals("{\"mode\":1,\"dailySchedule\":[{\"on\":\"07:00\",\"off\":\"14:00\"},"
                + "{\"on\":\"16:30\",\"off\":\"20:30\"}]}", Huidu75SchedulePayload.dailyFromStore(app));

        WatchdogStore.save(app, new WatchdogStore.Slot[] {
                new WatchdogStore.Slot(1, true, SATURDAY, "22:00", "06:00"),
                new WatchdogStore.Slot(2, false, ALL, "16:30", "20:30")}, 3, 5, 3);
        // Slot 1 now runs only on Saturday and slot 2 is disabled, so a weekly payload is needed.
        assertFalse(Huidu75SchedulePayload.everyEnabledSlotRunsEveryDay(app));
        JSONObject week = new JSONObject(Huidu75SchedulePayload.weeklyFromStore(app)).getJSONObject("weeklySchedule");
        // The overnight slot is split at midnight into Saturday 22:00 to 23:59 and Sunday 00:00 to
        // 06:00.
        assertEquals("[{\"on\":\"22:00\",\"off\":\"23:59\"}]",
                week.getJSONObject("saturday").getJSONArray("onOffTimes").toString());
        assertEquals("[{\"on\":\"00:00\",\"off\":\"06:00\"}]",
                week.getJSONObject("sunday").getJSONArray("onOffTimes").toString());
        // Monday has no run and shows dailyMode 2, while Sunday has one and shows 0.
        assertEquals(2, week.getJSONObject("monday").getInt("dailyMode"));
        assertEquals(0, week.getJSONObject("sunday").getInt("dailyMode"));
    }
}
