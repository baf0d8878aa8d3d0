/*
 * Stateless zero-argument function that RequestDispatcher gives to LazyKt.lazy, so the session
 * handler is fetched from ServiceLocator.Services only when first needed; one shared INSTANCE is
 * enough.
 */
package com.cyvazo.sdk.smartlook.intercept.dispatch;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class SessionHandlerProvider extends Lambda implements Function0 {
    public static final SessionHandlerProvider INSTANCE = new SessionHandlerProvider();

    SessionHandlerProvider() {
        // Arity 0 matches the Function0 contract of invoke.
        super(0);
    }

    @NotNull
    @Override
    public final SessionHandler invoke() {
        return ServiceLocator.Services.getSessionHandler();
    }
}
