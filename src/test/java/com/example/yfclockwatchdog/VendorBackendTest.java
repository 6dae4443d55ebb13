/*
 * Runs WatchdogEngine.applyFirmwareSchedule on several board identities and checks what reached
 * each vendor backend. Build fields pick the board: marconi for the Huidu backends and the
 * rt352f_jl set for RealTop. The XBH backend is chosen when the shadowed ServiceManager returns an
 * XbhMiddleware binder. VendorServices registers the toolbox and boardcard binders as installed,
 * bindable packages. apply() turns the engine's callback into a return value by polling. Each test
 * starts from cleaned files, no XBH binder and the watchdog enabled.
 */
package com.example.yfclockwatchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

/** The RealTop backend, and the Huidu75 and XBH backends on the stand-ins for their vendor services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VendorServices.XbhServiceManager.class)
public class VendorBackendTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The static binder field outlives a test, so it is cleared; otherwise every later test
        // would see the XBH backend.
        VendorServices.XbhServiceManager.xbh = null;
        WatchdogStore.setWatchdogEnabled(app, true);
    }

    private void marconi() {
        ShadowBuild.setModel("marconi");
        ShadowBuild.setBoard("marconi");
    }

    private CommandResult apply() throws InterruptedException {
        CommandResult[] result = {null};
        // The callback may arrive on another thread; the one-element array lets the lambda hand
        // its result back.
        WatchdogEngine.applyFirmwareSchedule(app, "test apply", done -> result[0] = done);
        // Returns null if no result arrives within waitUntil's bound.
        TestSupport.waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void huiduToolboxKeepsTheDailyPayloadElseTheWeeklyOne() throws Exception {
        marconi();
        HuiduToolboxStandIn toolbox = new HuiduToolboxStandIn();
        VendorServices.installBound(app, HuiduToolboxStandIn.PACKAGE, HuiduToolboxStandIn.SERVICE, toolbox);

        // The default slots run every day, so the toolbox receives the daily payload: mode 1 with
        // two pairs.
        assertEquals(CommandResult.State.CONFIRMED, apply().state);
        JSONObject daily = new JSONObject(toolbox.config("PowerOnOff"));
        assertEquals(1, daily.getInt("mode"));
        assertEquals(2, daily.getJSONArray("dailySchedule").length());

        // Bits 2 to 6 are Calendar.MONDAY through FRIDAY, so this slot runs on weekdays only.
        int weekdays = 0b01111100;
        WatchdogStore.save(app, new WatchdogStore.Slot[] {
                new WatchdogStore.Slot(1, true, weekdays, "07:00", "14:00")}, 3, 5, 3);
        // Slot 1 no longer runs every day, so the same apply now stores a weeklySchedule under the
        // same key.
        assertEquals(CommandResult.State.CONFIRMED, apply().state);
        JSONObject weekly = new JSONObject(toolbox.config("PowerOnOff")).getJSONObject("weeklySchedule");
        assertEquals(2, weekly.getJSONObject("monday").getJSONArray("onOffTimes").length());
        assertEquals(1, weekly.getJSONObject("sunday").getJSONArray("onOffTimes").length());
    }

    @Test
    public void huiduBoardcardTakesTheDailyPairWithoutToolbox() throws Exception {
        marconi();
        EsellBoardcardStandIn boardcard = new EsellBoardcardStandIn();
        VendorServices.installBound(app, EsellBoardcardStandIn.PACKAGE, EsellBoardcardStandIn.SERVICE, boardcard);

        assertEquals(CommandResult.State.CONFIRMED, apply().state);
        // The boardcard receives the same OFF and ON times the engine stored as expected, with ON
        // after OFF.
        assertEquals(WatchdogStore.getExpectedOffMs(app), boardcard.offMs);
        assertEquals(WatchdogStore.getExpectedOnMs(app), boardcard.onMs);
        assertTrue(boardcard.onMs > boardcard.offMs);
    }

    @Test
    public void huiduWithoutVendorServicesArmsTheRtcByRootAndAlarmsTheOff() throws Exception {
        marconi();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With neither vendor package installed, the RTC wake is set through su and an exact alarm
        // carries the OFF.
        assertEquals(CommandResult.State.CONFIRMED, apply().state);
        assertTrue(TestSupport.suLog().contains("setalarm_pwron"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent off = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Huidu75LocalScheduler.ACTION_ALARM_OFF, off.getAction());

        // Once exact alarms are refused the apply reports FAILED. The su log is appended to, not
        // cleared, so both applies' commands are in it.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        CommandResult refused = apply();
        assertEquals(CommandResult.State.FAILED, refused.state);
        assertTrue(TestSupport.suLog().contains("0:0:0:0:0:0:0"));
    }

    @Test
    public void huiduOffAlarmShutsDownByBoardcardElseByRoot() throws Exception {
        // No marconi() call: the broadcast goes straight to AlarmReceiver without a board identity
        // being set.
        EsellBoardcardStandIn boardcard = new EsellBoardcardStandIn();
        VendorServices.installBound(app, EsellBoardcardStandIn.PACKAGE, EsellBoardcardStandIn.SERVICE, boardcard);
        Intent alarm = new Intent(app, AlarmReceiver.class).setAction(Huidu75LocalScheduler.ACTION_ALARM_OFF);
        app.sendBroadcast(alarm);
        // The boardcard's shutdown count rises, and the su log must then show no power-off
        // command.
        TestSupport.waitUntil(() -> boardcard.shutdowns == 1);
        assertEquals(1, boardcard.shutdowns);
        assertTrue(!TestSupport.suLog().contains("reboot -p"));

        // With the package removed, the next OFF alarm has to use reboot -p through su instead.
        shadowOf(app.getPackageManager()).removePackage(EsellBoardcardStandIn.PACKAGE);
        app.sendBroadcast(alarm);
        TestSupport.waitUntil(() -> TestSupport.suLog().contains("reboot -p"));
        assertTrue(TestSupport.suLog().contains("reboot -p"));
    }

    @Test
    public void xbhSetIsConfirmedByReadbackAndDisableClearsIt() throws Exception {
        XbhMiddlewareStandIn xbh = new XbhMiddlewareStandIn();
        VendorServices.XbhServiceManager.xbh = xbh;
        // The installed XBH binder alone selects SIGNAGE_XBH; no Build fields are set.
        assertEquals("SIGNAGE_XBH", BackendRegistry.name(app));

        CommandResult set = apply();
        assertEquals(CommandResult.State.CONFIRMED, set.state);
        assertNotNull(xbh.off);
        // The result detail includes the ON time that the middleware recorded.
        assertTrue(set.detail.contains(xbh.on));

        BackendRegistry.disable(app, "test disable");
        // The disable finishes in the background; its status row is recognized by its source
        // string.
        TestSupport.waitUntil(() -> "test disable".equals(CommandStatusStore.read(app).source));
        assertEquals(CommandResult.State.CONFIRMED, CommandStatusStore.read(app).state);
        // Disabling clears the ON time held by the middleware.
        assertNull(xbh.on);
    }

    @Test
    public void realTopBroadcastsTheOffOnPairAndReportsItSent() throws Exception {
        ShadowBuild.setModel("rt352f_jl");
        ShadowBuild.setManufacturer("HiSilicon");
        ShadowBuild.setBoard("bigfish");
        CommandResult result = apply();
        // SENT rather than CONFIRMED, since a broadcast returns nothing that can be read back.
        assertEquals(CommandResult.State.SENT, result.state);
        Calendar off = Calendar.getInstance();
        off.setTimeInMillis(WatchdogStore.getExpectedOffMs(app));
        int[] sentOff = null;
        // Keeps the timeoff of the last matching broadcast; every matching broadcast must carry
        // enable set to true.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (RealTopPowerBridge.ACTION_SET_POWER_ON_OFF.equals(sent.getAction())) {
                sentOff = sent.getIntArrayExtra("timeoff");
                assertTrue(sent.getBooleanExtra("enable", false));
            }
        }
        // timeoff is year, month, day, hour and minute of the expected OFF time. Calendar months
        // start at 0, hence the +1.
        assertArrayEquals(new int[] {off.get(Calendar.YEAR), off.get(Calendar.MONTH) + 1,
                off.get(Calendar.DAY_OF_MONTH), off.get(Calendar.HOUR_OF_DAY), off.get(Calendar.MINUTE)}, sentOff);
    }
}
