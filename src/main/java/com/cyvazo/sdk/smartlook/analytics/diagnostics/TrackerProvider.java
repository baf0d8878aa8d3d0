/*
 * Zero-argument function object, shared as INSTANCE, that returns the event tracker from the
 * service locator on each invoke, letting a lazy delegate postpone the lookup.
 */
package com.cyvazo.sdk.smartlook.analytics.diagnostics;

import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class TrackerProvider extends Lambda implements Function0 {
    public static final TrackerProvider INSTANCE = new TrackerProvider();

    @Override
    public final Object invoke() {
        return createTracker();
    }

    @NotNull
    public final EventTracker createTracker() {
        return ServiceLocator.Services.getEventTracker();
    }

    TrackerProvider() {
        // Arity 0 matches Function0.
        super(0);
    }
}
