/*
 * Picks which power-scheduling backend the device uses and routes set, clear and disable commands
 * to it. detect prefers the backend name saved in ConfigStore and rechecks it against the current
 * hardware. It probes the hardware live only when no config exists at all. Each public command
 * resolves the backend and reads the executor generation on the caller's thread, then queues a
 * dispatch on BackendExecutor. The dispatch switch calls the matching bridge, or returns a failure
 * for UNKNOWN.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.os.Build;

import java.util.Calendar;

final class BackendRegistry {
    enum Kind { REALTOP_BROADCAST, SIGNAGE_XBH, HUIDU_75_FIRMWARE, TANIX_W2, UNKNOWN }

    private BackendRegistry() {
    }

    /**
     * The saved name wins only if the hardware still matches it. A saved name that no longer
     * matches gives UNKNOWN, and so does a config with no saved name. With no config at all, the
     * live probe decides.
     */
    static Kind detect(Context context) {
        String locked = ConfigStore.verifiedBackend(context);
        if (!locked.isEmpty()) {
            Kind kind = fromName(locked);
            return stillAvailable(context, kind) ? kind : Kind.UNKNOWN;
        }
        // An existing config without a verified backend is never replaced by a live guess.
        if (ConfigStore.exists(context)) return Kind.UNKNOWN;
        return detectLive(context, false, "");
    }

    /**
     * The live probe accepts the root flag and scan output but never reads them; a null scan
     * output becomes an empty string.
     */
    static Kind detectFromScan(Context context, boolean rootAvailable, String scanOutput) {
        return detectLive(context, rootAvailable, scanOutput == null ? "" : scanOutput);
    }

    /**
     * Checks run in a fixed order and the first match wins, so a board matching both the Tanix and
     * Marconi fingerprints is reported as TANIX_W2. SIGNAGE_XBH is chosen only when none of the
     * three board fingerprints match.
     */
    private static Kind detectLive(Context context, boolean rootAvailable, String scanOutput) {
        if (isTanixW2Identity()) return Kind.TANIX_W2;
        if (isMarconi75Identity()) return Kind.HUIDU_75_FIRMWARE;
        if (isRealTop43Identity()) return Kind.REALTOP_BROADCAST;
        if (SignageXbhBackend.available()) {
            return Kind.SIGNAGE_XBH;
        }
        return Kind.UNKNOWN;
    }

    /**
     * An unrecognised stored name maps to UNKNOWN instead of throwing, so a stale config entry
     * only stops commands from being dispatched.
     */
    private static Kind fromName(String name) {
        try {
            return Kind.valueOf(name);
        } catch (Exception unused) {
            return Kind.UNKNOWN;
        }
    }

    /**
     * A saved SIGNAGE_XBH choice is rechecked with serviceDeclared, not with the available probe
     * used during live detection. UNKNOWN is never reported as still available.
     */
    private static boolean stillAvailable(Context context, Kind kind) {
        switch (kind) {
            case REALTOP_BROADCAST:
                return isRealTop43Identity();
            case SIGNAGE_XBH:
                return SignageXbhBackend.serviceDeclared();
            case HUIDU_75_FIRMWARE:
                return isMarconi75Identity();
            case TANIX_W2:
                return isTanixW2Identity();
            default:
                return false;
        }
    }

    private static boolean isTanixW2Identity() {
        return BoardFingerprint.isTanixW2(Build.MODEL, Build.MANUFACTURER, Build.BOARD);
    }

    private static boolean isMarconi75Identity() {
        return BoardFingerprint.isMarconi75(Build.MODEL, Build.BOARD);
    }

    private static boolean isRealTop43Identity() {
        return BoardFingerprint.isRealTop43(Build.MODEL, Build.MANUFACTURER, Build.BOARD);
    }

    static String name(Context context) {
        return detect(context).name();
    }

    static void setPowerOnOff(Context c, Calendar off, Calendar on, String source) {
        setPowerOnOff(c, off, on, source, null);
    }

    static void setPowerOnOff(Context c, Calendar off, Calendar on, String source, BackendExecutor.Callback callback) {
        Kind kind = detect(c);
        // The generation and the backend kind are both fixed now, at request time. A later
        // invalidatePending call therefore makes this queued command stale, and the worker does
        // not detect the backend again.
        long generation = BackendExecutor.generation();
        BackendExecutor.submit(c, source, kind.name(), generation, () -> dispatchSet(c, kind, off, on, source), callback);
    }

    static void clearOldSchedule(Context c, String source) {
        clearOldSchedule(c, source, null);
    }

    static void clearOldSchedule(Context c, String source, BackendExecutor.Callback callback) {
        Kind kind = detect(c);
        long generation = BackendExecutor.generation();
        BackendExecutor.submit(c, source, kind.name(), generation, () -> dispatchClear(c, kind, source), callback);
    }

    static void disable(Context c, String source) {
        Kind kind = detect(c);
        long generation = BackendExecutor.generation();
        BackendExecutor.submit(c, source, kind.name(), generation, () -> dispatchDisable(c, kind, source), null);
    }

    /**
     * Runs on the backend worker thread. The default branch covers UNKNOWN: it logs that nothing
     * was sent and returns a failure, so the executor still has a result to record.
     */
    private static CommandResult dispatchSet(Context c, Kind kind, Calendar off, Calendar on, String source) {
        switch (kind) {
            case REALTOP_BROADCAST:
                return RealTopPowerBridge.setPowerOnOff(c, off, on, source);
            case SIGNAGE_XBH:
                return SignageXbhBackend.setPowerOnOff(c, off, on, source);
            case HUIDU_75_FIRMWARE:
                return Huidu75FirmwareBackend.setPowerOnOff(c, off, on, source);
            case TANIX_W2:
                return TanixPowerBridge.setPowerOnOff(c, off, on, source);
            default:
                LogStore.add(c, source + " - UNKNOWN backend, khong gui lenh");
                return CommandResult.failed("Thiết bị chưa được hỗ trợ", "UNKNOWN backend");
        }
    }

    private static CommandResult dispatchClear(Context c, Kind kind, String source) {
        switch (kind) {
            case REALTOP_BROADCAST:
                return RealTopPowerBridge.clearOldSchedule(c, source);
            case SIGNAGE_XBH:
                return SignageXbhBackend.clearOldSchedule(c, source);
            case HUIDU_75_FIRMWARE:
                return Huidu75FirmwareBackend.clearOldSchedule(c, source);
            case TANIX_W2:
                return TanixPowerBridge.clearOldSchedule(c, source);
            default:
                LogStore.add(c, source + " - UNKNOWN backend, khong xoa lich");
                return CommandResult.failed("Thiết bị chưa được hỗ trợ", "UNKNOWN backend");
        }
    }

    private static CommandResult dispatchDisable(Context c, Kind kind, String source) {
        switch (kind) {
            case REALTOP_BROADCAST:
                return RealTopPowerBridge.disable(c, source);
            case SIGNAGE_XBH:
                return SignageXbhBackend.disable(c, source);
            case HUIDU_75_FIRMWARE:
                return Huidu75FirmwareBackend.disable(c, source);
            case TANIX_W2:
                return TanixPowerBridge.disable(c, source);
            default:
                LogStore.add(c, source + " - UNKNOWN backend, khong tat lich");
                return CommandResult.failed("Thiết bị chưa được hỗ trợ", "UNKNOWN backend");
        }
    }

}
