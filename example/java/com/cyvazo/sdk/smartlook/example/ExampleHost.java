/*
 * Drives the sample screen under Robolectric in real time: it starts the activity, taps the name
 * field, types, taps the button, then pauses and stops the activity. Waits both sleep on the wall
 * clock and advance the paused main looper. The recording thread runs on real time, while
 * main-thread tasks posted with delays need looper time, so both must move for frames and the
 * pause task to happen.
 */
package com.cyvazo.sdk.smartlook.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvazo.sdk.smartlook.Smartlook;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: runs the sample screen under Robolectric as a user would use it, against the
 * cloud service at the system property smartlook.server.0.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    /**
     * Lets real time pass while the main looper runs what is due, the app's clock moving with it.
     */
    private static void live(long millis) throws InterruptedException {
        // The loop is bounded by wall time, not looper time; each pass advances the looper by 50
        // ms and sleeps 50 ms, so live(6000) runs about 120 passes and both clocks move about 6 s.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * The events go to the root view, whose dispatch passes them through the window callback, so
     * the recording hook sees them like a real touch.
     */
    private static void tap(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The tap lands on the view's centre in screen coordinates; a view at (0, 200) sized
        // 480×120 is tapped at (240, 260).
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        View decor = view.getRootView();
        long time = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP carries an event time 80 ms after the DOWN, making a short single tap.
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void run() throws Exception {
        // setup() drives create through resume and makes the activity visible, so views have sizes
        // and screen locations before tap reads them.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // recording starts after the start delay
        live(6000);
        tap(activity.name);
        activity.name.setText("Ada");
        live(1000);
        tap(activity.button);
        live(2000);
        // Stopping the only started activity makes the session handler post its pause and timeout
        // tasks.
        controller.pause().stop();
        // the pause delay passes: the record is saved and sent with the events
        live(7000);
        System.out.println("Dashboard: " + Smartlook.getDashboardSessionUrl());
    }
}
