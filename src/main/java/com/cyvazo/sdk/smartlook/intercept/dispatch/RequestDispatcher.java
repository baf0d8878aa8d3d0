package com.cyvazo.sdk.smartlook.intercept.dispatch;

import a.e.b.g;
import a.e.b.k;
import a.e.b.m;
import a.e_2;
import a.f_2;
import a.g.e;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.event.TrackingHandler;
import com.cyvazo.sdk.smartlook.intercept.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.intercept.parser.RequestParser;
import com.cyvazo.sdk.smartlook.webview.DebugLogger;

import org.jetbrains.annotations.NotNull;

/**
 * Turns one finished intercepted call into an InterceptedRequest and hands it to the session
 * handler and then the tracker.
 */
public final class RequestDispatcher {
    // Reflection metadata of the two lazily resolved delegated properties.
    static final e[] delegatedProperties = {(e) m.a(new k(m.a(RequestDispatcher.class), "sessionHandler", "getSessionHandler()Lcom/cyvazo/sdk/smartlook/analytics/SessionHandler;")), (e) m.a(new k(m.a(RequestDispatcher.class), "tracker", "getTracker()Lcom/cyvazo/sdk/smartlook/analytics/event/TrackingHandler;"))};
    @NotNull
    private final e_2 sessionHandlerDelegate = f_2.a((a.e.a.a_2) SessionHandlerProvider.INSTANCE);
    @NotNull
    private final e_2 trackerDelegate = f_2.a((a.e.a.a_2) TrackerProvider.INSTANCE);
    public static final Companion Companion = new Companion(null);
    private static final String TAG = RequestDispatcher.class.getSimpleName();

    public static final class Companion {
        private Companion() {
        }

        public Companion(a.e.b.e marker) {
            this();
        }
    }

    @NotNull
    public final SessionHandler getSessionHandler() {
        return (SessionHandler) this.sessionHandlerDelegate.a();
    }

    @NotNull
    public final TrackingHandler getTracker() {
        return (TrackingHandler) this.trackerDelegate.a();
    }

    /**
     * Differs from onError only in the status string stored on the record, "ok" here.
     */
    public final void onSuccess(long time, long duration, @NotNull RequestParser requestParser) {
        g.b(requestParser, "requestParser");
        dispatch(time, duration, "ok", requestParser);
    }

    /**
     * Differs from onSuccess only in the status string stored on the record, "error" here.
     */
    public final void onError(long time, long duration, @NotNull RequestParser requestParser) {
        g.b(requestParser, "requestParser");
        dispatch(time, duration, "error", requestParser);
    }

    private final void dispatch(long time, long duration, String status, RequestParser requestParser) {
        InterceptedRequest interceptedRequest = new InterceptedRequest(time, duration, status, requestParser);
        // Recording on the session runs first and is not guarded, so an exception here propagates
        // to the caller and tracking is skipped.
        getSessionHandler().recordRequest(interceptedRequest);
        // A tracking failure is logged and swallowed, so the session record above is kept and the
        // caller never sees the exception.
        try {
            getTracker().trackNetworkRequest(interceptedRequest);
        } catch (Exception exception) {
            String tag = TAG;
            g.a(tag, "TAG");
            DebugLogger.log(-1, tag, (Throwable) exception);
        }
    }
}
