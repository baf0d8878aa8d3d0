/*
 * Answers a feature lookup with the default Display, taken from the application's DisplayManager,
 * for SCREEN_CAPTURE and with null for any other code.
 */
package com.cyvazo.sdk.smartlook.analytics.core.support;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.cyvazo.sdk.smartlook.di.ServiceLocator;

/**
 * Looks up what a feature needs on this device.
 */
public final class FeatureSupport {
    public static final int SCREEN_CAPTURE = 1;

    private FeatureSupport() {
    }

    /**
     * For screen capture, the default display; null when the device has none or the feature is
     * unknown.
     */
    public static Object lookup(int feature) {
        if (feature != SCREEN_CAPTURE) return null;
        // ServiceLocator.getApplication can throw IllegalStateException, and that exception
        // escapes this lookup.
        DisplayManager displayManager = (DisplayManager) ServiceLocator.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        return displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }
}
