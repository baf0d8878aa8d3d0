package com.cyvazo.sdk.smartlook;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.diagnostics.CrashHandler;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.webview.JsonUtils;
import com.cyvazo.sdk.smartlook.webview.PreferenceStorage;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the static calls of Smartlook do.
 */
public final class SmartlookCore {
    private String apiKey;
    private int frameRate = 2;
    private boolean debugSelectors = false;
    private CrashHandler crashHandler;
    /**
     * Ids of the running timed events by event name.
     */
    private final HashMap<String, String> timedEventIds = new HashMap<>();

    // Setup

    /** setupAndStartRecording */
    public void a(String apiKey, boolean nowait, int frameRate) {
        setup(apiKey, null, nowait, frameRate, true);
    }

    /** setup */
    public void a(String apiKey, Activity activity, boolean nowait, int frameRate) {
        setup(apiKey, activity, nowait, frameRate, false);
    }

    /** init */
    public void b(String apiKey, boolean nowait, int frameRate) {
        setup(apiKey, null, nowait, frameRate, true);
    }

    /** initPassive */
    public void c(String apiKey, boolean nowait, int frameRate) {
        setup(apiKey, null, nowait, frameRate, false);
    }

    /** initIrregular */
    public void a(String apiKey, boolean nowait, Activity activity, int frameRate) {
        setup(apiKey, activity, nowait, frameRate, true);
    }

    /** initIrregularPassive */
    public void b(String apiKey, boolean nowait, Activity activity, int frameRate) {
        setup(apiKey, activity, nowait, frameRate, false);
    }

    /**
     * The first setup wins. The session handler is told a given activity has started, as it may
     * be running already; its own start, if still to come, counts once.
     */
    private synchronized void setup(String apiKey, Activity activity, boolean nowait, int frameRate, boolean record) {
        if (k()) return;
        this.apiKey = apiKey;
        this.frameRate = frameRate;
        Application application = activity != null ? activity.getApplication() : ServiceLocator.getApplication();
        ServiceLocator.setApplication(application);
        SessionHandler sessionHandler = ServiceLocator.provideSessionHandler();
        application.registerActivityLifecycleCallbacks(sessionHandler);
        if (activity != null) {
            sessionHandler.onActivityStarted(activity);
        }
        if (record) {
            ServiceLocator.recordingHandler().startRecording(nowait ? 0 : SessionTimeouts.instance.getStartDelay());
        }
    }

    /** Set up yet. */
    public boolean k() {
        return apiKey != null;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /** isRecording */
    public boolean f() {
        return ServiceLocator.recordingHandler().isRecording();
    }

    // Sensitive mode and blacklist

    public void a(int color) {
        ServiceLocator.recordingHandler().setFullscreenSensitiveMode(true, color);
    }

    public void g() {
        ServiceLocator.recordingHandler().setFullscreenSensitiveMode(false, 0);
    }

    public boolean h() {
        return ServiceLocator.recordingHandler().isFullscreenSensitiveMode();
    }

    public void a(View view) {
        ServiceLocator.recordingHandler().registerBlacklistedView(view, true);
    }

    public void a(List<View> views) {
        for (View view : views) a(view);
    }

    public void b(View view) {
        ServiceLocator.recordingHandler().registerBlacklistedView(view, false);
    }

    public void b(List<View> views) {
        for (View view : views) b(view);
    }

    public void a(Class type) {
        ServiceLocator.recordingHandler().registerBlacklistedClass(type, true);
    }

    public void e(List<Class<?>> types) {
        for (Class<?> type : types) a(type);
    }

    public void b(Class type) {
        ServiceLocator.recordingHandler().registerBlacklistedClass(type, false);
    }

    public void f(List<Class<?>> types) {
        for (Class<?> type : types) b(type);
    }

    public void b(int color) {
        ServiceLocator.recordingHandler().setBlacklistColor(color);
    }

    // User

    public void a(String userIdentifier) {
        PreferenceStorage.saveUserIdentifier(userIdentifier);
    }

    public void a(String userIdentifier, JSONObject properties) {
        a(userIdentifier);
        tracker().updateProperties(properties, false);
    }

    public void a(String userIdentifier, Bundle properties) {
        a(userIdentifier, JsonUtils.fromBundle(properties));
    }

    // Events

    public void b(String eventName) {
        c(eventName, (JSONObject) null);
    }

    /**
     * Stops the timed event of that name when one runs; tracks a plain event otherwise.
     */
    public void c(String eventName, JSONObject properties) {
        String timedEventId;
        synchronized (timedEventIds) {
            timedEventId = timedEventIds.remove(eventName);
        }
        if (timedEventId != null && tracker().hasTimedEvent(timedEventId)) {
            tracker().stopTimedEvent(timedEventId, properties);
        } else {
            tracker().trackEvent(eventName, properties);
        }
    }

    public void c(String eventName, Bundle properties) {
        c(eventName, JsonUtils.fromBundle(properties));
    }

    public void a(String eventName, String key, String value) {
        c(eventName, property(key, value));
    }

    public void a(String eventName, String value) {
        a(eventName, "value", value);
    }

    public void b(String eventName, JSONObject properties) {
        String id = tracker().startTimedEvent(eventName, properties);
        if (id == null) return;
        synchronized (timedEventIds) {
            timedEventIds.put(eventName, id);
        }
    }

    public void b(String eventName, Bundle properties) {
        b(eventName, JsonUtils.fromBundle(properties));
    }

    // Global properties

    public void a(JSONObject properties, boolean immutable) {
        tracker().updateProperties(properties, immutable);
    }

    public void a(Bundle properties, boolean immutable) {
        a(JsonUtils.fromBundle(properties), immutable);
    }

    public void a(String key, String value, boolean immutable) {
        a(property(key, value), immutable);
    }

    public void c(String key) {
        tracker().removeProperty(key);
    }

    public void i() {
        tracker().clearProperties();
    }

    // Settings

    /**
     * Installs the one crash handler, or puts the handler it replaced back.
     */
    public synchronized void c(boolean enabled) {
        if (enabled && crashHandler == null) {
            crashHandler = new CrashHandler();
            crashHandler.install();
        } else if (!enabled && crashHandler != null) {
            crashHandler.uninstall();
            crashHandler = null;
        }
    }

    public void c(int server) {
        ServiceLocator.sessionApi().setServerId(server);
    }

    public void d(boolean enabled) {
        debugSelectors = enabled;
    }

    public boolean j() {
        return debugSelectors;
    }

    private static EventTracker tracker() {
        return ServiceLocator.eventTracker();
    }

    private static JSONObject property(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
