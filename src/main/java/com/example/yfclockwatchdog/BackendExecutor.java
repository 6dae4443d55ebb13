/*
 * Runs backend commands one at a time on a single daemon worker thread, guarded by an epoch
 * counter that can cancel queued work. Callers read generation() when they queue a command and
 * pass it to submit. invalidatePending advances the epoch, so a task whose generation no longer
 * matches is skipped before it starts, or has its result dropped after it finishes. Accepted
 * results are recorded, logged and handed to the callback on the main thread.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BackendExecutor {
    private static final OperationEpoch EPOCH = new OperationEpoch();
    /**
     * A single thread keeps commands in the order they were submitted, and as a daemon it does not
     * keep the process alive.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LCD-Backend");
        t.setDaemon(true);
        return t;
    });

    interface Callback {
        void onComplete(CommandResult result);
    }

    interface Task {
        CommandResult run();
    }

    private BackendExecutor() {
    }

    static long generation() {
        return EPOCH.current();
    }

    static void invalidatePending() {
        EPOCH.invalidate();
    }

    static void submit(Context context, String source, Runnable action) {
        final Context app = context.getApplicationContext();
        QUEUE.execute(() -> {
            try {
                action.run();
            } catch (RuntimeException exception) {
                LogStore.add(app, source + " - backend loi: " + exception.getMessage());
            }
        });
    }

    static void submit(Context context, String source, String backend, long expectedGeneration, Task task, Callback callback) {
        final Context app = context.getApplicationContext();
        QUEUE.execute(() -> {
            if (!EPOCH.isCurrent(expectedGeneration)) {
                LogStore.add(app, source + " - bo qua lenh cu sau khi quet lai");
                return;
            }
            CommandResult result;
            try {
                result = task.run();
                // A null result becomes a failure, so the recording and logging steps below never
                // see null.
                if (result == null) {
                    result = CommandResult.failed("Không nhận được kết quả", "Backend trả về null");
                }
            } catch (RuntimeException exception) {
                result = CommandResult.failed("Không thực thi được lệnh", exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
            // This is checked again after running because an invalidation can happen while the
            // task executes, and a stale result is then neither recorded nor delivered.
            if (!EPOCH.isCurrent(expectedGeneration)) {
                LogStore.add(app, source + " - ket qua cu bi bo qua sau khi quet lai");
                return;
            }
            CommandStatusStore.record(app, source, backend, result);
            LogStore.add(app, source + " - command " + result.state + " message=" + result.message + " detail=" + result.detail);
            if (callback != null) {
                CommandResult delivered = result;
                new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(delivered));
            }
        });
    }
}
