package com.cyvazo.sdk.smartlook.intercept.dispatch;

import a.e.b.h;

import com.cyvazo.sdk.smartlook.analytics.event.TrackingHandler;
import com.cyvazo.sdk.smartlook.core.ServiceLocator;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the tracking handler from ServiceLocator; RequestDispatcher passes the single INSTANCE
 * when it builds its tracker property.
 */
final class TrackerProvider extends h implements a.e.a.a_2 {
    public static final TrackerProvider INSTANCE = new TrackerProvider();

    TrackerProvider() {
        super(0);
    }

    @Override
    public final Object a() {
        // Forwards to invoke(), so both entry points return the same handler.
        return invoke();
    }

    @NotNull
    public final TrackingHandler invoke() {
        return ServiceLocator.Companion.getTrackingHandler();
    }
}
