/*
 * Queues root commands on one daemon background thread, so they run one at a time in submission
 * order without blocking the caller. Each command's exit code, success flag and output are logged
 * through LogStore.
 */
package com.example.yfclockwatchdog;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RootCommandExecutor {

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LCD-RootCommand");
        thread.setDaemon(true);
        return thread;
    });

    private RootCommandExecutor() {
    }

    static void submit(Context context, String source, String command, int timeoutSeconds) {
        // Only the application context is captured by the queued task, not the caller's context.
        Context appContext = context.getApplicationContext();
        QUEUE.execute(() -> {
            RootCommand.Result result = RootCommand.run(command, timeoutSeconds);
            LogStore.add(appContext, source + " - root exit=" + result.exitCode
                    + " ok=" + result.ok + " output=" + result.output);
        });
    }
}
