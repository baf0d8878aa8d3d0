/*
 * Reports the application's current configuration orientation in the same 0 portrait, 1 landscape
 * scheme that Orientation.toSimpleOrientation uses.
 */
package com.cyvazo.sdk.smartlook.util;

import android.content.res.Configuration;

import com.cyvazo.sdk.smartlook.di.ServiceLocator;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * 0 in portrait, 1 in landscape, null when the orientation is not known.
     */
    public static Integer getCurrentOrientation() {
        // An undefined orientation or any other configuration value gives null, and getApplication
        // can throw when no application is found.
        switch (ServiceLocator.getApplication().getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return 0;
            case Configuration.ORIENTATION_LANDSCAPE:
                return 1;
            default:
                return null;
        }
    }
}
