/*
 * Starts the app as a launcher would under Robolectric. It runs SplashActivity, advances the main
 * looper so the splash can start its next screen, and builds whatever activity the splash's intent
 * names. It then prints the text of all views and renders the entire page, including the part past
 * the screen, to target/screen.png.
 */
package com.example.yfclockwatchdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the launcher does it: `mvn -q test -Dtest=AppStart`. Prints the dashboard's text
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets anything the splash posts on the main looper within three seconds run, including a
        // delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The target is taken from the started intent, not hard-coded, so it follows whatever the
        // splash opens.
        Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity dashboard = Robolectric.buildActivity(opened, next).setup().get();
        View root = dashboard.getWindow().getDecorView();
        System.out.println(TestSupport.allText(root));
        // The whole page, below the fold too: the scroll view's column, drawn at 1080 px wide.
        View page = TestSupport.views(root, ScrollView.class).get(0).getChildAt(0);
        // Exact width with unspecified height makes the column measure its full length instead of
        // being cut to the screen.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(page.getMeasuredWidth(), page.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap is transparent, so it is filled white first.
        bitmap.eraseColor(Color.WHITE);
        page.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
