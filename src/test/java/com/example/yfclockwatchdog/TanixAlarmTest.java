/*
 * Sends TanixPowerBridge's OFF and ON actions straight to AlarmReceiver, on a Tanix board with the
 * watchdog enabled and exact alarms allowed. It then checks what follows: the started activity and
 * service, the commands recorded in the su log, the alarms set, and the expected times in
 * WatchdogStore. Root commands are logged off the main thread, so tests poll the su log. The last
 * test turns the schedule off and shows that neither action then does anything.
 */
package com.example.yfclockwatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** The Tanix OFF and ON alarms as AlarmReceiver gets them. */
@RunWith(RobolectricTestRunner.class)
public class TanixAlarmTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.tanixBoard();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every test starts with the schedule on; only the last one turns it off.
        WatchdogStore.setWatchdogEnabled(app, true);
    }

    private void alarm(String action) {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(action));
        // Idling runs the receiver on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offAlarmShowsTheBlackoutScreenKeepsAliveAndTurnsTheOutputOff() throws Exception {
        alarm(TanixPowerBridge.ACTION_ALARM_OFF);
        ShadowApplication shadow = shadowOf(app);
        assertEquals(BlackoutActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(KeepAliveService.class.getName(),
                shadow.getNextStartedService().getComponent().getClassName());
        // The su log is written off the main thread, so it is polled rather than read once.
        TestSupport.waitUntil(() -> TestSupport.suLog().contains("screen_brightness 0"));
        assertTrue(TestSupport.suLog().contains("/sys/class/graphics/fb0/blank"));
    }

    @Test
    public void onAlarmClosesTheBlackoutScreenRebootsAndReappliesTheSchedule() throws Exception {
        // Built before the alarm so that there is a live blackout screen for the ON alarm to
        // finish.
        Activity blackout = Robolectric.buildActivity(BlackoutActivity.class).setup().get();
        alarm(TanixPowerBridge.ACTION_ALARM_ON);
        assertTrue(blackout.isFinishing());
        // Waits for both the reboot command and a nonzero expected ON time, which shows the
        // schedule was applied again.
        TestSupport.waitUntil(() -> TestSupport.suLog().contains("; reboot")
                && WatchdogStore.getExpectedOnMs(app) > 0);
        assertTrue(TestSupport.suLog().contains("input keyevent KEYCODE_WAKEUP; reboot"));

        Set<String> actions = new HashSet<>();
        for (Intent alarm : TestSupport.alarmIntents(app)) actions.add(alarm.getAction());
        assertTrue(actions.contains(TanixPowerBridge.ACTION_ALARM_OFF));
        assertTrue(actions.contains(TanixPowerBridge.ACTION_ALARM_ON));
        // The newly stored expected ON time comes after the newly stored expected OFF time.
        assertTrue(WatchdogStore.getExpectedOnMs(app) > WatchdogStore.getExpectedOffMs(app));
    }

    @Test
    public void neitherAlarmActsWhileTheScheduleIsOff() throws Exception {
        WatchdogStore.setWatchdogEnabled(app, false);
        alarm(TanixPowerBridge.ACTION_ALARM_OFF);
        alarm(TanixPowerBridge.ACTION_ALARM_ON);
        // A fixed sleep gives any background work time to show up before the test checks that
        // nothing happened.
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        // The log still holds the empty-log text, so neither alarm logged anything.
        assertEquals("Chua co log", LogStore.get(app));
        assertEquals(0L, WatchdogStore.getExpectedOnMs(app));
    }
}
