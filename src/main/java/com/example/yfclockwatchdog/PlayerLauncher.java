/*
 * Starts a player app on demand. It first tries a fixed list of package names through their launch
 * intents, then scores every launcher activity against keywords and starts the best match. Each
 * attempt calls startActivity and also tries a root "am start", and either one succeeding ends the
 * search. launchDelayed waits on its own thread before launching. launchWithRetries schedules four
 * exact alarms that reach PlayerLaunchReceiver, which calls launchNow. Results go to LogStore.
 */
package com.example.yfclockwatchdog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class PlayerLauncher {

    /**
     * Tried in order; the first package that has a launch intent and launches successfully ends
     * the search, and a failed launch moves on to the next package.
     */
    private static final String[] CANDIDATES = {
            "com.lmx", "com.lmx.player", "vn.lmx", "vn.lmx.player",
            "com.movingaudiences", "com.moving.audiences",
            "com.movingaudience", "com.moving.audience",
            "com.lmx.app", "vn.com.lmx", "vn.com.lmx.player",
            "com.adtrue", "com.redads", "com.redads.player"
    };

    /**
     * Each matched key adds its length, so overlapping keys stack: text containing "moving
     * audiences" scores 15+16+6+8+9 = 54.
     */
    private static final List<String> LABEL_KEYS = Arrays.asList(
            "moving audience", "moving audiences", "moving",
            "audience", "audiences", "lmx", "adtrue", "redads");

    /**
     * Fixed request codes give each retry its own PendingIntent, and reusing them on every call
     * replaces earlier retries instead of adding more.
     */
    private static final int[] RETRY_REQUESTS = {
            8801, 8802, 8803, 8804
    };

    private PlayerLauncher() {
    }

    static void launchDelayed(Context context, String reason, int delaySeconds) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                // Delay is clamped to 5..180 seconds, so 0 becomes 5 and 300 becomes 180; an
                // interrupt restores the flag and skips the launch.
                int safeDelay = Math.max(5, Math.min(delaySeconds, 180));
                Thread.sleep(safeDelay * 1000L);
                launchNow(app, reason);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "TanixLaunchPlayer").start();
    }

    static void launchWithRetries(Context context, String reason) {
        Context app = context.getApplicationContext();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            return;
        }

        for (int index = 0; index < RETRY_REQUESTS.length; index++) {
            // Retries fire at 30, 60, 90 and 120 seconds from now.
            int delaySeconds = 30 * (index + 1);
            String retryReason = reason + " retry " + delaySeconds + "s";
            PendingIntent pending = retryPendingIntent(
                    app,
                    RETRY_REQUESTS[index],
                    retryReason);
            // Cancelling first drops any alarm still pending from an earlier call.
            alarms.cancel(pending);
            long triggerAt = System.currentTimeMillis() + delaySeconds * 1000L;
            try {
                alarms.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pending);
            } catch (RuntimeException error) {
                LogStore.add(app, reason + " - player retry alarm failed: "
                        + error.getMessage());
            }
        }
        LogStore.add(app, reason + " - player retry alarms scheduled");
    }

    static void launchNow(Context context, String reason) {
        PackageManager pm = context.getPackageManager();

        for (String packageName : CANDIDATES) {
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                if (tryLaunch(context, intent, reason, packageName)) return;
            }
        }

        Intent launcherQuery = new Intent(Intent.ACTION_MAIN);
        launcherQuery.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcherQuery, 0);

        ResolveInfo best = null;
        int bestScore = 0;
        for (ResolveInfo info : apps) {
            if (info.activityInfo == null) continue;
            CharSequence labelValue = info.loadLabel(pm);
            String label = labelValue == null ? "" : labelValue.toString();
            int score = score(label, info.activityInfo.packageName);
            // Starting bestScore at 0 means an app matching no key is never chosen; on a tie the
            // first app found is kept.
            if (score > bestScore) {
                bestScore = score;
                best = info;
            }
        }

        if (best != null && best.activityInfo != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(best.activityInfo.packageName,
                    best.activityInfo.name);
            String name = best.activityInfo.packageName + "/"
                    + best.activityInfo.name;
            if (tryLaunch(context, intent, reason, name)) return;
        }
        LogStore.add(context, reason + " - Moving Audiences app not found");
    }

    private static boolean tryLaunch(Context context, Intent intent,
            String reason, String name) {
        boolean uiLaunchStarted = false;
        try {
            // NEW_TASK is required because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
            LogStore.add(context, reason + " - player launched " + name);
            uiLaunchStarted = true;
        } catch (RuntimeException error) {
            LogStore.add(context, reason + " - player launch failed " + name);
        }

        // Also try a root shell "am start" as a second launch path; either one succeeding counts.
        boolean shellLaunchStarted = launchByShellIfPossible(context, intent, reason);
        // The shell path runs even after startActivity succeeded, and either success counts.
        return uiLaunchStarted || shellLaunchStarted;
    }

    private static PendingIntent retryPendingIntent(Context context,
            int requestCode, String reason) {
        Intent intent = new Intent(context, PlayerLaunchReceiver.class)
                .setAction(PlayerLaunchReceiver.ACTION_RETRY)
                .putExtra(PlayerLaunchReceiver.EXTRA_SOURCE, reason);
        // FLAG_UPDATE_CURRENT replaces the extra with the newest reason for that request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    private static boolean launchByShellIfPossible(Context context,
            Intent intent, String reason) {
        ComponentName component = intent.getComponent();
        // Without a component there is nothing to pass to am start -n, so the shell path reports
        // failure.
        if (component == null) return false;
        String componentName = component.flattenToString();
        // Single quotes in the name are escaped as '\'' so the name stays one shell word; am's own
        // output is discarded and only the echoed exit status remains.
        String command = "am start -n '"
                + componentName.replace("'", "'\\''")
                + "' >/dev/null 2>&1; echo launch:$?";
        RootCommand.Result result = RootCommand.run(command, 8);
        LogStore.add(context, reason + " - shell launch " + componentName
                + " exit=" + result.exitCode + " output=" + result.output);
        // Success means the echoed status was 0, e.g. output "launch:0".
        return result.output.contains("launch:0");
    }

    private static int score(String label, String packageName) {
        // Label and package name are joined and lowercased with Locale.ROOT, so a key can match in
        // either one.
        String text = (label + " " + packageName).toLowerCase(Locale.ROOT);
        int result = 0;
        for (String key : LABEL_KEYS) {
            if (text.contains(key)) result += key.length();
        }
        return result;
    }
}
