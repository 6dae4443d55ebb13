/*
 * Builds a scrollable dashboard in code for the watchdog: a status block, buttons for board scan
 * and config delete, one editor per normal slot, a test-mode checkbox, save and disable buttons, a
 * result line and the log. onCreate fills every editor once from WatchdogStore. refresh re-reads
 * status and log on each resume and after each action. Save copies the widgets into parallel
 * arrays indexed by slot number, checks them with ScheduleDraftValidator, and writes them through
 * WatchdogStore only if valid. It then clears old commands through WatchdogEngine and applies the
 * schedule, reporting through callbacks.
 */
package com.example.yfclockwatchdog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dashboard opened by SplashActivity: device status, board scan, schedule editing and apply, and
 * the log. Views are built in code.
 */
public class MainActivity extends Activity {
    /**
     * Index 1..7 is Calendar's Sunday..Saturday, the same as the day mask bits 1..7.
     */
    private static final String[] DAY_LABELS = {"", "CN", "T2", "T3", "T4", "T5", "T6", "T7"};
    /**
     * Normal slots are numbered 1..SLOTS; the test slot sits outside this range and has no editor
     * of its own.
     */
    private static final int SLOTS = WatchdogStore.NORMAL_SLOT_COUNT;

    private LinearLayout content;
    private TextView statusView;
    private TextView resultView;
    private TextView logView;
    /**
     * Each per-slot array has SLOTS + 1 entries so the slot number is the index; index 0 stays
     * null.
     */
    private final CheckBox[] slotEnabled = new CheckBox[SLOTS + 1];
    private final EditText[] onInputs = new EditText[SLOTS + 1];
    private final EditText[] offInputs = new EditText[SLOTS + 1];
    /**
     * The second index runs 1..7 like DAY_LABELS, so index 0 of each row is never filled.
     */
    private final CheckBox[][] dayBoxes = new CheckBox[SLOTS + 1][8];
    private final TextView[] errorViews = new TextView[SLOTS + 1];
    private CheckBox testBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp becomes 32 px at density 2.0 or 24 px at 1.5 (see dp).
        int padding = dp(16);
        content.setPadding(padding, padding, padding, padding);

        // Views appear in the order they are added, so this status text stays at the top; refresh
        // fills it.
        statusView = addText("");
        addButton("Quét thiết bị", this::scanBoard);
        // resultView is only assigned further down, but the lambda reads it when clicked, after
        // onCreate has finished.
        addButton("Xóa config", () -> {
            ConfigStore.delete(this);
            resultView.setText("Đã xóa config");
            refresh();
        });
        // Each slot adds its enable box, time row, day row and error line, in that order.
        for (int slot = 1; slot <= SLOTS; slot++) {
            addSlot(slot);
        }
        testBox = new CheckBox(this);
        // The label shows the off delay and twice it as the on delay, both taken from
        // TEST_INTERVAL_MINUTES.
        testBox.setText("Khung Test (tắt sau " + WatchdogStore.TEST_INTERVAL_MINUTES
                + " phút, bật sau " + WatchdogStore.TEST_INTERVAL_MINUTES * 2 + " phút)");
        // Only this enabled flag is editable for the test slot; saveAndApply keeps its stored days
        // and times.
        testBox.setChecked(WatchdogStore.isTestModeEnabled(this));
        content.addView(testBox);
        addButton("Lưu & áp dụng", this::saveAndApply);
        addButton("Tắt lịch", () -> {
            WatchdogStore.setWatchdogEnabled(this, false);
            BackendRegistry.disable(this, "Dashboard tat lich");
            resultView.setText("Đã tắt lịch ON/OFF");
            refresh();
        });
        resultView = addText("");
        addButton("Xóa log", () -> {
            LogStore.clear(this);
            refresh();
        });
        logView = addText("");

