/*
 * Covers the screen with a black full-screen activity that hides the status and navigation bars,
 * and closes it on request. show starts the activity, or brings it to the front, from any context.
 * close sends a broadcast limited to this package and guarded by the app's internal permission.
 * The activity listens for that broadcast while it exists and finishes when it arrives.
 */
package com.example.yfclockwatchdog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BlackoutActivity extends Activity {
    static final String ACTION_CLOSE = "com.dooh.tanixw2powerscheduler.BLACKOUT_CLOSE";
    private static final String PERMISSION_SUFFIX = ".permission.INTERNAL_BROADCAST";
    private boolean closeReceiverRegistered;

    private final BroadcastReceiver close = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BlackoutActivity.this.finish();
        }
    };

    static void show(Context c) {
        // NEW_TASK allows starting from a context that is not an activity. SINGLE_TOP with
        // CLEAR_TOP reuses an existing instance instead of stacking a second black screen.
        Intent i = new Intent(c, BlackoutActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(i);
    }

    static void close(Context c) {
        c.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(c.getPackageName()),
                internalPermission(c));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        hideUi();
        IntentFilter filter = new IntentFilter(ACTION_CLOSE);
        String permission = internalPermission(this);
        // API 33 and above take an explicit not-exported flag, so other apps cannot deliver the
        // close action. Earlier releases rely on the permission alone.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(close, filter, permission, null,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(close, filter, permission, null);
        }
        closeReceiverRegistered = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars are hidden again on each resume, not only in onCreate.
        hideUi();
    }

    @Override
    protected void onDestroy() {
        // The flag stops a second unregister call, and exceptions from unregisterReceiver are
        // swallowed so destruction always reaches super.onDestroy.
        if (closeReceiverRegistered) {
            try {
                unregisterReceiver(close);
            } catch (RuntimeException ignored) {
            }
            closeReceiverRegistered = false;
        }
        super.onDestroy();
    }

    private void hideUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private static String internalPermission(Context context) {
        return context.getPackageName() + PERMISSION_SUFFIX;
    }
}
