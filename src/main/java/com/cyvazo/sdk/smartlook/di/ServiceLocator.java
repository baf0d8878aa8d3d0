/*
 * Static registry of the SDK's singletons. Each getter is synchronized on the class, so concurrent
 * first calls still build only one instance. The application comes from setApplication or is found
 * by reflection on first need. ScreenGeometry keeps whichever application it received first, so
 * setApplication has to come before any screen query. The unsynchronized getters only forward to
 * synchronized ones.
 */
package com.cyvazo.sdk.smartlook.di;

import android.app.Application;

import com.cyvazo.sdk.smartlook.SmartlookCore;
import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.capture.RecordingHandler;
import com.cyvazo.sdk.smartlook.analytics.capture.util.ScreenGeometry;
import com.cyvazo.sdk.smartlook.analytics.capture.util.VideoSize;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.api.handlers.SessionApiHandler;
import com.cyvazo.sdk.smartlook.api.handlers.UploadApiHandler;

/**
 * Hands out the SDK's singletons, each made on first use.
 */
public final class ServiceLocator {
    private static Application application;
    private static SmartlookCore smartlookCore;
    private static SessionHandler sessionHandler;
    private static EventTracker eventTracker;
    private static RecordingHandler recordingHandler;
    private static SessionApiHandler sessionApiHandler;
    private static UploadApiHandler uploadApiHandler;
    private static ScreenGeometry screenGeometry;

    private ServiceLocator() {
    }

    /**
     * The application set at setup or, before it, the one the process runs.
     */
    public static synchronized Application getApplication() {
        if (application == null) {
            try {
                // ActivityThread.currentApplication is reached by reflection. Any reflection
                // failure becomes an IllegalStateException, and a null result is returned as is
                // and looked up again on the next call.
                application = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("No application", e);
            }
        }
        return application;
    }

    public static synchronized void setApplication(Application app) {
        // Replaces the application for later calls; objects already built keep the application
        // they were given.
        application = app;
    }

    public static synchronized SmartlookCore smartlookCore() {
        if (smartlookCore == null) smartlookCore = new SmartlookCore();
        return smartlookCore;
    }

    public static synchronized SessionHandler provideSessionHandler() {
        if (sessionHandler == null) sessionHandler = new SessionHandler();
        return sessionHandler;
    }

    public static synchronized EventTracker eventTracker() {
        if (eventTracker == null) eventTracker = new EventTracker();
        return eventTracker;
    }

    public static synchronized RecordingHandler recordingHandler() {
        if (recordingHandler == null) recordingHandler = new RecordingHandler();
        return recordingHandler;
    }

    public static synchronized SessionApiHandler sessionApi() {
        if (sessionApiHandler == null) sessionApiHandler = new SessionApiHandler();
        return sessionApiHandler;
    }

    public static synchronized UploadApiHandler provideUploadApiHandler() {
        if (uploadApiHandler == null) uploadApiHandler = new UploadApiHandler();
        return uploadApiHandler;
    }

    public static UploadApiHandler uploadHandler() {
        return provideUploadApiHandler();
    }

    public static synchronized ScreenGeometry getScreenInfo() {
        // Built once, with the application of the first call.
        if (screenGeometry == null) screenGeometry = new ScreenGeometry(getApplication());
        return screenGeometry;
    }

    public static VideoSize getVideoConfig() {
        // Not cached: the display is read again on each call, so the result follows the display's
        // current size.
        return getScreenInfo().getVideoSize();
    }

    /**
     * Alias getters that reach the same shared instances.
     */
    public static final class Services {
        private Services() {
        }

        public static SessionHandler getSessionHandler() {
            return provideSessionHandler();
        }

        public static EventTracker getEventTracker() {
            return eventTracker();
        }
    }
}
