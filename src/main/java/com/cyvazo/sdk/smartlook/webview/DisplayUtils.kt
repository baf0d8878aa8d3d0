/*
 * Reads the application's display density, the factor that ScreenGeometry.applyDensity takes.
 */
package com.cyvazo.sdk.smartlook.webview

import com.cyvazo.sdk.smartlook.di.ServiceLocator

object DisplayUtils {

    @JvmStatic
    fun getDensity(): Float = ServiceLocator.getApplication().resources.displayMetrics.density
}
