/*
 * Turns the outcome of an intercepted network call into an InterceptedRequest record and passes it
 * first to a session handler and then to an event tracker. Both are looked up from
 * ServiceLocator.Services on first use through lazy delegates. onSuccess and onError differ only
 * in the status string, "ok" or "error", that they hand to dispatch. A failure from the tracker is
 * logged and swallowed, while one from the session handler reaches the caller and skips tracking.
 */
package com.cyvazo.sdk.smartlook.intercept.dispatch;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.intercept.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.intercept.parser.RequestParser;
import com.cyvazo.sdk.smartlook.webview.DebugLogger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;

public final class RequestDispatcher {
    // Reflection metadata of the two lazily resolved delegated properties.
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RequestDispatcher.class), "sessionHandler", "getSessionHandler()Lcom/cyvazo/sdk/smartlook/analytics/SessionHandler;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RequestDispatcher.class), "tracker", "getTracker()Lcom/cyvazo/sdk/smartlook/analytics/events/EventTracker;"))};
    @NotNull
    private final Lazy sessionHandlerDelegate = LazyKt.lazy(SessionHandlerProvider.INSTANCE);
    @NotNull
    private final Lazy trackerDelegate = LazyKt.lazy(TrackerProvider.INSTANCE);
    public static final Companion Companion = new Companion(null);
    private static final String TAG = RequestDispatcher.class.getSimpleName();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @NotNull
    public final SessionHandler getSessionHandler() {
        return (SessionHandler) this.sessionHandlerDelegate.getValue();
    }

    @NotNull
    public final EventTracker getTracker() {
        return (EventTracker) this.trackerDelegate.getValue();
    }

    public final void onSuccess(long time, long duration, @NotNull RequestParser requestParser) {
        Intrinsics.checkParameterIsNotNull(requestParser, "requestParser");
        dispatch(time, duration, "ok", requestParser);
    }

    public final void onError(long time, long duration, @NotNull RequestParser requestParser) {
        Intrinsics.checkParameterIsNotNull(requestParser, "requestParser");
        dispatch(time, duration, "error", requestParser);
    }

    /**
     * The record reads url, headers, protocol, initiator, status code and cached flag from the
     * parser at this moment, so whatever the parser returns now is what both receivers get.
     */
    private final void dispatch(long time, long duration, String status, RequestParser requestParser) {
        InterceptedRequest interceptedRequest = new InterceptedRequest(time, duration, status, requestParser);
        getSessionHandler().recordRequest(interceptedRequest);
        try {
            getTracker().trackNetworkRequest(interceptedRequest);
        } catch (Exception exception) {
            DebugLogger.log(-1, TAG, exception);
        }
    }
}
