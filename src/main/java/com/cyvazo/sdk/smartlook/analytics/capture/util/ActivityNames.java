/*
 * Static helpers that name an activity by its class's simple name, which is empty for an anonymous
 * class, and that read a view's on-screen position in pixels into a fresh array on each call.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public final class ActivityNames {
    private ActivityNames() {
    }

    public static String getName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * The view's top left corner on the screen.
     */
    public static Point getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }
}
