/*
 * Supplies the display density as a zero-argument Kotlin function, so WebViewRects can hand
 * INSTANCE to a lazy initializer; invoke returns the DisplayUtils float boxed as an Object.
 */
package com.cyvazo.sdk.smartlook.webview;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DensityProvider extends Lambda implements Function0 {
    public static final DensityProvider INSTANCE = new DensityProvider();

    @Override
    public final Object invoke() {
        return this.getDensity();
    }

    public final float getDensity() {
        return DisplayUtils.getDensity();
    }

    DensityProvider() {
        super(0);
    }
}
