/*
 * Works out the next OFF/ON power pair from the SchedulePlan windows and sends it to the backend
 * through BackendRegistry. The pair is written into WatchdogStore only after the backend reports
 * success. previewSchedule makes the same choice between current window, two-minute soon-off and
 * the window about to begin, but sends and logs nothing. Test mode (slot 4 enabled) skips the
 * windows and uses fixed offsets from now, or re-sends a still-pending test pair. clearOldCommands
 * undoes a schedule by clearing the backend and then the stored expected times.
 */
package com.example.yfclockwatchdog;

import android.content.Context;

import java.util.Calendar;

final class WatchdogEngine {
  private WatchdogEngine() {}
  static final int STATE_DISABLED = 0;
  static final int STATE_INSIDE = 1;
  static final int STATE_OUTSIDE = 2;
  static final int STATE_TEST = 3;
  static final int STATE_EMPTY = 4;
  /**
   * Delay passed to SchedulePlan.soonOff when the device is outside every window.
   */
  private static final int OUTSIDE_OFF_DELAY_MINUTES = 2;

  static void clearOldCommands(Context context, String reason) {
    clearOldCommands(context, reason, null);
  }

  static void clearOldCommands(Context context, String reason, BackendExecutor.Callback callback) {
    Context appContext = context.getApplicationContext();
    // The stored expected times are cleared only on success; the caller's callback gets the result
    // either way.
    BackendRegistry.clearOldSchedule(appContext, reason, result -> {
      if (result.isSuccess()) {
        WatchdogStore.clearExpectedOff(appContext);
        WatchdogStore.clearExpectedOn(appContext);
      }
      if (callback != null) callback.onComplete(result);
    });
  }

  static SchedulePreview applyFirmwareSchedule(Context context, String reason) {
    return applyFirmwareSchedule(context, reason, null);
  }

  // Tính cặp OFF/ON kế tiếp và gửi xuống backend.
  static synchronized SchedulePreview applyFirmwareSchedule(Context context, String reason,
      BackendExecutor.Callback callback) {
    Context appContext = context.getApplicationContext();
    if (!WatchdogStore.isWatchdogEnabled(appContext)) {
      // Returns without touching the backend or the stored times.
      return new SchedulePreview(null, null, "Lich ON/OFF dang tat", STATE_DISABLED);
    }
    if (WatchdogStore.isTestModeEnabled(appContext)) {
      return applyTestSchedule(appContext, reason, callback);
    }
    long nowMs = System.currentTimeMillis();
    ScheduleWindow currentWindow = currentWindow(appContext, nowMs);
    Calendar plannedOff;
    Calendar plannedOn;
    String summary;
    int state;
    if (currentWindow != null) {
      // Inside a window: OFF at that window's own OFF time, ON at the next window that starts
      // after it. With the default slots, at 10:00 inside 07:00-14:00 this gives OFF 14:00 and ON
      // 16:30.
      ScheduleWindow nextWindow = nextWindow(appContext, currentWindow.offTime.getTimeInMillis());
      if (nextWindow == null) {
        LogStore.add(appContext, reason + " - khong co khung ON sau OFF");
        return new SchedulePreview(null, null, "Khong co khung ON sau OFF", STATE_EMPTY);
      }
      plannedOff = currentWindow.offTime;
      plannedOn = nextWindow.onTime;
      summary = "trong khung " + currentWindow.slot + ", OFF dung lich, ON khung " + nextWindow.slot;
      state = STATE_INSIDE;
    } else {
      ScheduleWindow nextWindow = nextWindow(appContext, nowMs);
      if (nextWindow == null) {
        LogStore.add(appContext, reason + " - khong co khung ON ke tiep");
        return new SchedulePreview(null, null, "Khong co khung ON ke tiep", STATE_EMPTY);
      }
      Calendar offAfterTwoMinutes = soonOffTime(nowMs);
      // If the next ON is later than the soon-off time, the device turns off shortly and waits.
      // For example, at 15:00 with the next ON at 16:30, OFF comes at the soon-off time and ON at
      // 16:30.
      if (nextWindow.onTime.after(offAfterTwoMinutes)) {
        plannedOff = offAfterTwoMinutes;
        plannedOn = nextWindow.onTime;
        summary = "ngoai khung, OFF sau " + OUTSIDE_OFF_DELAY_MINUTES + " phut, ON khung "
          + nextWindow.slot;
        state = STATE_OUTSIDE;
      } else {
        // The next window begins within the delay, so turning off first would be pointless. For
        // example, at 16:29 it uses that window's OFF (20:30) and the ON of the window that
        // SchedulePlan.next returns after it.
        ScheduleWindow followingWindow = nextWindow(appContext, nextWindow.offTime.getTimeInMillis());
        if (followingWindow == null) {
          LogStore.add(appContext, reason + " - sap vao khung " + nextWindow.slot
            + " nhung khong co khung ON sau OFF");
          return new SchedulePreview(null, null, "Khong co khung ON sau OFF", STATE_EMPTY);
        }
        plannedOff = nextWindow.offTime;
        plannedOn = followingWindow.onTime;
        summary = "sap vao khung " + nextWindow.slot + ", OFF dung lich, ON khung "
          + followingWindow.slot;
        state = STATE_OUTSIDE;
      }
    }
    LogStore.add(appContext, reason + " - " + summary);
    // Slot 0 marks an OFF that was not taken from a current window; it is stored as the expected
    // OFF slot.
    int currentSlot = currentWindow == null ? 0 : currentWindow.slot;
    // The backend call may report later through the callback; the preview is returned straight
    // away.
    submitSchedule(appContext, plannedOff, plannedOn, currentSlot, reason, callback);
    return new SchedulePreview(plannedOff, plannedOn, summary, state);
  }

