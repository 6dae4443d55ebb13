/*
 * Receives the retry alarms scheduled by PlayerLauncher and runs launchNow on a background thread.
 * It passes along the source text from the extra, or a default text when the intent or extra is
 * null. The thread is used because launchNow can wait on a root shell command.
 */
package com.example.yfclockwatchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlayerLaunchReceiver extends BroadcastReceiver {

    static final String ACTION_RETRY = "com.example.realtoppowerscheduler.TANIX_PLAYER_RETRY";
    static final String EXTRA_SOURCE = "source";

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        String source = intent == null
                ? "Tanix player retry"
                : intent.getStringExtra(EXTRA_SOURCE);
        // goAsync keeps the broadcast alive after onReceive returns; finish sits in finally so it
        // runs even if launchNow throws.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                PlayerLauncher.launchNow(
                        app,
                        source == null ? "Tanix player retry" : source);
            } finally {
                pending.finish();
            }
        }, "TanixPlayerRetry").start();
    }
}
