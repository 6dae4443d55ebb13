/*
 * Persists only the latest command outcome in a private SharedPreferences file and reads it back
 * as a Snapshot. Each record overwrites the previous one. The write time doubles as the presence
 * marker, so a time of zero means nothing was recorded.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.content.SharedPreferences;

final class CommandStatusStore {
    private static final String PREF = "command_status_v1";
    private static final String KEY_STATE = "state";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DETAIL = "detail";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_BACKEND = "backend";
    private static final String KEY_TIME = "time";

    static final class Snapshot {
        final CommandResult.State state;
        final String message;
        final String detail;
        final String source;
        final String backend;
        final long timeMs;

        Snapshot(CommandResult.State state, String message, String detail,
                String source, String backend, long timeMs) {
            this.state = state;
            this.message = message == null ? "" : message;
            this.detail = detail == null ? "" : detail;
            this.source = source == null ? "" : source;
            this.backend = backend == null ? "" : backend;
            this.timeMs = timeMs;
        }

        /**
         * Stands for "nothing recorded": FAILED, empty strings and time 0, which exists() reports
         * as false.
         */
        static Snapshot empty() {
            return new Snapshot(CommandResult.State.FAILED, "", "", "", "", 0L);
        }

        boolean exists() {
            return timeMs > 0L;
        }
    }

    private CommandStatusStore() {
    }

    static void record(Context context, String source, String backend,
            CommandResult result) {
        // A null context or result makes recording a no-op, so callers can pass results straight
        // through.
        if (context == null || result == null) {
            return;
        }
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but a read in the same process right after already
        // sees the new values.
        preferences.edit()
                .putString(KEY_STATE, result.state.name())
                .putString(KEY_MESSAGE, result.message)
                .putString(KEY_DETAIL, result.detail)
                .putString(KEY_SOURCE, source == null ? "" : source)
                .putString(KEY_BACKEND, backend == null ? "" : backend)
                .putLong(KEY_TIME, System.currentTimeMillis())
                .apply();
    }

    static Snapshot read(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing or non-positive time means no record, whatever the other keys hold.
        long time = preferences.getLong(KEY_TIME, 0L);
        if (time <= 0L) {
            return Snapshot.empty();
        }
        CommandResult.State state;
        // A stored name that is not a State constant falls back to FAILED instead of throwing, as
        // does a null.
        try {
            state = CommandResult.State.valueOf(preferences.getString(
                    KEY_STATE, CommandResult.State.FAILED.name()));
        } catch (RuntimeException ignored) {
            state = CommandResult.State.FAILED;
        }
        return new Snapshot(
                state,
                preferences.getString(KEY_MESSAGE, ""),
                preferences.getString(KEY_DETAIL, ""),
                preferences.getString(KEY_SOURCE, ""),
                preferences.getString(KEY_BACKEND, ""),
                time);
    }
}
