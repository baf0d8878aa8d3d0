/*
 * Zero-argument function object, shared as INSTANCE, that returns the session handler from the
 * service locator on each invoke, so a lazy delegate can defer that lookup until first use.
 */
package com.cyvazo.sdk.smartlook.analytics.diagnostics;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class SessionHandlerProvider extends Lambda implements Function0 {
    public static final SessionHandlerProvider INSTANCE = new SessionHandlerProvider();

    @Override
    public final Object invoke() {
        return createSessionHandler();
    }

    @NotNull
    public final SessionHandler createSessionHandler() {
        return ServiceLocator.Services.getSessionHandler();
    }

    SessionHandlerProvider() {
        // Arity 0 matches Function0.
        super(0);
    }
}
