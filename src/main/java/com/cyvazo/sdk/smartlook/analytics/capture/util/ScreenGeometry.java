/*
 * Reads the default display's full pixel size through the context's DisplayManager and halves it
 * into an even-sided video size, while the static applyDensity converts density-independent rects.
 * A missing display gives a null screen size and a 0x0 video size.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * The screen's real size and the video size derived from it.
 */
public final class ScreenGeometry {
    private final Context context;

    public ScreenGeometry(Context context) {
        this.context = context;
    }

    /**
     * Scales a rect given in density-independent pixels to pixels, in place.
     */
    public static void applyDensity(Rect rect, float density) {
        // Each edge is cast to int, which drops the fraction: left 10 at density 2.625 becomes 26.
        rect.set((int) (rect.left * density), (int) (rect.top * density),
                (int) (rect.right * density), (int) (rect.bottom * density));
    }

    public Point getScreenSize() {
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) return null;
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Half the screen size, rounded down to even numbers: 1080x1920 gives 540x960.
     */
    public VideoSize getVideoSize() {
        Point screen = getScreenSize();
        if (screen == null) return new VideoSize(0, 0);
        // An odd half loses one: 1082x2340 halves to 541x1170, which rounds to 540x1170.
        return new VideoSize(screen.x / 2 / 2 * 2, screen.y / 2 / 2 * 2);
    }
}
