/*
 * Holds the state behind the static calls: the API key, the frame rate, the selector-debug flag,
 * the crash handler and the ids of running timed events. Setup stores the key once, puts the
 * application into the service locator, registers the session handler for activity lifecycle
 * callbacks and may schedule recording. The other calls forward to the recording handler, the
 * event tracker, preference storage or the session API, all found through the service locator. A
 * non-null API key marks setup as done.
 */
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
    /**
     * Used until setup stores another; capture runs every 1000 / rate ms, so 2 gives a frame every
     * 500 ms.
     */
    private int frameRate = 2;
    private boolean debugSelectors = false;
    private CrashHandler crashHandler;
    /**
     * Ids of the running timed events by event name.
     */
    private final HashMap<String, String> timedEventIds = new HashMap<>();

    // Setup

    public void setupAndStartRecording(String apiKey, boolean nowait, int frameRate) {
        // All six public setup variants funnel into the private setup and differ only in the
        // activity and the record flag. Pairs with equal arguments behave the same, as init and
        // setupAndStartRecording do.
        setup(apiKey, null, nowait, frameRate, true);
    }

    public void setup(String apiKey, Activity activity, boolean nowait, int frameRate) {
        setup(apiKey, activity, nowait, frameRate, false);
    }

    public void init(String apiKey, boolean nowait, int frameRate) {
        setup(apiKey, null, nowait, frameRate, true);
    }

    public void initPassive(String apiKey, boolean nowait, int frameRate) {
        setup(apiKey, null, nowait, frameRate, false);
    }

    public void initIrregular(String apiKey, boolean nowait, Activity activity, int frameRate) {
        setup(apiKey, activity, nowait, frameRate, true);
    }

    public void initIrregularPassive(String apiKey, boolean nowait, Activity activity, int frameRate) {
        setup(apiKey, activity, nowait, frameRate, false);
    }

    /**
     * The first setup wins. The session handler is told a given activity has started, as it may
     * be running already; its own start, if still to come, counts once.
     */
    private synchronized void setup(String apiKey, Activity activity, boolean nowait, int frameRate, boolean record) {
        // Any later call returns here, even with another key or frame rate, so the first values
        // stay.
        if (isSetUp()) return;
        this.apiKey = apiKey;
        this.frameRate = frameRate;
        // Without an activity, the application is whatever the service locator already holds; it
        // is stored back either way so later lookups see it.
        Application application = activity != null ? activity.getApplication() : ServiceLocator.getApplication();
        ServiceLocator.setApplication(application);
        SessionHandler sessionHandler = ServiceLocator.provideSessionHandler();
        // Registered before the given activity is reported, so later starts arrive as callbacks;
        // the session handler ignores this activity's own start when it follows.
        application.registerActivityLifecycleCallbacks(sessionHandler);
        if (activity != null) {
            sessionHandler.onActivityStarted(activity);
        }
        if (record) {
            // With nowait the first frame is scheduled with no delay, otherwise after the
            // configured start delay; recording reads as on from this call.
            ServiceLocator.recordingHandler().startRecording(nowait ? 0 : SessionTimeouts.instance.getStartDelay());
        }
    }

    public boolean isSetUp() {
        // Keyed on apiKey alone, so setup with a null key leaves the core unset and lets another
        // setup run.
        return apiKey != null;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isRecording() {
        return ServiceLocator.recordingHandler().isRecording();
    }

    // Sensitive mode and blacklist

    public void startFullscreenSensitiveMode(int color) {
        ServiceLocator.recordingHandler().setFullscreenSensitiveMode(true, color);
    }

    public void stopFullscreenSensitiveMode() {
        ServiceLocator.recordingHandler().setFullscreenSensitiveMode(false, 0);
    }

    public boolean isFullscreenSensitiveModeActive() {
        return ServiceLocator.recordingHandler().isFullscreenSensitiveMode();
    }

    public void registerBlacklistedView(View view) {
        ServiceLocator.recordingHandler().registerBlacklistedView(view, true);
    }

    public void registerBlacklistedViews(List<View> views) {
        // Each view is registered in turn; a view listed twice is kept once, because the handler
        // stores views in a set.
        for (View view : views) registerBlacklistedView(view);
    }

    public void unregisterBlacklistedView(View view) {
        ServiceLocator.recordingHandler().registerBlacklistedView(view, false);
    }

    public void unregisterBlacklistedViews(List<View> views) {
        for (View view : views) unregisterBlacklistedView(view);
    }

    public void registerBlacklistedClass(Class type) {
        ServiceLocator.recordingHandler().registerBlacklistedClass(type, true);
    }

    public void registerBlacklistedClasses(List<Class<?>> types) {
        for (Class<?> type : types) registerBlacklistedClass(type);
    }

    public void unregisterBlacklistedClass(Class type) {
        ServiceLocator.recordingHandler().registerBlacklistedClass(type, false);
    }

    public void unregisterBlacklistedClasses(List<Class<?>> types) {
        for (Class<?> type : types) unregisterBlacklistedClass(type);
    }

    public void setBlacklistedItemsColor(int color) {
        ServiceLocator.recordingHandler().setBlacklistColor(color);
    }

    // User

    public void setUserIdentifier(String userIdentifier) {
        PreferenceStorage.saveUserIdentifier(userIdentifier);
    }

    public void setUserIdentifier(String userIdentifier, JSONObject properties) {
        setUserIdentifier(userIdentifier);
        // The identifier is saved first, then the properties join the tracker's global properties
        // as mutable ones, exactly as setGlobalEventProperties(properties, false) does.
        tracker().updateProperties(properties, false);
    }

    public void setUserIdentifier(String userIdentifier, Bundle properties) {
        setUserIdentifier(userIdentifier, JsonUtils.fromBundle(properties));
    }

    // Events

    public void trackCustomEvent(String eventName) {
        trackCustomEvent(eventName, (JSONObject) null);
    }

    /**
     * Stops the timed event of that name when one runs; tracks a plain event otherwise.
     */
    public void trackCustomEvent(String eventName, JSONObject properties) {
        String timedEventId;
        // The id is removed under the map's lock before the tracker is asked, so two threads
        // ending the same name get at most one id between them; the other tracks a plain event.
        synchronized (timedEventIds) {
            timedEventId = timedEventIds.remove(eventName);
        }
        // An id the tracker no longer reports as running falls back to a plain event of that name.
        if (timedEventId != null && tracker().hasTimedEvent(timedEventId)) {
            tracker().stopTimedEvent(timedEventId, properties);
        } else {
            tracker().trackEvent(eventName, properties);
        }
    }

    public void trackCustomEvent(String eventName, Bundle properties) {
        trackCustomEvent(eventName, JsonUtils.fromBundle(properties));
    }

    public void trackCustomEvent(String eventName, String key, String value) {
        // For example, trackCustomEvent("hello_tapped", "name", "Ada") sends the properties
        // {"name":"Ada"}.
        trackCustomEvent(eventName, property(key, value));
    }

    public void track(String eventName, String value) {
        // This goes through trackCustomEvent, so it too ends a running timed event of the same
        // name.
        trackCustomEvent(eventName, "value", value);
    }

    public void startTimedCustomEvent(String eventName, JSONObject properties) {
        String id = tracker().startTimedEvent(eventName, properties);
        // A null id stores nothing, so a later trackCustomEvent of that name tracks a plain event.
        if (id == null) return;
        synchronized (timedEventIds) {
            // A second start before the first is tracked overwrites the id; the earlier timed
            // event stays in the tracker with no id kept here.
            timedEventIds.put(eventName, id);
        }
    }

    public void startTimedCustomEvent(String eventName, Bundle properties) {
        startTimedCustomEvent(eventName, JsonUtils.fromBundle(properties));
    }

    // Global properties

    public void setGlobalEventProperties(JSONObject properties, boolean immutable) {
        tracker().updateProperties(properties, immutable);
    }

    public void setGlobalEventProperties(Bundle properties, boolean immutable) {
        setGlobalEventProperties(JsonUtils.fromBundle(properties), immutable);
    }

    public void setGlobalEventProperty(String key, String value, boolean immutable) {
        setGlobalEventProperties(property(key, value), immutable);
    }

    public void removeGlobalEventProperty(String key) {
        tracker().removeProperty(key);
    }

    public void removeAllGlobalEventProperties() {
        tracker().clearProperties();
    }

    // Settings

    /**
     * Installs the one crash handler, or puts the handler it replaced back.
     */
    public synchronized void enableCrashlytics(boolean enabled) {
        // The method's lock makes repeated enables install only one handler, and a disable without
        // an earlier enable does nothing.
        if (enabled && crashHandler == null) {
            crashHandler = new CrashHandler();
            crashHandler.install();
        } else if (!enabled && crashHandler != null) {
            crashHandler.uninstall();
            crashHandler = null;
        }
    }

    public void changeServer(int server) {
        ServiceLocator.sessionApi().setServerId(server);
    }

    public void debugSelectors(boolean enabled) {
        // Only stored here; the recording handler reads it to log each selector it builds.
        debugSelectors = enabled;
    }

    public boolean isDebugSelectorsEnabled() {
        return debugSelectors;
    }

    private static EventTracker tracker() {
        return ServiceLocator.eventTracker();
    }

    private static JSONObject property(String key, String value) {
        // A JSONException from put is rethrown unchecked, so the one-property helpers above need
        // no try block.
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