  static SchedulePreview previewSchedule(Context context) {
    Context appContext = context.getApplicationContext();
    if (!WatchdogStore.isWatchdogEnabled(appContext)) {
      return new SchedulePreview(null, null, "Lich ON/OFF dang tat", STATE_DISABLED);
    }
    if (WatchdogStore.isTestModeEnabled(appContext)) return previewTestSchedule();
    long nowMs = System.currentTimeMillis();
    ScheduleWindow currentWindow = currentWindow(appContext, nowMs);
    if (currentWindow != null) {
      ScheduleWindow nextWindow = nextWindow(appContext, currentWindow.offTime.getTimeInMillis());
      // Unlike apply, a missing following window gives a null ON time instead of STATE_EMPTY.
      return new SchedulePreview(currentWindow.offTime, nextWindow == null ? null : nextWindow.onTime,
        "Dang trong Khung " + currentWindow.slot, STATE_INSIDE);
    }
    ScheduleWindow nextWindow = nextWindow(appContext, nowMs);
    if (nextWindow == null) {
      return new SchedulePreview(null, null, "Khong co khung ON ke tiep", STATE_EMPTY);
    }
    Calendar offAfterTwoMinutes = soonOffTime(nowMs);
    if (nextWindow.onTime.after(offAfterTwoMinutes)) {
      return new SchedulePreview(offAfterTwoMinutes, nextWindow.onTime,
        "Ngoai khung ON, se tat sau " + OUTSIDE_OFF_DELAY_MINUTES
          + " phut va bat Khung " + nextWindow.slot, STATE_OUTSIDE);
    }
    ScheduleWindow followingWindow = nextWindow(appContext, nextWindow.offTime.getTimeInMillis());
    return new SchedulePreview(nextWindow.offTime, followingWindow == null ? null : followingWindow.onTime,
      "Sap vao Khung " + nextWindow.slot, STATE_INSIDE);
  }

  static boolean isInsideAnyOnWindow(Context context) {
    // Test mode counts as always inside a window.
    if (WatchdogStore.isTestModeEnabled(context)) return true;
    return currentWindow(context, System.currentTimeMillis()) != null;
  }

  /**
   * Holds the same Calendar references as the SchedulePlan.Window it wraps.
   */
  private static final class ScheduleWindow {
    final int slot;
    final Calendar onTime;
    final Calendar offTime;
    ScheduleWindow(int slot, Calendar onTime, Calendar offTime) {
      this.slot = slot;
      this.onTime = onTime;
      this.offTime = offTime;
    }
  }

  private static ScheduleWindow currentWindow(Context context, long nowMs) {
    SchedulePlan.Window window = SchedulePlan.from(context).current(nowMs);
    return window == null ? null : new ScheduleWindow(window.slot, window.onTime, window.offTime);
  }

  private static ScheduleWindow nextWindow(Context context, long afterMs) {
    SchedulePlan.Window window = SchedulePlan.from(context).next(afterMs);
    return window == null ? null : new ScheduleWindow(window.slot, window.onTime, window.offTime);
  }

