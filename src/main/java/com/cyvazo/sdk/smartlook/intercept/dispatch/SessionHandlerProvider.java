package com.cyvazo.sdk.smartlook.intercept.dispatch;

import a.e.b.h;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.core.ServiceLocator;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the session handler from ServiceLocator; RequestDispatcher passes the single INSTANCE
 * when it builds its session handler property.
 */
final class SessionHandlerProvider extends h implements a.e.a.a_2 {
    public static final SessionHandlerProvider INSTANCE = new SessionHandlerProvider();

    SessionHandlerProvider() {
        super(0);
    }

    @Override
    public final Object a() {
        // Forwards to invoke(), so both entry points return the same handler.
        return invoke();
    }

    @NotNull
    public final SessionHandler invoke() {
        return ServiceLocator.Companion.getSessionHandler();
    }
}
