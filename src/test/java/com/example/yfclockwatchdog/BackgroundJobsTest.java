/*
 * Drives boot, the scheduler and keep-alive services, and the player-launch receiver through real
 * broadcasts and service starts under Robolectric. Setup resets state, makes the board a known one
 * through TestSupport, allows exact alarms and turns the schedule on. Work finishes on other
 * threads, so tests poll with TestSupport.waitUntil for a log line, a stored value or text in
 * TestSupport.suLog. Guard-window tests set an expected on just under 15 minutes ago on the real
 * clock, then sleep past it and advance the main looper.
 */
package com.example.yfclockwatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Boot, the Tanix scheduler and keep-alive services, and the player launch, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.tanixBoard();
        // The apply path schedules alarms, which the boot test counts afterwards.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        WatchdogStore.setWatchdogEnabled(app, true);
    }

    /** Slot 1 runs every day from an hour ago to two hours on; the other slots are off. */
    private void insideAWindow() {
        Calendar now = Calendar.getInstance();
        // (hour + 23) % 24 is the previous hour and wraps 0 to 23. At 14:35 the window is 13:00 to
        // 16:00; at 22:10 it is 21:00 to 00:00, crossing midnight.
        String on = String.format(Locale.US, "%02d:00", (now.get(Calendar.HOUR_OF_DAY) + 23) % 24);
        String off = String.format(Locale.US, "%02d:00", (now.get(Calendar.HOUR_OF_DAY) + 2) % 24);
        WatchdogStore.save(app, new WatchdogStore.Slot[] {
                new WatchdogStore.Slot(1, true, WatchdogStore.DAY_ALL, on, off),
                new WatchdogStore.Slot(2, false, WatchdogStore.DAY_ALL, "16:30", "20:30")}, 3, 5, 3);
    }

    /**
     * Counts scheduled alarms whose target component is the given receiver class.
     */
    private int alarmsFor(Class<?> receiver) {
        int count = 0;
        for (Intent alarm : TestSupport.alarmIntents(app)) {
            if (alarm.getComponent().getClassName().equals(receiver.getName())) count++;
        }
        return count;
    }

    @Test
    public void bootAppliesTheScheduleToastsLaunchesThePlayerAndThrottlesQuickboot() throws Exception {
        insideAWindow();
        // The broadcast names BootReceiver explicitly, so it is delivered without a manifest
        // filter match.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        // Waits for both the retry-alarm log and the stored off slot, since either can be the last
        // step to finish.
        TestSupport.waitUntil(() -> LogStore.get(app).contains("player retry alarms scheduled")
                && WatchdogStore.getExpectedOffSlot(app) == 1);
        assertEquals(2, alarmsFor(AlarmReceiver.class));
        assertEquals(4, alarmsFor(PlayerLaunchReceiver.class));
        // Inside the window the off comes first, so the expected on is later.
        assertTrue(WatchdogStore.getExpectedOnMs(app) > WatchdogStore.getExpectedOffMs(app));
        assertEquals("Lịch ON/OFF đã được áp dụng.", ShadowToast.getTextOfLatestToast());

        // A second boot-type broadcast soon after the first is logged as skipped rather than
        // applied again.
        Thread.sleep(200);
        app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON").setClass(app, BootReceiver.class));
        TestSupport.waitUntil(() -> LogStore.get(app).contains("skipped android.intent.action.QUICKBOOT_POWERON"));
        assertTrue(LogStore.get(app).contains("RealTop event skipped android.intent.action.QUICKBOOT_POWERON"));
    }

    private Service startScheduler() {
        TanixSchedulerService.start(app);
        // Uses the intent that start actually sent, so any extras it adds reach onStartCommand.
        Intent started = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(TanixSchedulerService.class, started)
                .create().startCommand(0, 1).get();
        // Runs work the service posted to the main looper during startup.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void schedulerRunsTheOffWhenItIsDue() throws Exception {
        long now = System.currentTimeMillis();
        // An off due a second ago, with the on ten minutes away, yields the brightness command and
        // no reboot.
        WatchdogStore.setExpectedOff(app, now - 1000L, 1);
        WatchdogStore.setExpectedOn(app, now + 600_000L);
        startScheduler();
        TestSupport.waitUntil(() -> TestSupport.suLog().contains("screen_brightness 0"));
        assertTrue(TestSupport.suLog().contains("screen_brightness 0"));
        assertFalse(TestSupport.suLog().contains("reboot"));
    }

    @Test
    public void schedulerRunsTheOnWhenItIsDueAndReapplies() throws Exception {
        insideAWindow();
        long now = System.currentTimeMillis();
        // With the on now due, the reboot is sent and the schedule is re-applied, moving both
        // expected times past now.
        WatchdogStore.setExpectedOff(app, now - 600_000L, 1);
        WatchdogStore.setExpectedOn(app, now - 1000L);
        startScheduler();
        TestSupport.waitUntil(() -> TestSupport.suLog().contains("; reboot")
                && WatchdogStore.getExpectedOnMs(app) > now);
        assertTrue(TestSupport.suLog().contains("; reboot"));
        assertTrue(WatchdogStore.getExpectedOffMs(app) > now);
    }

    /** The wall clock is real here: a guard window that ends three seconds from now is let run out. */
    private static void expectedOnEndingItsGuardWindowSoon(Application app) {
        // expectedOn = now - 900000 + 3000 = now - 897000, so a 15-minute window from it closes 3
        // seconds from now.
        WatchdogStore.setExpectedOn(app, System.currentTimeMillis() - 15 * 60_000L + 3000L);
    }

    private static void letTheGuardWindowEnd() throws InterruptedException {
        // The real sleep passes the window's end; idling 11 seconds of looper time lets posted
        // checks run.
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void schedulerStopsPastItsGuardWindowAndAtOnceWhenTheScheduleIsOff() throws Exception {
        ShadowBuild.setModel("robolectric");
        expectedOnEndingItsGuardWindowSoon(app);
        Service service = startScheduler();
        assertFalse(shadowOf(service).isStoppedBySelf());
        letTheGuardWindowEnd();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(LogStore.get(app).contains("Tanix scheduler safety window finished"));

        WatchdogStore.setWatchdogEnabled(app, false);
        // With the schedule off, a freshly started service stops itself during startCommand.
        Service off = Robolectric.buildService(TanixSchedulerService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(off).isStoppedBySelf());
    }

    @Test
    public void keepAliveHoldsItsLocksUntilItsDeadline() throws Exception {
        expectedOnEndingItsGuardWindowSoon(app);
        KeepAliveService.start(app);
        Service service = Robolectric.buildService(KeepAliveService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // While running, the service holds one wake lock and one Wi-Fi lock; both are released
        // once it stops itself.
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wake.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        letTheGuardWindowEnd();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(wake.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    /**
     * Registers a launcher activity with the given package and label for the launcher query.
     */
    private void launcherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query, info);
    }

    private String retryLaunch() throws InterruptedException {
        app.sendBroadcast(new Intent(PlayerLaunchReceiver.ACTION_RETRY).setClass(app, PlayerLaunchReceiver.class)
                .putExtra(PlayerLaunchReceiver.EXTRA_SOURCE, "retry test"));
        // Waits for either outcome, since the test checks which one was logged.
        TestSupport.waitUntil(() -> LogStore.get(app).contains("retry test - player launched")
                || LogStore.get(app).contains("retry test - Moving Audiences app not found"));
        return LogStore.get(app);
    }

    @Test
    public void playerRetryLaunchesAKnownPlayerPackage() throws Exception {
        // A package the receiver knows by name is launched even when another app has a matching
        // label.
        ComponentName player = new ComponentName("com.lmx.player", "com.lmx.player.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
        launcherApp("vn.signage.moving", "Moving Audiences");

        assertTrue(retryLaunch().contains("player launched com.lmx.player"));
        assertEquals(player, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void playerRetryPicksTheBestScoringLauncherLabelElseLogsNotFound() throws Exception {
        // A launcher app with an unrelated label is not picked, so "not found" is logged.
        launcherApp("com.example.clock", "Clock");
        assertTrue(retryLaunch().contains("Moving Audiences app not found"));

        // Clears the log so retryLaunch cannot match the earlier "not found" line.
        LogStore.clear(app);
        launcherApp("vn.tools.lmx", "LMX Tools");
        launcherApp("vn.signage.moving", "Moving Audiences");
        // Of two candidate labels, the app whose label matches the player name is launched.
        assertTrue(retryLaunch().contains("player launched vn.signage.moving/vn.signage.moving.Main"));
        assertEquals("vn.signage.moving", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
