/*
 * Stores the watchdog settings in one private SharedPreferences file: the enable flag, each slot's
 * flag, days mask and ON/OFF times, the repeat, delay and grace values, last-run markers and the
 * expected OFF/ON pair. Per-slot keys are a prefix plus the slot number, for example "on_" + 2
 * gives "on_2". Getters fall back to built-in defaults when a key is missing, and 0 means unset
 * for the expected times. Writes use apply(), which updates memory at once and persists in the
 * background.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.content.SharedPreferences;

final class WatchdogStore {
  private static final String PREFS = "watchdog";
  private static final String KEY_ENABLED = "enabled";
  private static final String KEY_SLOT_ENABLED = "slot_enabled_";
  private static final String KEY_DAYS = "days_";
  private static final String KEY_ON = "on_";
  private static final String KEY_OFF = "off_";
  private static final String KEY_REPEAT = "repeat";
  private static final String KEY_DELAY = "delay";
  /**
   * Expected times are epoch milliseconds. Callers treat 0, the getter default, as no scheduled
   * time.
   */
  private static final String KEY_EXPECTED_OFF_MS = "expected_off_ms";
  private static final String KEY_EXPECTED_OFF_SLOT = "expected_off_slot";
  private static final String KEY_EXPECTED_ON_MS = "expected_on_ms";
  /**
   * Suffixed with the caller's firedKey, so each fired event keeps its own marker.
   */
  private static final String KEY_LAST_RUN = "last_run_";
  private static final String KEY_GRACE_DELAY = "grace_delay";

  // Slot 1-3 là khung thường, slot 4 là khung Test.
  static final int NORMAL_SLOT_COUNT = 3;
  /**
   * The test slot equals TOTAL_SLOT_COUNT, so slot numbers run from 1 to 4.
   */
  static final int TEST_SLOT = 4;
  static final int TOTAL_SLOT_COUNT = 4;
  static final int TEST_INTERVAL_MINUTES = 5;
  /**
   * Days mask returned when a slot has none saved.
   */
  static final int DAY_ALL = 0xFE;

  private WatchdogStore() {}

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean isWatchdogEnabled(Context c) {
    // Defaults to false, so nothing runs until setWatchdogEnabled(true) is called.
    return prefs(c).getBoolean(KEY_ENABLED, false);
  }

  static void setWatchdogEnabled(Context c, boolean enabled) {
    prefs(c).edit().putBoolean(KEY_ENABLED, enabled).apply();
  }

  static boolean isTestModeEnabled(Context c) {
    // Test mode is simply the enabled flag of slot 4, default false.
    return isSlotEnabled(c, TEST_SLOT);
  }

  static boolean isSlotEnabled(Context c, int slot) {
    SharedPreferences p = prefs(c);
    // When nothing is saved, slots 1 and 2 are on and slots 3 and 4 are off.
    return p.getBoolean(KEY_SLOT_ENABLED + slot, slot == 1 || slot == 2);
  }

  static int getDaysMask(Context c, int slot) {
    int mask = prefs(c).getInt(KEY_DAYS + slot, DAY_ALL);
    // Giá trị 0x7F được coi như DAY_ALL.
    return mask == 0x7F ? DAY_ALL : mask;
  }

  static String getOnTime(Context c, int slot) {
    // Times are stored as "HH:mm" strings. Any slot other than 1-3, including the test slot, falls
    // back to 00:10.
    return prefs(c).getString(
      KEY_ON + slot,
      slot == 1 ? "07:00" : slot == 2 ? "16:30"
        : slot == 3 ? "13:30" : "00:10"
    );
  }

  static String getOffTime(Context c, int slot) {
    return prefs(c).getString(
      KEY_OFF + slot,
      slot == 1 ? "14:00" : slot == 2 ? "20:30"
        : slot == 3 ? "17:00" : "00:05"
    );
  }

  static int getRepeat(Context c) {
    // Clamped to at least 3: a stored 1 reads as 3, while a stored 7 stays 7.
    return Math.max(3, prefs(c).getInt(KEY_REPEAT, 3));
  }

  static int getDelay(Context c) {
    // Defaults to 5 and is clamped to at least 3, in the same way as repeat.
    return Math.max(3, prefs(c).getInt(KEY_DELAY, 5));
  }

  // Mặc định 3 phút.
  static int getGraceDelayMinutes(Context c) {
    // Not clamped: whatever was saved, including 0, is returned.
    return prefs(c).getInt(KEY_GRACE_DELAY, 3);
  }

  static String getLastRun(Context c, String firedKey) {
    // Returns an empty string when the key has never been set.
    return prefs(c).getString(KEY_LAST_RUN + firedKey, "");
  }

  static void setLastRun(Context c, String firedKey, String dayOfYear) {
    prefs(c).edit().putString(KEY_LAST_RUN + firedKey, dayOfYear).apply();
  }

  static void setExpectedOff(Context c, long timeMs, int slot) {
    // Time and slot go in one edit, so they are written together.
    prefs(c).edit()
      .putLong(KEY_EXPECTED_OFF_MS, timeMs)
      .putInt(KEY_EXPECTED_OFF_SLOT, slot)
      .apply();
  }

  static long getExpectedOffMs(Context c) {
    return prefs(c).getLong(KEY_EXPECTED_OFF_MS, 0L);
  }

  static int getExpectedOffSlot(Context c) {
    return prefs(c).getInt(KEY_EXPECTED_OFF_SLOT, 0);
  }

  static void clearExpectedOff(Context c) {
    // Removes both keys, so the getters fall back to 0.
    prefs(c).edit().remove(KEY_EXPECTED_OFF_MS).remove(KEY_EXPECTED_OFF_SLOT).apply();
  }

  static void setExpectedOn(Context c, long timeMs) {
    prefs(c).edit().putLong(KEY_EXPECTED_ON_MS, timeMs).apply();
  }

  static long getExpectedOnMs(Context c) {
    return prefs(c).getLong(KEY_EXPECTED_ON_MS, 0L);
  }

  static void clearExpectedOn(Context c) {
    prefs(c).edit().remove(KEY_EXPECTED_ON_MS).apply();
  }

  static void save(Context c, Slot[] slots, int repeat, int delay, int graceDelayMinutes) {
    // A single editor and one apply write all the given slots together. Slots not in the array
    // keep their saved values, and the time strings are stored without any check.
    SharedPreferences.Editor e = prefs(c).edit();
    for (Slot s : slots) {
      e.putBoolean(KEY_SLOT_ENABLED + s.index, s.enabled);
      e.putInt(KEY_DAYS + s.index, s.daysMask);
      e.putString(KEY_ON + s.index, s.onTime);
      e.putString(KEY_OFF + s.index, s.offTime);
    }
    e.putInt(KEY_REPEAT, repeat);
    e.putInt(KEY_DELAY, delay);
    e.putInt(KEY_GRACE_DELAY, graceDelayMinutes);
    e.apply();
  }

  /**
   * Immutable value holding one slot's settings for save.
   */
  static final class Slot {
    final int index;
    final boolean enabled;
    final int daysMask;
    final String onTime;
    final String offTime;

    Slot(int index, boolean enabled, int daysMask, String onTime, String offTime) {
      this.index = index;
      this.enabled = enabled;
      this.daysMask = daysMask;
      this.onTime = onTime;
      this.offTime = offTime;
    }
  }
}
