/*
 * Shows a long toast after a schedule has been computed, saying either that the ON/OFF schedule
 * was applied or that the device is outside its time window. A shared timestamp throttles the
 * toasts, and each toast is posted to the main looper, so showSchedule can be called from any
 * thread.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class BackgroundNotifier {
    private static final long MIN_NOTIFY_INTERVAL_MS = 30_000L;
    private static volatile long lastNotifyMs = 0L;

    private BackgroundNotifier() {
    }

    static void showSchedule(Context context, WatchdogEngine.SchedulePreview preview) {
        if (preview == null) return;
        // A disabled or empty schedule never shows a toast.
        if (preview.state == WatchdogEngine.STATE_DISABLED
                || preview.state == WatchdogEngine.STATE_EMPTY) return;
        long now = System.currentTimeMillis();
        // At most one toast is shown every 30 seconds. If the last toast was at 10000 ms, a call
        // at 25000 ms returns early, while a call at 40000 ms shows a toast and becomes the new
        // reference time.
        if (now - lastNotifyMs < MIN_NOTIFY_INTERVAL_MS) return;
        lastNotifyMs = now;

        StringBuilder message = new StringBuilder();
        if (preview.offTime != null) {
            message.append("Sẽ tắt: ").append(format(preview.offTime));
        }
        if (preview.onTime != null) {
            if (message.length() > 0) message.append('\n');
            message.append("Sẽ bật: ").append(format(preview.onTime));
        }
        if (preview.state == WatchdogEngine.STATE_OUTSIDE) {
            message.append("\nNgoài khung giờ, sẽ tắt sau khoảng 2 phút.");
        }

        // The detailed times are discarded; only a short summary is shown.
        message.setLength(0);
        // Any state other than STATE_OUTSIDE that reaches this point gets the applied message, so
        // the empty-length check below never returns early.
        if (preview.state == WatchdogEngine.STATE_OUTSIDE) {
            message.append("Ngoài khung giờ, LCD sẽ tắt sau 2 phút.");
        } else {
            message.append("Lịch ON/OFF đã được áp dụng.");
        }
        if (message.length() == 0) return;

        final Context app = context.getApplicationContext();
        final String text = message.toString();
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, text, Toast.LENGTH_LONG).show());
    }

    private static String format(Calendar calendar) {
        return new SimpleDateFormat("dd/MM HH:mm", Locale.US)
                .format(calendar.getTime());
    }
}
