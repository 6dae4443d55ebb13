/*
 * Runs a foreground service that watches the expected OFF/ON times stored in WatchdogStore,
 * holding a partial wake lock and polling every ten seconds on a main-looper handler.
 * onStartCommand sets a guard deadline, takes the wake lock and posts the tick once. Each tick
 * recomputes the deadline, renews the lease when it is due and calls checkSchedule, which fires
 * the TanixPowerBridge OFF or ON command once a stored time has passed. All fields are touched on
 * the main thread. stopScheduler tears everything down once, whether it is reached from a tick, a
 * STOP intent, a disabled watchdog or onDestroy.
 */
package com.example.yfclockwatchdog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public class TanixSchedulerService extends Service {
  private static final String START = "com.dooh.tanixw2powerscheduler.SCHEDULER_START";
  private static final String STOP = "com.dooh.tanixw2powerscheduler.SCHEDULER_STOP";
  /**
   * The guard stays alive 15 minutes past the expected ON time, so the ON command and the schedule
   * re-apply get a chance to run.
   */
  private static final long SAFETY_AFTER_ON_MS = 15 * 60 * 1000L;
  private static final long WAKE_LEASE_MS = 15 * 60 * 1000L;
  private static final long WAKE_RENEW_MS = 10 * 60 * 1000L;
  private static final long DEADLINE_SLACK_MS = 5000L;
  /**
   * Caps the guard deadline at eight days from now, however far away the expected ON time is.
   */
  private static final long MAX_GUARD_WINDOW_MS = 8 * 24 * 60L * 60L * 1000L;
  /**
   * Used when no expected ON time lies in the future: the service stays awake for 20 minutes from
   * now.
   */
  private static final long FALLBACK_HOLD_MS = 20 * 60 * 1000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock wake;
  private long lastOff;
  private long lastOn;
  private long guardDeadlineMs;
  private long nextWakeRenewMs;
  private boolean running;
  private boolean stopping;

  static void start(Context context) {
    // Does nothing while the watchdog is disabled, so the service is never started in that state.
    if (!WatchdogStore.isWatchdogEnabled(context)) return;
    Intent intent = new Intent(context, TanixSchedulerService.class).setAction(START);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, TanixSchedulerService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as delivered on a sticky restart, counts as a start; only the STOP action or
    // a disabled watchdog leads to a stop.
    if ((intent != null && STOP.equals(intent.getAction())) || !WatchdogStore.isWatchdogEnabled(this)) {
      stopScheduler();
      return START_NOT_STICKY;
    }
    startForeground(1203, notification());
    // Clears the flag set by an earlier stopScheduler so that a later stop can run again.
    stopping = false;
    refreshDeadline(true);
    // Leases at least one second even when the deadline has already passed; the first tick then
    // ends the service.
    acquireWake(Math.max(1000, guardDeadlineMs - System.currentTimeMillis()));
    // Repeated start commands refresh the deadline and the lease but never post a second tick
    // chain.
    if (!running) {
      running = true;
      handler.post(tick);
    }
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    stopScheduler();
    super.onDestroy();
  }

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!running) return;
      // Passes false, so a tick never extends the fallback window; once it runs out without a
      // future ON time, the service stops.
      refreshDeadline(false);
      long now = System.currentTimeMillis();
      long remaining = guardDeadlineMs - now;
      if (remaining <= 0) {
        LogStore.add(TanixSchedulerService.this, "Tanix scheduler safety window finished");
        stopScheduler();
        return;
      }
      // Renews when the renewal time is reached, or when the lease has expired or the lock is
      // missing.
      if (now >= nextWakeRenewMs || wake == null || !wake.isHeld()) {
        acquireWake(remaining);
      }
      checkSchedule();
      // The chain ends only through stopScheduler, which removes the pending callback and clears
      // running.
      handler.postDelayed(this, 10000L);
    }
  };

  private void checkSchedule() {
    if (!WatchdogStore.isWatchdogEnabled(this)) {
      stopScheduler();
      return;
    }
    long now = System.currentTimeMillis();
    long off = WatchdogStore.getExpectedOffMs(this);
    long on = WatchdogStore.getExpectedOnMs(this);
    // OFF is due only between the OFF and ON times. For example, with OFF at 22:00 and ON at 06:00
    // the next day, 23:00 is off-due, while 06:05 falls through to the ON branch.
    boolean offDue = off > 0 && now >= off && (on <= 0 || now < on);
    // lastOff starts at 0, so the first due tick fires at once. After that the command repeats at
    // most every 90 s, about every ten seconds' tick past that, for as long as the condition
    // holds.
    if (offDue && now - lastOff > 90000) {
      lastOff = now;
      TanixPowerBridge.runOffNow(this, "Tanix scheduler OFF");
    } else if (on > 0 && now >= on && now - lastOn > 90000) {
      lastOn = now;
      TanixPowerBridge.runOnNow(this, "Tanix scheduler ON");
      // Once its backend call succeeds, the re-apply stores a new OFF/ON pair, and this moves the
      // ON time forward and ends the repeats.
      WatchdogEngine.applyFirmwareSchedule(this, "Tanix scheduler apply");
    }
  }

  private void refreshDeadline(boolean includeFallbackWindow) {
    long now = System.currentTimeMillis();
    long on = WatchdogStore.getExpectedOnMs(this);
    long normalDeadline = on > 0 ? safeAdd(on, SAFETY_AFTER_ON_MS) : 0L;
    // For example, with ON at 08:00 and now 07:00, the deadline becomes 08:15. With no stored ON
    // (0), normalDeadline is 0 and the fallback branch is considered.
    if (normalDeadline > now) {
      guardDeadlineMs = Math.min(normalDeadline, safeAdd(now, MAX_GUARD_WINDOW_MS));
    } else if (includeFallbackWindow || guardDeadlineMs == 0L) {
      // Chưa có expected ON ở tương lai: giữ thức trong cửa sổ dự phòng.
      // Khi đã có expected ON, cửa sổ này tự mở rộng theo giờ bật thật.
      guardDeadlineMs = safeAdd(now, FALLBACK_HOLD_MS);
    }
  }

  private void acquireWake(long remainingMs) {
    if (wake == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) {
        wake = pm.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "DOOH:TanixScheduler"
        );
        // Without reference counting, a single release frees the lock however many times it was
        // acquired.
        wake.setReferenceCounted(false);
      }
    }
    if (wake == null) return;
    // Releases first, so the new timeout replaces the old one instead of stacking with it.
    if (wake.isHeld()) wake.release();
    // Lease equals remaining plus 5 s, clamped to between 1 s and 15 min. For example, 3 min
    // remaining gives a lease of 3 min 5 s, and 2 h remaining gives 15 min.
    long remainingLease = Math.max(1000, Math.min(WAKE_LEASE_MS, safeAdd(remainingMs, DEADLINE_SLACK_MS)));
    wake.acquire(remainingLease);
    // Renewal comes no later than 10 minutes from now, before a 15-minute lease can lapse. With 3
    // min remaining, it falls 3 min ahead.
    nextWakeRenewMs = safeAdd(System.currentTimeMillis(),
      Math.min(WAKE_RENEW_MS, Math.max(1000, remainingMs)));
  }

  private void stopScheduler() {
    // Makes teardown idempotent, since stopSelf leads to onDestroy, which calls this method again.
    if (stopping) return;
    stopping = true;
    running = false;
    handler.removeCallbacks(tick);
    if (wake != null && wake.isHeld()) wake.release();
    // Dropping the reference makes the next acquireWake build a fresh lock.
    wake = null;
    stopForeground(true);
    stopSelf();
  }

  private static long safeAdd(long value, long delta) {
    // Saturates instead of wrapping: Long.MAX_VALUE - 10 plus 100 yields Long.MAX_VALUE. The check
    // assumes delta is not negative, which holds for every caller here.
    return value > Long.MAX_VALUE - delta ? Long.MAX_VALUE : value + delta;
  }

  private Notification notification() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; earlier versions use the channel-less
    // builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
      manager.createNotificationChannel(new NotificationChannel(
        "tanix_scheduler", "LCD", NotificationManager.IMPORTANCE_LOW
      ));
    }
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, "tanix_scheduler")
      : new Notification.Builder(this);
    return builder.setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("DOOH")
      .setContentText("Đang canh lịch LCD")
      .setOngoing(true)
      .build();
  }
}
