/*
 * Stateless zero-argument function that RequestDispatcher gives to LazyKt.lazy, so the event
 * tracker is fetched from ServiceLocator.Services only when first needed.
 */
package com.cyvazo.sdk.smartlook.intercept.dispatch;

import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class TrackerProvider extends Lambda implements Function0 {
    public static final TrackerProvider INSTANCE = new TrackerProvider();

    TrackerProvider() {
        // Arity 0 matches the Function0 contract of invoke.
        super(0);
    }

    @NotNull
    @Override
    public final EventTracker invoke() {
        return ServiceLocator.Services.getEventTracker();
    }
}
