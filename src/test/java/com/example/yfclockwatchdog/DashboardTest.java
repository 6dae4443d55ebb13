/*
 * Drives MainActivity under Robolectric the way a user would. Each test builds the activity, types
 * into its EditText fields, ticks CheckBoxes and clicks Buttons found by their label, then reads
 * back the text of every TextView as one string. TestSupport.reset runs before each test, so the
 * config mirror and the su log left by an earlier test cannot leak in. Where a test needs the
 * Tanix backend, tanixBoard sets the Build fields before open(). Background work is awaited with
 * TestSupport.waitUntil, which polls a screen or store condition while idling the main looper.
 */
package com.example.yfclockwatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** The dashboard, driven as a person does: fill the fields, click, read the screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Application app;
    private View root;

    @Before
    public void setUp() {
        // ConfigStore's mirror folder and the su log outlive a test, so they are deleted before
        // any activity reads them.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out. The decor view is kept as the root that every helper searches.
        root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    private void click(String label) {
        // Throws AssertionError when no Button carries exactly this label, so a changed label
        // fails the test at once.
        TestSupport.withText(root, Button.class, label).performClick();
    }

    private String screen() {
        // Each TextView's text is followed by a newline, so a contains check can span two adjacent
        // views, as the unknown-board test does with its embedded newline.
        return TestSupport.allText(root);
    }

    /** Slot 1..3: its on and off fields. */
    private void times(int slot, String on, String off) {
        // Relies on the layout order of the EditTexts: two per slot, on then off. Slot 2 therefore
        // maps to indices 2 and 3.
        List<EditText> inputs = TestSupport.views(root, EditText.class);
        inputs.get((slot - 1) * 2).setText(on);
        inputs.get((slot - 1) * 2 + 1).setText(off);
    }

    /** Slot 1..3: its enabled box (day 0) or a day box (1 = CN .. 7 = T7). */
    private CheckBox box(int slot, int day) {
        // Eight CheckBoxes per slot in layout order, the enabled box first and then seven day
        // boxes. For example, slot 2, day 3 gives index (2-1)*8+3 = 11.
        return TestSupport.views(root, CheckBox.class).get((slot - 1) * 8 + day);
    }

    @Test
    public void scanSavesTheConfigAndShowsTheBackend() throws Exception {
        // The Build fields must be set before open() so that the dashboard sees a Tanix board from
        // its first draw.
        TestSupport.tanixBoard();
        open();
        click("Quét thiết bị");
        // The scan finishes asynchronously. Waiting for its result text ensures the store checks
        // below read what it saved.
        TestSupport.waitUntil(() -> screen().contains("Đã quét xong thiết bị"));
        assertTrue(ConfigStore.exists(app));
        assertEquals("TANIX_W2", ConfigStore.verifiedBackend(app));
        assertTrue(screen().contains("Backend: TANIX_W2"));
    }

    @Test
    public void resetDeletesTheConfig() throws Exception {
        open();
        click("Quét thiết bị");
        TestSupport.waitUntil(() -> ConfigStore.exists(app));
        click("Xóa config");
        assertFalse(ConfigStore.exists(app));
        assertFalse(ConfigStore.mirrorFile().exists());
        assertTrue(screen().contains("Config không hợp lệ"));
    }

    @Test
    public void invalidDraftsShowTheSlotErrorsAndSaveNothing() {
        open();
        // Slot 1 is left with no day ticked and slot 2 gets equal on and off times, so one click
        // must show both errors together.
        for (int day = 1; day <= 7; day++) box(1, day).setChecked(false);
        times(2, "08:00", "08:00");
        click("Lưu & áp dụng");
        assertTrue(screen().contains("Chưa chọn ngày chạy"));
        assertTrue(screen().contains("Giờ mở và tắt đang trùng nhau"));

        // Slot 2 now runs overnight and slot 3 is enabled inside that span past midnight. Each
        // slot's error names the other slot.
        box(1, 2).setChecked(true);
        times(2, "22:00", "02:00");
        box(3, 0).setChecked(true);
        times(3, "01:00", "03:00");
        click("Lưu & áp dụng");
        assertTrue(screen().contains("Trùng giờ với Mốc 3"));
        assertTrue(screen().contains("Trùng giờ với Mốc 2"));
        // Neither invalid click saved anything: the watchdog stays off, and slot 2 keeps its
        // stored 16:30 rather than the typed 22:00.
        assertFalse(WatchdogStore.isWatchdogEnabled(app));
        assertEquals("16:30", WatchdogStore.getOnTime(app, 2));
    }

    @Test
    public void validDraftOnTanixIsSavedAndItsAlarmsConfirmed() throws Exception {
        TestSupport.tanixBoard();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        open();
        // The loose input 7:5 must be stored normalized as 07:05, as checked below.
        times(1, "7:5", "14:00");
        click("Lưu & áp dụng");
        TestSupport.waitUntil(() -> screen().contains("Android đã nhận lịch Tanix"));
        assertTrue(screen().contains("Alarm OFF và ON đã được đăng ký"));
        assertEquals("07:05", WatchdogStore.getOnTime(app, 1));
        assertTrue(WatchdogStore.isWatchdogEnabled(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Exactly two alarms are scheduled, matching the OFF and ON message on screen.
        assertEquals(2, Shadows.shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void validDraftOnAnUnknownBoardShowsItIsNotSupported() throws Exception {
        open();
        click("Lưu & áp dụng");
        // Waits for the command status written by this apply, identified by its source, before
        // reading the screen.
        TestSupport.waitUntil(() -> "Dashboard apply".equals(CommandStatusStore.read(app).source));
        assertTrue(screen().contains("Thiết bị chưa được hỗ trợ\nUNKNOWN backend"));
        // The schedule is still saved and enabled even though the board is not supported.
        assertTrue(WatchdogStore.isWatchdogEnabled(app));
    }

    @Test
    public void turningTheScheduleOffDisablesTheWatchdogAndTheBackend() throws Exception {
        WatchdogStore.setWatchdogEnabled(app, true);
        open();
        click("Tắt lịch");
        // Checked right after the click with no wait: the flag is cleared by the click itself,
        // while the backend status arrives later.
        assertFalse(WatchdogStore.isWatchdogEnabled(app));
        TestSupport.waitUntil(() -> "Dashboard tat lich".equals(CommandStatusStore.read(app).source));
        assertTrue(screen().contains("Lịch ON/OFF: đang tắt"));
    }

    @Test
    public void clearingTheLogEmptiesIt() {
        // Added before open(), so the log text is present when the activity first draws.
        LogStore.add(app, "dong log cu");
        open();
        assertTrue(screen().contains("dong log cu"));
        click("Xóa log");
        assertFalse(screen().contains("dong log cu"));
        // After clearing, the log view shows the same empty-log text that LogStore.get returns.
        assertTrue(screen().contains("Chua co log"));
    }
}
