/*
 * Gives the tests a shared way to clean files that outlive a test, present a Tanix board, read the
 * su log, wait for background work and search a view tree. Views are found by a depth-first walk
 * in child order, and the text lookups build on that walk, so list indices and text order follow
 * the layout. waitUntil polls a condition while idling the main looper and gives up quietly after
 * its bound.
 */
package com.example.yfclockwatchdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

/** Shared test steps: a clean mirror folder, the stubs/su log, waiting for the backend thread. */
final class TestSupport {
    /**
     * A relative path, so it resolves against the working directory of the test process.
     */
    static final File SU_LOG = new File("target/su.log");

    private TestSupport() {
    }

    /** ConfigStore's mirror sits at a fixed path that outlives a test, and so does the su log. */
    static void reset() {
        // Neither delete throws: a missing folder or log is simply skipped.
        deleteTree(ConfigStore.folder());
        SU_LOG.delete();
    }

    /** The Tanix W2 board's Build fields. */
    static void tanixBoard() {
        ShadowBuild.setModel("W2");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBoard("ap201");
    }

    static String suLog() {
        try {
            // A missing log reads as empty, so contains checks fail until some command has been
            // logged.
            return SU_LOG.isFile() ? new String(Files.readAllBytes(SU_LOG.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Idles the main looper until the condition holds; work on other threads runs meanwhile. */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 20 ms, about six seconds. On timeout it returns without throwing
        // and leaves the caller's assertion to fail.
        for (int round = 0; round < 300 && !condition.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle after the condition holds, so main-thread callbacks posted at that moment
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intents of the alarms now set. */
    static List<Intent> alarmIntents(Context context) {
        List<Intent> intents = new ArrayList<>();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // getSavedIntent gives the Intent that the PendingIntent was built from, so callers
            // can read its action.
            intents.add(shadowOf(alarm.operation).getSavedIntent());
        }
        return intents;
    }

    /** Every view below root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    static <T extends TextView> T withText(View root, Class<T> type, String text) {
        for (T view : views(root, type)) {
            // Matches the whole text exactly; the first match in layout order wins.
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no view with text " + text);
    }

    static String allText(View root) {
        StringBuilder text = new StringBuilder();
        // Buttons and EditTexts are included, since both extend TextView.
        for (TextView view : views(root, TextView.class)) text.append(view.getText()).append('\n');
        return text.toString();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view is checked before its children, so a matching parent comes ahead of its matching
        // descendants.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), type, found);
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
