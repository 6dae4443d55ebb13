/*
 * Shows a full-screen black splash with a centered logo, animates it in and out, then opens
 * MainActivity and finishes. With animations on, the logo springs from transparent at 0.88 scale
 * to full size over 1050 ms, waits 180 ms, then shrinks and fades over 460 ms before the dashboard
 * opens. A haptic tick is posted at 920 ms. When the animator duration scale is zero, the logo
 * appears at once and the dashboard opens after 260 ms.
 */
package com.example.yfclockwatchdog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SplashActivity extends Activity {
    private FrameLayout splashRoot;
    private ImageView logoView;
    private Bitmap splashBitmap;
    private Runnable transitionRunnable;
    private Runnable hapticRunnable;
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        splashRoot = new FrameLayout(this);
        splashRoot.setBackgroundColor(Color.BLACK);

        logoView = new ImageView(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and height, a quarter of the pixels, to save memory; if decoding
        // returns null, the view loads the resource itself instead.
        options.inSampleSize = 2;
        splashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dooh_splash, options);
        if (splashBitmap != null) logoView.setImageBitmap(splashBitmap);
        else logoView.setImageResource(R.drawable.dooh_splash);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setAlpha(0f);
        logoView.setScaleX(0.88f);
        logoView.setScaleY(0.88f);
        splashRoot.addView(logoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setContentView(splashRoot);

        if (isReduceMotionEnabled()) {
            logoView.setAlpha(1f);
            logoView.setScaleX(1f);
            logoView.setScaleY(1f);
            transitionRunnable = this::openDashboard;
            logoView.postDelayed(transitionRunnable, 260L);
            return;
        }

        // Built here but posted only from the fade-in's end action, so it runs 180 ms after the
        // logo reaches full size; keeping it in a field lets onDestroy remove it.
        transitionRunnable = () -> logoView.animate()
                .alpha(0.08f)
                .scaleX(0.78f)
                .scaleY(0.78f)
                .setDuration(460L)
                .setInterpolator(new SpringInterpolator())
                .withEndAction(this::openDashboard)
                .start();
        logoView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(1050L)
                .setInterpolator(new SpringInterpolator())
                .withEndAction(() -> logoView.postDelayed(transitionRunnable, 180L))
                .start();
        hapticRunnable = () -> logoView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        logoView.postDelayed(hapticRunnable, 920L);
    }

    private void openDashboard() {
        // Guards against opening the dashboard twice or after the activity has started finishing,
        // since both the delayed post and the animation end action lead here.
        if (launched || isFinishing()) return;
        launched = true;
        startActivity(new Intent(this, MainActivity.class));
        // Zero animation ids suppress the window transition, so the splash's own fade is the only
        // visible change.
        overridePendingTransition(0, 0);
        finish();
    }

    private boolean isReduceMotionEnabled() {
        try {
            // A scale of 0 is the system setting for turning animations off; a missing setting
            // reads as 1, which allows motion.
            return Settings.Global.getFloat(getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override protected void onDestroy() {
        if (logoView != null) {
            logoView.animate().cancel();
            if (hapticRunnable != null) logoView.removeCallbacks(hapticRunnable);
            if (transitionRunnable != null) logoView.removeCallbacks(transitionRunnable);
            logoView.setImageDrawable(null);
        }
        // The view's drawable is cleared first, so the bitmap is no longer shown when it is
        // recycled.
        if (splashBitmap != null && !splashBitmap.isRecycled()) splashBitmap.recycle();
        splashBitmap = null;
        if (splashRoot != null) splashRoot.animate().cancel();
        super.onDestroy();
    }

    private static final class SpringInterpolator implements Interpolator {
        @Override public float getInterpolation(float input) {
            // Damped cosine: 0 at input 0, about 1.12 at 0.3 and about 1.0004 at 1, so the logo
            // overshoots its target by roughly 12 percent and then settles.
            return (float) (1.0d - Math.exp(-7d * input) * Math.cos(10.5d * input));
        }
    }
}
