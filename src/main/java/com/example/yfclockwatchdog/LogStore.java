/*
 * Keeps a newest-first text log in one SharedPreferences string capped at 12,000 characters.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class LogStore {

    private static final String PREFS = "logs";
    private static final String KEY_LOGS = "logs";
    private static final int MAX_LENGTH = 12_000;

    private LogStore() {
    }

    static void add(Context context, String message) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String timestamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        String existing = prefs.getString(KEY_LOGS, "");
        // Each entry is prepended, so trimming from the end drops the oldest text, possibly in the
        // middle of a line.
        String updated = timestamp + "  " + message + "\n" + existing;

        if (updated.length() > MAX_LENGTH) {
            updated = updated.substring(0, MAX_LENGTH);
        }
        // apply writes in the background and returns at once.
        prefs.edit().putString(KEY_LOGS, updated).apply();
    }

    static String get(Context context) {
        String logs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LOGS, "");
        // An empty log yields a fixed placeholder text instead of an empty string.
        return logs.length() == 0 ? "Chua co log" : logs;
    }

    static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