  private static Calendar soonOffTime(long nowMs) {
    return SchedulePlan.soonOff(nowMs, OUTSIDE_OFF_DELAY_MINUTES);
  }

  private static SchedulePreview applyTestSchedule(Context context, String reason,
      BackendExecutor.Callback callback) {
    long nowMs = System.currentTimeMillis();
    long expectedOff = WatchdogStore.getExpectedOffMs(context);
    long expectedOn = WatchdogStore.getExpectedOnMs(context);
    // A test pair whose ON lies more than 1 s ahead is re-sent unchanged, so repeated applies do
    // not keep pushing the test times forward.
    if (expectedOn > nowMs + 1000L && expectedOff > 0L) {
      Calendar off = Calendar.getInstance();
      off.setTimeInMillis(expectedOff);
      Calendar on = Calendar.getInstance();
      on.setTimeInMillis(expectedOn);
      submitSchedule(context, off, on, WatchdogStore.TEST_SLOT, reason + " Test", callback);
      return testPreview(expectedOff, expectedOn, "Khung Test dang co lich, giu nguyen OFF/ON cu");
    }
    // With TEST_INTERVAL_MINUTES at 5, OFF falls 5 minutes and ON 10 minutes from now.
    Calendar off = calendarAfterMinutes(WatchdogStore.TEST_INTERVAL_MINUTES);
    Calendar on = calendarAfterMinutes(WatchdogStore.TEST_INTERVAL_MINUTES * 2);
    LogStore.add(context, reason + " - Khung Test OFF sau "
      + WatchdogStore.TEST_INTERVAL_MINUTES + " phut, ON sau "
      + WatchdogStore.TEST_INTERVAL_MINUTES * 2 + " phut");
    submitSchedule(context, off, on, WatchdogStore.TEST_SLOT, reason + " Test", callback);
    return new SchedulePreview(off, on, "Khung Test OFF sau "
      + WatchdogStore.TEST_INTERVAL_MINUTES + " phut, ON sau "
      + WatchdogStore.TEST_INTERVAL_MINUTES * 2 + " phut", STATE_TEST);
  }

  private static SchedulePreview previewTestSchedule() {
    Calendar off = calendarAfterMinutes(WatchdogStore.TEST_INTERVAL_MINUTES);
    Calendar on = calendarAfterMinutes(WatchdogStore.TEST_INTERVAL_MINUTES * 2);
    return new SchedulePreview(off, on, "Khung Test OFF sau " + WatchdogStore.TEST_INTERVAL_MINUTES
      + " phut, ON sau " + WatchdogStore.TEST_INTERVAL_MINUTES * 2 + " phut", STATE_TEST);
  }

  private static SchedulePreview testPreview(long offMs, long onMs, String status) {
    Calendar off = Calendar.getInstance();
    Calendar on = Calendar.getInstance();
    off.setTimeInMillis(offMs);
    on.setTimeInMillis(onMs);
    return new SchedulePreview(off, on, status, STATE_TEST);
  }

  private static Calendar calendarAfterMinutes(int minutes) {
    Calendar result = Calendar.getInstance();
    // Calendar.add carries over into hours and days, so 23:58 plus 5 minutes becomes 00:03 on the
    // next day.
    result.add(Calendar.MINUTE, minutes);
    return result;
  }

  private static void submitSchedule(Context context, Calendar off, Calendar on,
      int firmwareSlot, String reason, BackendExecutor.Callback callback) {
    Context appContext = context.getApplicationContext();
    // The millisecond values are captured before the call, so the callback stores exactly the pair
    // that was sent.
    final long expectedOffMs = off.getTimeInMillis();
    final long expectedOnMs = on.getTimeInMillis();
    BackendRegistry.setPowerOnOff(appContext, off, on, reason, result -> {
      if (result.isSuccess()) {
        // Chỉ ghi expected OFF/ON khi lệnh đã thành công.
        WatchdogStore.setExpectedOff(appContext, expectedOffMs, firmwareSlot);
        WatchdogStore.setExpectedOn(appContext, expectedOnMs);
      }
      if (callback != null) callback.onComplete(result);
    });
  }

  /**
   * Result of apply or preview; offTime and onTime are null in the disabled and empty cases.
   */
  static final class SchedulePreview {
    final Calendar offTime;
    final Calendar onTime;
    final String message;
    final int state;
    SchedulePreview(Calendar offTime, Calendar onTime, String message, int state) {
      this.offTime = offTime;
      this.onTime = onTime;
      this.message = message;
      this.state = state;
    }
  }
}