        // The column can be taller than the screen, so it is wrapped in a ScrollView.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads status and log each time the screen returns, not just after taps.
        refresh();
    }

    private void addSlot(int slot) {
        slotEnabled[slot] = new CheckBox(this);
        slotEnabled[slot].setText("Mốc " + slot);
        slotEnabled[slot].setChecked(WatchdogStore.isSlotEnabled(this, slot));
        content.addView(slotEnabled[slot]);

        LinearLayout times = new LinearLayout(this);
        onInputs[slot] = timeInput("Giờ bật HH:mm", WatchdogStore.getOnTime(this, slot));
        offInputs[slot] = timeInput("Giờ tắt HH:mm", WatchdogStore.getOffTime(this, slot));
        times.addView(onInputs[slot]);
        times.addView(offInputs[slot]);
        content.addView(times);

        LinearLayout days = new LinearLayout(this);
        // Bit n of the mask is Calendar day n. Monday is day 2, so its bit is 1 << 2 = 4; all
        // seven days give 2 + 4 + ... + 128 = 254.
        int mask = WatchdogStore.getDaysMask(this, slot);
        for (int day = 1; day <= 7; day++) {
            dayBoxes[slot][day] = new CheckBox(this);
            dayBoxes[slot][day].setText(DAY_LABELS[day]);
            dayBoxes[slot][day].setChecked((mask & (1 << day)) != 0);
            days.addView(dayBoxes[slot][day]);
        }
        content.addView(days);
        // Stays empty until saveAndApply writes this slot's validation error into it.
        errorViews[slot] = addText("");
        errorViews[slot].setTextColor(Color.RED);
    }

    private EditText timeInput(String hint, String value) {
        EditText input = new EditText(this);
        input.setHint(hint);
        // Asks for a time keyboard; free text is still possible, which is why the validator parses
        // it.
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        input.setText(value);
        // Width 0 with weight 1 splits the row evenly between the on and off inputs.
        input.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return input;
    }

    private TextView addText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(0, dp(8), 0, dp(8));
        content.addView(view);
        return view;
    }

    private void addButton(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        content.addView(button);
    }

    /**
     * Both scan callbacks arrive on the scan's own thread, so they are posted to the main thread.
     */
    private void scanBoard() {
        // Drops commands already queued in BackendExecutor, which are then neither sent nor
        // recorded.
        BackendExecutor.invalidatePending();
        resultView.setText("Đang quét thiết bị...");
        BoardDiscovery.scan(this,
                (percent, text) -> runOnUiThread(() -> resultView.setText(percent + "% " + text)),
                result -> runOnUiThread(() -> {
                    // On failure the scan's error text replaces the progress line.
                    resultView.setText(result.ok ? "Đã quét xong thiết bị" : result.error);
                    refresh();
                }));
    }

    private void saveAndApply() {
        boolean[] enabled = new boolean[SLOTS + 1];
        String[] onTimes = new String[SLOTS + 1];
        String[] offTimes = new String[SLOTS + 1];
        int[] masks = new int[SLOTS + 1];
        for (int slot = 1; slot <= SLOTS; slot++) {
            enabled[slot] = slotEnabled[slot].isChecked();
            onTimes[slot] = onInputs[slot].getText().toString();
            offTimes[slot] = offInputs[slot].getText().toString();
            for (int day = 1; day <= 7; day++) {
                // Rebuilds the mask from the checkboxes with the same bit layout used when
                // loading.
                if (dayBoxes[slot][day].isChecked()) masks[slot] |= 1 << day;
            }
        }
        ScheduleDraftValidator.Result validation = ScheduleDraftValidator.validate(
                enabled, onTimes, offTimes, masks, SLOTS);
        // Every slot's error line is rewritten, so an error fixed since the last save disappears.
        for (int slot = 1; slot <= SLOTS; slot++) {
            String error = validation.errorFor(slot);
            errorViews[slot].setText(error == null ? "" : error);
        }
        // Nothing is stored or applied while any slot is invalid.
        if (!validation.isValid()) {
            resultView.setText(validation.message);
            return;
        }

        int test = WatchdogStore.TEST_SLOT;
        // Normal slot n goes to index n - 1, and the test slot to TEST_SLOT - 1.
        WatchdogStore.Slot[] slots = new WatchdogStore.Slot[WatchdogStore.TOTAL_SLOT_COUNT];
        for (int slot = 1; slot <= SLOTS; slot++) {
            slots[slot - 1] = new WatchdogStore.Slot(slot, enabled[slot], masks[slot],
                    storedTime(onTimes[slot], WatchdogStore.getOnTime(this, slot)),
                    storedTime(offTimes[slot], WatchdogStore.getOffTime(this, slot)));
        }
        // Only the checkbox state changes for the test slot; its days and times are copied back
        // from the store.
        slots[test - 1] = new WatchdogStore.Slot(test, testBox.isChecked(),
                WatchdogStore.getDaysMask(this, test), WatchdogStore.getOnTime(this, test),
                WatchdogStore.getOffTime(this, test));
        // Repeat, delay and grace values are not shown here, so the stored ones are written back
        // unchanged.
        WatchdogStore.save(this, slots, WatchdogStore.getRepeat(this),
                WatchdogStore.getDelay(this), WatchdogStore.getGraceDelayMinutes(this));
        WatchdogStore.setWatchdogEnabled(this, true);
        resultView.setText("Đang áp dụng lịch...");
        // The apply starts only inside the clear callback, after old commands have been cleared.
        WatchdogEngine.clearOldCommands(this, "Dashboard clear", cleared -> {
            WatchdogEngine.SchedulePreview preview = WatchdogEngine.applyFirmwareSchedule(
                    this, "Dashboard apply", result -> {
                        resultView.setText(result.message + "\n" + result.detail);
                        refresh();
                    });
            // Only a sent schedule calls back; otherwise the preview says why nothing was sent.
            resultView.setText(preview.message);
            refresh();
        });
        // Shows the saved settings at once; the callbacks refresh again when they run.
        refresh();
    }

    /**
     * SchedulePlan reads only two-digit HH:mm, so a time such as "7:5" is stored as "07:05". A
     * disabled slot's unreadable time keeps the stored value.
     */
    private static String storedTime(String value, String stored) {
        // A negative value marks a time the validator could not read. Otherwise 1439 minutes
        // becomes 23 and 59, so "23:59".
        int minutes = ScheduleDraftValidator.minutes(value);
        if (minutes < 0) return stored;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private void refresh() {
        // Combines config summary, backend name and the enabled flag, then adds the last command
        // only if one was recorded.
        StringBuilder status = new StringBuilder(ConfigStore.summary(this))
                .append("\nBackend: ").append(BackendRegistry.name(this))
                .append("\nLịch ON/OFF: ")
                .append(WatchdogStore.isWatchdogEnabled(this) ? "đang bật" : "đang tắt");
        CommandStatusStore.Snapshot last = CommandStatusStore.read(this);
        if (last.exists()) {
            status.append("\nLệnh gần nhất: ").append(last.state).append(" - ").append(last.message)
                    .append("\n").append(last.detail)
                    .append("\nNguồn: ").append(last.source).append(" (").append(last.backend)
                    .append(") lúc ").append(format(new Date(last.timeMs)));
        }
        // The preview's off and on times are null when no change is planned, so each is printed
        // only when set.
        WatchdogEngine.SchedulePreview preview = WatchdogEngine.previewSchedule(this);
        status.append("\nLịch: ").append(preview.message);
        if (preview.offTime != null) status.append("\nSẽ tắt: ").append(format(preview.offTime.getTime()));
        if (preview.onTime != null) status.append("\nSẽ bật: ").append(format(preview.onTime.getTime()));
        status.append("\nLưu trữ: ").append(ConfigStore.recoveryInfo(this));
        statusView.setText(status);
        logView.setText(LogStore.get(this));
    }

    private static String format(Date date) {
        // Day and month first, then 24-hour time.
        return new SimpleDateFormat("dd/MM HH:mm", Locale.US).format(date);
    }

    private int dp(int value) {
        // Scales density-independent pixels by the screen density and rounds to whole pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
