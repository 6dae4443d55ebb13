/*
 * Each test starts from TestSupport.reset and the Robolectric application, then writes config,
 * slots or queued commands and checks the outcome. The backend tests flip the board seen through
 * Build and the verified flag to show when detect trusts a config. The queue test holds the
 * executor with a latch so a command is still pending when invalidatePending runs. The engine
 * tests save a one-slot schedule relative to the real clock and check the off and on times that
 * applyFirmwareSchedule returns.
 */
package com.example.yfclockwatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Backend choice, the command queue's rescan rule, and the OFF/ON pair the engine picks. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a version-4 config that names a backend, with the verified flag as given.
     */
    private void config(boolean verified) throws Exception {
        ConfigStore.write(app, new JSONObject().put("configVersion", 4)
                .put("configSchema", ConfigContract.SCHEMA).put("selectedBackend", "TANIX_W2")
                .put("backendVerified", verified));
    }

    @Test
    public void verifiedBackendHoldsOnlyWhileTheBoardMatches() throws Exception {
        TestSupport.tanixBoard();
        config(true);
        assertEquals(BackendRegistry.Kind.TANIX_W2, BackendRegistry.detect(app));
        // With the board changed, the verified config no longer counts and detect gives UNKNOWN.
        ShadowBuild.setBoard("other");
        assertEquals(BackendRegistry.Kind.UNKNOWN, BackendRegistry.detect(app));
    }

    @Test
    public void configWithoutAVerifiedBackendIsUnknownEvenOnAKnownBoard() throws Exception {
        TestSupport.tanixBoard();
        // With no config, detect recognises the board; an unverified config then overrides that to
        // UNKNOWN.
        assertEquals(BackendRegistry.Kind.TANIX_W2, BackendRegistry.detect(app));
        config(false);
        assertEquals(BackendRegistry.Kind.UNKNOWN, BackendRegistry.detect(app));
    }

    @Test
    public void commandQueuedBeforeARescanIsNeitherSentNorRecorded() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch drained = new CountDownLatch(1);
        AtomicBoolean sent = new AtomicBoolean();
        // The gate task blocks until countDown, so "old" is still waiting in the queue when
        // invalidatePending runs.
        BackendExecutor.submit(app, "gate", () -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });
        // Tagged with the current generation, which invalidatePending then makes stale.
        BackendExecutor.submit(app, "old", "TANIX_W2", BackendExecutor.generation(), () -> {
            sent.set(true);
            return CommandResult.confirmed("sent", "");
        }, null);
        BackendExecutor.invalidatePending();
        gate.countDown();
        // Tasks run in order, so when drain counts down, "old" has already been dropped or run.
        BackendExecutor.submit(app, "drain", drained::countDown);
        drained.await();
        assertFalse(sent.get());
        assertFalse(CommandStatusStore.read(app).exists());
        assertTrue(LogStore.get(app).contains("old - bo qua lenh cu sau khi quet lai"));
    }

    /** Slot 1 every day from start to end minutes after now (whole minutes); the others off. */
    private Calendar slot(int startMinutes, int endMinutes) {
        Calendar on = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the returned start matches the whole-minute HH:mm
        // string saved for it.
        on.set(Calendar.SECOND, 0);
        on.set(Calendar.MILLISECOND, 0);
        on.add(Calendar.MINUTE, startMinutes);
        Calendar off = (Calendar) on.clone();
        off.add(Calendar.MINUTE, endMinutes - startMinutes);
        WatchdogStore.save(app, new WatchdogStore.Slot[] {
                new WatchdogStore.Slot(1, true, WatchdogStore.DAY_ALL, hhmm(on), hhmm(off)),
                new WatchdogStore.Slot(2, false, WatchdogStore.DAY_ALL, "16:30", "20:30")}, 3, 5, 3);
        return on;
    }

    private static String hhmm(Calendar at) {
        return String.format(Locale.US, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    @Test
    public void engineChoosesTheOffOnPairInsideOutsideAndJustBeforeAWindow() {
        WatchdogStore.setWatchdogEnabled(app, true);
        // Window from 60 minutes ago to 120 minutes ahead. Off is at its end, start + 180 minutes,
        // and on is the same start 24 hours later.
        Calendar on = slot(-60, 120);
        WatchdogEngine.SchedulePreview inside = WatchdogEngine.applyFirmwareSchedule(app, "inside");
        assertEquals(WatchdogEngine.STATE_INSIDE, inside.state);
        assertEquals(on.getTimeInMillis() + 180 * 60_000L, inside.offTime.getTimeInMillis());
        assertEquals(on.getTimeInMillis() + 24 * 3_600_000L, inside.onTime.getTimeInMillis());

        // Window starting in 3 hours: off comes one to about two minutes from now, and on at the
        // window's start.
        on = slot(180, 240);
        long now = System.currentTimeMillis();
        WatchdogEngine.SchedulePreview outside = WatchdogEngine.applyFirmwareSchedule(app, "outside");
        assertEquals(WatchdogEngine.STATE_OUTSIDE, outside.state);
        long offIn = outside.offTime.getTimeInMillis() - now;
        assertTrue(offIn > 60_000L && offIn <= 121_000L);
        assertEquals(on.getTimeInMillis(), outside.onTime.getTimeInMillis());

        // Window starting in 1 minute: the state is still outside, yet off is at the window's end,
        // start + 29 minutes, and on is the next day's start.
        on = slot(1, 30);
        WatchdogEngine.SchedulePreview soon = WatchdogEngine.applyFirmwareSchedule(app, "soon");
        assertEquals(WatchdogEngine.STATE_OUTSIDE, soon.state);
        assertEquals(on.getTimeInMillis() + 29 * 60_000L, soon.offTime.getTimeInMillis());
        assertEquals(on.getTimeInMillis() + 24 * 3_600_000L, soon.onTime.getTimeInMillis());
    }

    @Test
    public void testModeReusesAPendingCycleElseStartsOneFiveMinutesOut() {
        WatchdogStore.setWatchdogEnabled(app, true);
        // Only the test slot is saved, and its times lie in the past. The fresh off therefore
        // lands about five minutes from now, within the 5-second slack.
        WatchdogStore.save(app, new WatchdogStore.Slot[] {new WatchdogStore.Slot(
                WatchdogStore.TEST_SLOT, true, WatchdogStore.DAY_ALL, "00:10", "00:05")}, 3, 5, 3);
        long now = System.currentTimeMillis();
        WatchdogEngine.SchedulePreview fresh = WatchdogEngine.applyFirmwareSchedule(app, "test");
        assertEquals(WatchdogEngine.STATE_TEST, fresh.state);
        long offIn = fresh.offTime.getTimeInMillis() - now;
        assertTrue(offIn >= 5 * 60_000L && offIn < 5 * 60_000L + 5_000L);

        // Once an off and on are already stored for the test slot, the engine returns them
        // unchanged.
        WatchdogStore.setExpectedOff(app, now + 60_000L, WatchdogStore.TEST_SLOT);
        WatchdogStore.setExpectedOn(app, now + 360_000L);
        WatchdogEngine.SchedulePreview pending = WatchdogEngine.applyFirmwareSchedule(app, "test");
        assertEquals(now + 60_000L, pending.offTime.getTimeInMillis());
        assertEquals(now + 360_000L, pending.onTime.getTimeInMillis());
    }
}
