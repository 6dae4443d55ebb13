/*
 * Scans the device on a background thread and builds one JSON configuration record, which it hands
 * to ConfigStore.write. The record holds the build identity, the system packages, power-related
 * receivers and services, the resolved broadcast receivers and a chosen control backend. scan is
 * the only entry point. It reports progress at 5, 25, 50, 70 and 90 percent, and at 100 only on
 * success. It then gives done a Result. Both callbacks run on the worker thread, so callers that
 * touch UI must post back themselves. The helpers filter component names by keyword, resolve
 * actions to receiver packages, and map the detected BackendRegistry.Kind and Huidu package
 * presence to backend and power-API labels.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class BoardDiscovery {
    /**
     * Vendor broadcast actions. scan passes true for addToCandidates only with this array, so
     * their resolved receivers land in both broadcastReceivers and candidateApis.
     */
    private static final String[] POWER_ACTIONS = {
            "android.intent.action.setpoweronoff",
            "android.56iq.intent.action.setpoweronoff",
            "com.fise.shutdown.timecancel",
            "com.esell.action.ACTION_POWER_ON_OFF",
            "com.esell.action.ACTION_CANCEL_POWER_ON_OFF",
            "com.esell.action.ACTION_SHUTDOWN",
            "com.esell.action.ACTION_REBOOT",
            "com.android.toolbox.TIMER_SWITCH",
            "com.android.toolbox.TIMER_SWITCH_MODE"
    };

    /**
     * Standard platform actions resolved for diagnostics only. Their receivers go into
     * broadcastReceivers but never into candidateApis.
     */
    private static final String[] DIAGNOSTIC_ACTIONS = {
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_REBOOT
    };

    /**
     * Invoked on the executor thread, not the caller's thread. percent rises in fixed steps, and
     * text is a user-facing stage label.
     */
    interface Progress {
        void onProgress(int percent, String text);
    }

    interface Done {
        void onDone(Result result);
    }

    /**
     * ok is true with an empty error once the config was written. Otherwise error holds a fixed
     * user-facing message, and the exception details go to LogStore instead.
     */
    static final class Result {
        final boolean ok;
        final String error;

        Result(boolean ok, String error) {
            this.ok = ok;
            this.error = error;
        }
    }

    private BoardDiscovery() {
    }

    /**
     * Returns at once, because the work runs on a new single-thread executor created per call. Two
     * overlapping scans therefore each get their own thread, and both may write the config. The
     * application context is captured so the worker does not hold an Activity.
     */
    static void scan(Context context, Progress progress, Done done) {
        Context appContext = context.getApplicationContext();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                progress.onProgress(5, "\u0110\u1ecdc th\u00f4ng tin thi\u1ebft b\u1ecb");
                JSONObject scan = new JSONObject();
                // configVersion is stamped with CURRENT_VERSION so ConfigContract.validateCurrent
                // accepts it. batchProfileVersion is a fixed 1.
                scan.put("configVersion", ConfigContract.CURRENT_VERSION);
                scan.put("createdAt", System.currentTimeMillis());
                scan.put("batchProfileVersion", 1);
                // ANDROID_ID can be null. org.json's put with a null value removes the key instead
                // of storing null, so deviceId may be absent from the record.
                scan.put("deviceId", Settings.Secure.getString(
                        appContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                scan.put("model", Build.MODEL);
                scan.put("manufacturer", Build.MANUFACTURER);
                scan.put("board", Build.BOARD);
                scan.put("sdk", Build.VERSION.SDK_INT);
                scan.put("identityKey", identityKey());

                progress.onProgress(25, "Ki\u1ec3m tra kh\u1ea3 n\u0103ng \u0111i\u1ec1u khi\u1ec3n");
                PackageManager pm = appContext.getPackageManager();
                JSONArray packages = new JSONArray();
                JSONArray candidateComponents = new JSONArray();
                // Flags 0 lists every installed application. Only those with FLAG_SYSTEM set are
                // kept, by package name.
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        packages.put(info.packageName);
                    }
                }
                // Receivers and services must be requested explicitly, or the receivers and
                // services arrays come back null. The null checks below also cover packages that
                // declare none.
                int componentFlags = PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES;
                for (PackageInfo info : pm.getInstalledPackages(componentFlags)) {
                    if (info.receivers != null) {
                        for (ActivityInfo receiver : info.receivers) {
                            addCandidate(candidateComponents,
                                    "receiver ",
                                    receiver.packageName,
                                    receiver.name);
                        }
                    }
                    if (info.services != null) {
                        for (ServiceInfo service : info.services) {
                            addCandidate(candidateComponents,
                                    "service ",
                                    service.packageName,
                                    service.name);
                        }
                    }
                }
                scan.put("systemPackages", packages);
                scan.put("candidateComponents", candidateComponents);

                progress.onProgress(50, "X\u00e1c nh\u1eadn c\u00e1ch \u0111i\u1ec1u khi\u1ec3n");
                JSONArray matchedReceivers = new JSONArray();
                JSONArray candidateApis = new JSONArray();
                // Power actions run first, so their entries precede the diagnostic ones in
                // broadcastReceivers.
                scanActions(pm, POWER_ACTIONS, matchedReceivers, candidateApis, true);
                scanActions(pm, DIAGNOSTIC_ACTIONS, matchedReceivers, candidateApis, false);
                scan.put("broadcastReceivers", matchedReceivers);
                scan.put("candidateApis", candidateApis);

                progress.onProgress(70, "X\u00e1c nh\u1eadn thi\u1ebft b\u1ecb");
                // Root is not probed here. The record always reports it as unavailable, with a
                // fixed probe note.
                scan.put("rootAvailable", false);
                scan.put("rootProbe", "disabled-for-backend-detection");
                // Either package being installed counts as the Huidu API being present, whatever
                // detectFromScan returns.
                boolean huiduApi = installed(pm, "cn.huidu.toolbox")
                        || installed(pm, "com.esell.boardcard.imp");
                // Detection is asked with false and an empty string, matching the rootAvailable
                // false written above.
                BackendRegistry.Kind detection = BackendRegistry.detectFromScan(
                        appContext, false, "");
                // huiduFirmware is true when the API packages exist or when detection chose
                // HUIDU_75_FIRMWARE. So for a Huidu detection it is always true.
                boolean huiduFirmware = huiduApi
                        || detection == BackendRegistry.Kind.HUIDU_75_FIRMWARE;
                scan.put("huiduApiAvailable", huiduApi);
                scan.put("huiduFirmwareAvailable", huiduFirmware);
                scan.put("selectedBackend", detection.name());
                // True for any detected kind except UNKNOWN. This keeps validateCurrent's rule
                // that UNKNOWN cannot be verified.
                scan.put("backendVerified", detection != BackendRegistry.Kind.UNKNOWN);
                scan.put("backendId", backendId(detection, huiduApi, huiduFirmware));
                scan.put("powerApi", powerApi(detection, huiduApi, huiduFirmware));
                scan.put("tanixCapability",
                        detection == BackendRegistry.Kind.TANIX_W2);
                scan.put("xbhMiddlewareDetected",
                        detection == BackendRegistry.Kind.SIGNAGE_XBH);
                // Both XBH sub-checks are written as constant false. Only xbhMiddlewareDetected
                // follows detection.
                scan.put("xbhTvServiceDetected", false);
                scan.put("xbhStandbyPackageDetected", false);
                // Derived from the systemPackages list only, not from the component scan.
                scan.put("candidatePackages", candidatePackages(packages));
                scan.put("backendClasses", backendClasses());
                scan.put("autoDisabled", new JSONArray());

                progress.onProgress(90, "L\u01b0u thi\u1ebft l\u1eadp");
                // The record is persisted before the final progress and done callbacks. So done
                // with ok true means ConfigStore.write returned without throwing.
                ConfigStore.write(appContext, scan);
                // An UNKNOWN detection still finishes with ok true. Only the final progress text
                // differs.
                progress.onProgress(100,
                        detection == BackendRegistry.Kind.UNKNOWN
                                ? "Thi\u1ebft b\u1ecb ch\u01b0a \u0111\u01b0\u1ee3c h\u1ed7 tr\u1ee3"
                                : "Thi\u1ebft b\u1ecb \u0111\u00e3 s\u1eb5n s\u00e0ng");
                done.onDone(new Result(true, ""));
            } catch (Exception error) {
                LogStore.add(appContext, "Board scan failed: "
                        + error.getClass().getSimpleName() + ": " + error.getMessage());
                done.onDone(new Result(false,
                        "Kh\u00f4ng th\u1ec3 ho\u00e0n t\u1ea5t nh\u1eadn di\u1ec7n thi\u1ebft b\u1ecb"));
            } finally {
                // Shutting down in finally lets the single worker thread end after this one task,
                // so no idle executor is left per scan call.
                executor.shutdown();
            }
        });
    }

    /**
     * Joins package and class as package/class and lowercases the result with Locale.ROOT, so
     * device locale rules do not change letters. It keeps the entry if any keyword appears
     * anywhere in it. For example, com.example.tv/.RtcAlarmReceiver matches on rtc and is stored
     * as "receiver com.example.tv/.RtcAlarmReceiver".
     */
    private static void addCandidate(JSONArray target, String type,
            String packageName, String className) {
        String value = packageName + "/" + className;
        String lower = value.toLowerCase(java.util.Locale.ROOT);
        if (lower.matches(".*(power|rtc|shutdown|suspend|wake|display|screen|sleep|onoff).*")) {
            target.put(type + value);
        }
    }

    /**
     * Queries each action with MATCH_ALL, so platform-side filtering of results is skipped. Each
     * resolved receiver adds one "action -> package" entry. A package with two receivers for one
     * action therefore appears twice.
     */
    private static void scanActions(PackageManager packageManager, String[] actions,
            JSONArray matched, JSONArray candidates, boolean addToCandidates) {
        for (String action : actions) {
            List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(
                    new Intent(action),
                    PackageManager.MATCH_ALL);
            for (ResolveInfo resolve : receivers) {
                // Without activityInfo there is no package to report, so the resolution is
                // skipped.
                if (resolve.activityInfo == null) {
                    continue;
                }
                String entry = action + " -> " + resolve.activityInfo.packageName;
                matched.put(entry);
                if (addToCandidates) {
                    candidates.put(entry);
                }
            }
        }
    }

    /**
     * Keeps system package names that contain any of the substrings, compared case-insensitively.
     * optString yields an empty string for a non-string slot, which matches nothing.
     */
    private static JSONArray candidatePackages(JSONArray packages) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < packages.length(); index++) {
            String value = packages.optString(index);
            String lower = value.toLowerCase(java.util.Locale.ROOT);
            // "service" matches many system packages, so this list is broad by design.
            if (lower.contains("power")
                    || lower.contains("realtop")
                    || lower.contains("fise")
                    || lower.contains("shutdown")
                    || lower.contains("service")) {
                result.put(value);
            }
        }
        return result;
    }

    /**
     * Fixed list of backend class names written into the config for reference. The last entry is a
     * hint, not a class name.
     */
    private static JSONArray backendClasses() {
        JSONArray classes = new JSONArray();
        classes.put("RealTopPowerBridge");
        classes.put("SignageXbhBackend");
        classes.put("Huidu75FirmwareBackend");
        classes.put("TanixPowerBridge");
        classes.put("UNKNOWN: verify identity and add a BackendRegistry class");
        return classes;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is missing. Any exception here
     * is treated as not installed.
     */
    private static boolean installed(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Joins cleaned model, manufacturer and board with "|". For example, " M1 ", "Vendor" and "B2"
     * give "m1|vendor|b2". A null field becomes an empty segment.
     */
    private static String identityKey() {
        return clean(Build.MODEL)
                + "|" + clean(Build.MANUFACTURER)
                + "|" + clean(Build.BOARD);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The two booleans matter only for HUIDU_75_FIRMWARE, where the API packages take precedence
     * over the firmware path. UNKNOWN and any other unmatched kind give "unknown".
     */
    private static String backendId(BackendRegistry.Kind detection,
            boolean huiduApi, boolean huiduFirmware) {
        switch (detection) {
            case REALTOP_BROADCAST:
                return "realtop-broadcast";
            case TANIX_W2:
                return "tanix-root-sysfs";
            case SIGNAGE_XBH:
                return "signage-xbh-binder";
            case HUIDU_75_FIRMWARE:
                return huiduApi
                        ? "huidu-toolbox-boardcard-api"
                        : huiduFirmware ? "huidu-setalarm-root" : "huidu-unknown";
            default:
                return "unknown";
        }
    }

    /**
     * Same dispatch as backendId but yields the control-mechanism label. Unmatched kinds give
     * "none" rather than "unknown".
     */
    private static String powerApi(BackendRegistry.Kind detection,
            boolean huiduApi, boolean huiduFirmware) {
        switch (detection) {
            case REALTOP_BROADCAST:
                return "broadcast:setpoweronoff";
            case TANIX_W2:
                return "root:tanix-sysfs-and-alarm";
            case SIGNAGE_XBH:
                return "binder:XbhMiddleware/IRtcTimerAidl";
            case HUIDU_75_FIRMWARE:
                return huiduApi
                        ? "aidl:Toolbox-or-Boardcard"
                        : huiduFirmware ? "root:setalarm_pwron" : "unknown";
            default:
                return "none";
        }
    }
}
