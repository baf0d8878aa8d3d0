/*
 * Finds an activity's content root, but returns null when the activity has no window yet rather
 * than asking it for a view.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.util;

import android.app.Activity;
import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * The activity's content view, or null before it has one.
     */
    public static View getActivityRoot(Activity activity) {
        if (activity.getWindow() == null) return null;
        return activity.findViewById(android.R.id.content);
    }
}
