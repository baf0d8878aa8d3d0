/*
 * Installs a process-wide default uncaught exception handler. It logs the throwable, records a
 * crash event with the stack trace and ends the session with reason "crash". It then passes the
 * exception on to whatever handler was the default before install. The event tracker and session
 * handler are fetched lazily through provider singletons, so the service locator is first queried
 * when a crash occurs. uninstall puts back the saved handler.
 */
package com.cyvazo.sdk.smartlook.analytics.diagnostics;

import android.util.Log;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.webview.DebugLogger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CrashHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private final Lazy trackerDelegate = LazyKt.lazy(TrackerProvider.INSTANCE);
    private Thread.UncaughtExceptionHandler defaultHandler;

    private final EventTracker getTracker() {
        return (EventTracker) trackerDelegate.getValue();
    }

    private final SessionHandler getSessionHandler() {
        return (SessionHandler) sessionHandlerDelegate.getValue();
    }

    public final void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable throwable) {
                CrashHandler.this.handleUncaughtException(thread, throwable);
            }
        });
    }

    public final void uninstall() {
        Thread.UncaughtExceptionHandler previousHandler = defaultHandler;
        // If no handler was set before install, this one stays installed; the saved field is
        // cleared either way.
        if (previousHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }

        defaultHandler = null;
    }

    private final void handleUncaughtException(Thread thread, Throwable throwable) {
        DebugLogger.logException(-1, TAG, throwable);
        getTracker().trackCrash(Log.getStackTraceString(throwable));
        getSessionHandler().endSession("crash");
        Thread.UncaughtExceptionHandler previousHandler = defaultHandler;
        // Chaining after reporting keeps the earlier handler's normal crash handling in place.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }

    }

    /**
     * Like the other fields, this is initialized in textual order at construction, so its place
     * after the methods changes nothing.
     */
    private final Lazy sessionHandlerDelegate = LazyKt.lazy(SessionHandlerProvider.INSTANCE);

    public static final CrashHandler.Companion Companion = new CrashHandler.Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
