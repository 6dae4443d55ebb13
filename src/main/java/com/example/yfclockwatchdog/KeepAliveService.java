/*
 * Foreground service that holds a partial wake lock and a high-performance Wi-Fi lock until a
 * guard deadline. The deadline is the stored expected ON time plus 15 minutes, capped at 8 days
 * ahead, or a 20-minute fallback when no future ON time exists. A runnable on the main looper
 * re-reads the deadline at most every 10 minutes and renews the wake lock with a timed lease. When
 * the deadline passes, the runnable stops the service. stop() ends it through stopService, after
 * which onDestroy releases both locks.
 */
package com.example.yfclockwatchdog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public class KeepAliveService extends Service {

    private static final String START = "com.dooh.tanixw2powerscheduler.KEEPALIVE_START";
    private static final String STOP = "com.dooh.tanixw2powerscheduler.KEEPALIVE_STOP";
    /**
     * The lease below is 5 minutes longer than this interval, so the wake lock stays held across
     * one renewal and times out by itself if renewals stop.
     */
    private static final long RENEW_INTERVAL_MS = 10L * 60_000L;
    private static final long LOCK_LEASE_MS = 15L * 60_000L;
    private static final long DEADLINE_SLACK_MS = 5_000L;
    private static final long SAFETY_AFTER_ON_MS = 15L * 60_000L;
    private static final long FALLBACK_HOLD_MS = 20L * 60_000L;
    private static final long MAX_GUARD_WINDOW_MS = 8L * 24L * 60L * 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-reads the deadline and stops the service once it has passed; otherwise it renews the
     * locks and reposts itself no later than the deadline.
     */
    private final Runnable renewLocks = new Runnable() {
        @Override
        public void run() {
            if (stopping) return;
            refreshDeadline(false);
            long remaining = guardDeadlineMs - System.currentTimeMillis();
            if (remaining <= 0L) {
                LogStore.add(KeepAliveService.this,
                        "Tanix keep-alive safety window finished");
                stopNow();
                return;
            }
            acquireLease(remaining);
            // Capping the delay at the remaining time makes the last run land on the deadline,
            // e.g. 3 minutes left posts after 3 minutes rather than 10.
            handler.postDelayed(this, Math.min(RENEW_INTERVAL_MS, remaining));
        }
    };

    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    private boolean stopping;
    private long guardDeadlineMs;

    static void start(Context context) {
        Intent intent = new Intent(context, KeepAliveService.class)
                .setAction(START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            stopNow();
            return START_NOT_STICKY;
        }
        // Comes first on the start path because start() uses startForegroundService on Android 8
        // and later.
        startForeground(1202, notification());
        // Cleared so that a start arriving after stopNow runs the renewal loop again.
        stopping = false;
        refreshDeadline(true);
        // Removing the pending callback first keeps a repeated start from running two renewal
        // chains.
        handler.removeCallbacks(renewLocks);
        handler.post(renewLocks);
        // A sticky restart delivers a null intent, which falls through to this start path.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopping = true;
        handler.removeCallbacks(renewLocks);
        release();
        super.onDestroy();
    }

    /**
     * With ON expected in 2 hours the deadline becomes now plus 2 h 15 min; an ON time 10 days
     * away is capped at now plus 8 days. With no future ON time, a fresh start, or a deadline
     * still at 0, gets now plus 20 minutes.
     */
    private void refreshDeadline(boolean initialStart) {
        long now = System.currentTimeMillis();
        long expectedOn = WatchdogStore.getExpectedOnMs(this);
        long candidate = expectedOn > 0L
                ? safeAdd(expectedOn, SAFETY_AFTER_ON_MS)
                : 0L;
        if (candidate > now) {
            guardDeadlineMs = Math.min(candidate, safeAdd(now, MAX_GUARD_WINDOW_MS));
            return;
        }
        if (initialStart || guardDeadlineMs == 0L) {
            guardDeadlineMs = safeAdd(now, FALLBACK_HOLD_MS);
        }
        // Without a future ON time an existing deadline is kept, so renewals do not extend it.
    }

    private void acquireLease(long remainingMs) {
        // Lease is the remaining time plus 5 s, bounded to between 1 s and 15 minutes; 3 minutes
        // left gives 3 min 5 s.
        long lease = Math.max(1_000L,
                Math.min(LOCK_LEASE_MS, safeAdd(remainingMs, DEADLINE_SLACK_MS)));
        if (wake == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "DOOH:TanixSoftOff");
                // Not reference counted, so the single release below frees it before each timed
                // re-acquire.
                wake.setReferenceCounted(false);
            }
        }
        if (wake != null) {
            if (wake.isHeld()) wake.release();
            wake.acquire(lease);
        }
        if (wifi == null) {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifi = wm.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "DOOH:TanixWifi");
                wifi.setReferenceCounted(false);
            }
        }
        if (wifi != null) {
            if (wifi.isHeld()) wifi.release();
            // The Wi-Fi lock is taken without a timeout and stays held until release().
            wifi.acquire();
        }
    }

    private void stopNow() {
        // The stopping flag makes repeated calls do nothing, and onDestroy later finds the locks
        // already released.
        if (stopping) return;
        stopping = true;
        handler.removeCallbacks(renewLocks);
        release();
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (wifi != null && wifi.isHeld()) wifi.release();
        // Fields are nulled so that a later start creates fresh locks.
        wifi = null;
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
    }

    private static long safeAdd(long base, long addition) {
        // Saturates at Long.MAX_VALUE instead of wrapping; every caller here passes a non-negative
        // addition.
        return base <= Long.MAX_VALUE - addition ? base + addition : Long.MAX_VALUE;
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // A channel is needed on Android 8 and later before the foreground notification can
            // use it.
            NotificationChannel channel = new NotificationChannel(
                    "tanix_keepalive", "LCD", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "tanix_keepalive")
                : new Notification.Builder(this);
        return builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("DOOH")
                .setContentText("Đang giữ lịch LCD")
                .setOngoing(true)
                .build();
    }
}
