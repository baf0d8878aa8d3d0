package com.cyvazo.sdk.smartlook;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import com.cyvazo.sdk.smartlook.di.ServiceLocator;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * This is an entrypoint class used for changing Smartlook settings.
 */
@SuppressWarnings({"unused", "JavadocReference"})
public final class Smartlook {

    // Resolved once when the class is first loaded. Every static entry point below delegates to
    // this one shared instance.
    private static final SmartlookCore core = ServiceLocator.smartlookCore();

    // This class has only static members, so no instances are made.
    private Smartlook() {
    }

    /**
     * Setup SDK with given apiKey and start recording. The frame rate defaults to 2.
     *
     * @param apiKey Smartlook API key of your app
     */
    public static void setupAndStartRecording(@NotNull String apiKey) throws IOException {
        // The defaults are nowait false and frame rate 2. All setupAndStartRecording overloads
        // reach this three-argument core call, while setup uses a four-argument call with an
        // activity slot.
        core.setupAndStartRecording(apiKey, false, 2);
    }

    /**
     * Setup SDK with given apiKey and start recording.
     *
     * @param apiKey    Smartlook API key of your app
     * @param frameRate Recording frame rate
     */
    public static void setupAndStartRecording(@NonNull String apiKey, int frameRate) throws IOException {
        core.setupAndStartRecording(apiKey, false, frameRate);
    }

    /**
     * Setup SDK with given apiKey and start recording. The frame rate defaults to 2.
     *
     * @param apiKey Smartlook API key of your app
     * @param nowait No-wait flag passed to the SDK core
     */
    public static void setupAndStartRecording(@NonNull String apiKey, boolean nowait) throws IOException {
        core.setupAndStartRecording(apiKey, nowait, 2);
    }

    /**
     * Setup SDK with given apiKey and start recording.
     *
     * @param apiKey    Smartlook API key of your app
     * @param nowait    No-wait flag passed to the SDK core
     * @param frameRate Recording frame rate
     */
    public static void setupAndStartRecording(@NonNull String apiKey, boolean nowait, int frameRate) throws IOException {
        core.setupAndStartRecording(apiKey, nowait, frameRate);
    }

    /**
     * Setup SDK with given apiKey. The frame rate defaults to 2.
     *
     * @param apiKey Smartlook API key of your app
     */
    public static void setup(@NotNull String apiKey) throws IOException {
        // The activity slot is null here. The setup overloads that take an Activity pass it
        // through the same four-argument call.
        core.setup(apiKey, null, false, 2);
    }

    /**
     * Setup SDK with given apiKey.
     *
     * @param apiKey    Smartlook API key of your app
     * @param frameRate Recording frame rate
     */
    public static void setup(@NonNull String apiKey, int frameRate) throws IOException {
        core.setup(apiKey, null, false, frameRate);
    }

    /**
     * Setup SDK with given apiKey. The frame rate defaults to 2.
     *
     * @param apiKey  Smartlook API key of your app
     * @param nowait  No-wait flag passed to the SDK core
     */
    public static void setup(@NonNull String apiKey, boolean nowait) throws IOException {
        core.setup(apiKey, null, nowait, 2);
    }

    /**
     * Setup SDK with given apiKey.
     *
     * @param apiKey    Smartlook API key of your app
     * @param nowait    No-wait flag passed to the SDK core
     * @param frameRate Recording frame rate
     */
    public static void setup(@NonNull String apiKey, boolean nowait, int frameRate) throws IOException {
        core.setup(apiKey, null, nowait, frameRate);
    }

    /**
     * Setup SDK with given apiKey and activity. The frame rate defaults to 2.
     *
     * @param apiKey   Smartlook API key of your app
     * @param activity Activity passed to the SDK setup
     */
    public static void setup(@NotNull String apiKey, @NotNull Activity activity) throws IOException {
        core.setup(apiKey, activity, false, 2);
    }

    /**
     * Setup SDK with given apiKey and activity.
     *
     * @param apiKey    Smartlook API key of your app
     * @param activity  Activity passed to the SDK setup
     * @param frameRate Recording frame rate
     */

    public static void setup(@NonNull String apiKey, @NotNull Activity activity, int frameRate) throws IOException {
        core.setup(apiKey, activity, false, frameRate);
    }

    /**
     * Setup SDK with given apiKey and activity. The frame rate defaults to 2.
     *
     * @param apiKey   Smartlook API key of your app
     * @param activity Activity passed to the SDK setup
     * @param nowait   No-wait flag passed to the SDK core
     */
    public static void setup(@NonNull String apiKey, @NotNull Activity activity, boolean nowait) throws IOException {
        core.setup(apiKey, activity, nowait, 2);
    }

    /**
     * Setup SDK with given apiKey and activity.
     *
     * @param apiKey    Smartlook API key of your app
     * @param activity  Activity passed to the SDK setup
     * @param nowait    No-wait flag passed to the SDK core
     * @param frameRate Recording frame rate
     */
    public static void setup(@NonNull String apiKey, @NotNull Activity activity, boolean nowait, int frameRate) throws IOException {
        core.setup(apiKey, activity, nowait, frameRate);
    }

    /**
     * Starts recording to Smartlook cloud. This is the common way to start user recording after you've initialized Smartlook with {@link #setupAndStartRecording} or {@link #setup(String)}).
     *
     * @see #stopRecording()
     */
    public static void startRecording() {
        // Guarded by core.isSetUp(). When it returns false, this call does nothing and reports
        // nothing to the caller.
        if (core.isSetUp()) {
            ServiceLocator.recordingHandler().startRecording();
        }
    }

    /**
     * Stops recording to Smartlook cloud. This is the common way to stop user recording after it has been started with {@link #startRecording()}.
     *
     * @see #startRecording()
     */
    public static void stopRecording() {
        // Both conditions must hold. If either is false the call is a silent no-op, so stopping is
        // guarded more strictly than starting.
        if (core.isSetUp() && ServiceLocator.recordingHandler().isRecording()) {
            ServiceLocator.recordingHandler().stopRecording();
        }
    }

    /**
     * Tests if recording is active.
     *
     * @return boolean value if recording is active
     */
    public static boolean isRecording() {
        // Read from the core. This class keeps no recording state of its own.
        return core.isRecording();
    }

    /**
     * Starts to hide sensitive information with black color overlay.
     *
     * @see #startSensitiveMode(int)
     * @see #stopSensitiveMode()
     * @see #isSensitiveModeActive()
     */
    public static void startFullscreenSensitiveMode() {
        // Black is the default overlay. The deprecated startSensitiveMode() passes the same value.
        core.startFullscreenSensitiveMode(Color.BLACK);
    }

    /**
     * Starts to hide sensitive information with your specified color overlay by param color.
     *
     * @param color custom color which will be used for hiding sensitive information
     * @see #startSensitiveMode()
     * @see #stopSensitiveMode()
     * @see #isSensitiveModeActive()
     */
    public static void startFullscreenSensitiveMode(@ColorInt int color) {
        core.startFullscreenSensitiveMode(color);
    }

    /**
     * Stops hiding sensitive information.
     *
     * @see #startSensitiveMode(int)
     * @see #startSensitiveMode()
     * @see #isSensitiveModeActive()
     */
    public static void stopFullscreenSensitiveMode() {
        // The deprecated stopSensitiveMode reaches the same core call.
        core.stopFullscreenSensitiveMode();
    }

    /**
     * Check if hiding sensitive information is active.
     *
     * @return boolean value if sensitive information is active
     * @see #startSensitiveMode()
     * @see #startSensitiveMode(int)
     * @see #stopSensitiveMode()
     */
    public static boolean isFullscreenSensitiveModeActive() {
        return core.isFullscreenSensitiveModeActive();
    }

    /**
     * Manually hide the specified view from being recorded to Smartlook cloud.
     *
     * @param view to hide from being recorded to Smartlook cloud
     * @see #unregisterBlacklistedView(View)
     * @see #registerBlacklistedViews(List)
     * @see #unregisterBlacklistedViews(List)
     * @see #registerBlacklistedClass(Class)
     * @see #registerBlacklistedClasses(List)
     * @see #unregisterBlacklistedClass(Class)
     * @see #unregisterBlacklistedClasses(List)
     * @see #setBlacklistedItemsColor(int)
     */
    public static void registerBlacklistedView(View view) {
        // The deprecated markViewAsSensitive makes the same core call.
        core.registerBlacklistedView(view);
    }

    /**
     * Manually hide list of views from being recorded to Smartlook cloud.
     *
     * @param views to hide from being recorded to Smartlook cloud
     * @see #unregisterBlacklistedView(View)
     * @see #registerBlacklistedViews(List)
     * @see #unregisterBlacklistedViews(List)
     * @see #registerBlacklistedClass(Class)
     * @see #registerBlacklistedClasses(List)
     * @see #unregisterBlacklistedClass(Class)
     * @see #unregisterBlacklistedClasses(List)
     * @see #setBlacklistedItemsColor(int)
     */
    public static void registerBlacklistedViews(List<View> views) {
        core.registerBlacklistedViews(views);
    }

    /**
     * Remove a view which has been previously added to hidden view list.
     *
     * @param view which has been previously called for hiding
     * @see #registerBlacklistedView(View)
     * @see #registerBlacklistedViews(List)
     * @see #unregisterBlacklistedViews(List)
     * @see #registerBlacklistedClass(Class)
     * @see #registerBlacklistedClasses(List)
     * @see #unregisterBlacklistedClass(Class)
     * @see #unregisterBlacklistedClasses(List)
     * @see #setBlacklistedItemsColor(int)
     */
    public static void unregisterBlacklistedView(View view) {
        core.unregisterBlacklistedView(view);
    }

    /**
     * Remove list of views which has been previously added to hidden view list.
     *
     * @param views which has been previously called for hiding
     * @see #registerBlacklistedView(View)
     * @see #registerBlacklistedViews(List)
     * @see #unregisterBlacklistedView(View)
     * @see #registerBlacklistedClass(Class)
     * @see #registerBlacklistedClasses(List)
     * @see #unregisterBlacklistedClass(Class)
     * @see #unregisterBlacklistedClasses(List)
     * @see #setBlacklistedItemsColor(int)
     */
    public static void unregisterBlacklistedViews(List<View> views) {
        core.unregisterBlacklistedViews(views);
    }

    /**
     * Add views of specific class to hidden view list, so that all views which inherit from this class will be added
     * to the hidden view list.
     *
     * @param type class of views to hide from being recorded to Smartlook cloud
     * @see #registerBlacklistedView(View)
     * @see #registerBlacklistedViews(List)
     * @see #unregisterBlacklistedView(View)
     * @see #unregisterBlacklistedViews(List)
     * @see #registerBlacklistedClasses(List)
     * @see #unregisterBlacklistedClass(Class)
     * @see #unregisterBlacklistedClasses(List)
     * @see #setBlacklistedItemsColor(int)
     */
    public static void registerBlacklistedClass(Class type) {
        core.registerBlacklistedClass(type);
    }

    /**
     * Add views of specific class to hidden view list, so that all views which inherit from this class will be added
     * to the hidden view list.
     *
     * @param types list of android.view.View inherited classes that should be included in blacklisted list
     * @see #registerBlacklistedView(View)
     * @see #registerBlacklistedViews(List)
     * @see #unregisterBlacklistedView(View)
     * @see #unregisterBlacklistedViews(List)
     * @see #registerBlacklistedClass(Class)
     * @see #unregisterBlacklistedClass(Class)
     * @see #unregisterBlacklistedClasses(List)
     * @see #setBlacklistedItemsColor(int)
     */
    public static void registerBlacklistedClasses(List<Class<?>> types) {
        core.registerBlacklistedClasses(types);
    }

    /**
     * Remove a class which has been previously added to hidden view list.
     *
     * @param type which has been previously called for hiding
     * @see #registerBlacklistedView(View)
     * @see #registerBlacklistedViews(List)
     * @see #unregisterBlacklistedView(View)
     * @see #unregisterBlacklistedViews(List)
     * @see #registerBlacklistedClass(Class)
     * @see #registerBlacklistedClasses(List)
     * @see #unregisterBlacklistedClasses(List)
     * @see #setBlacklistedItemsColor(int)
     */
    public static void unregisterBlacklistedClass(Class type) {
        core.unregisterBlacklistedClass(type);
    }

    /**
     * Remove classes which have been previously added to hidden view list.
     *
     * @param types which has been previously called for hiding
     * @see #registerBlacklistedView(View)
     * @see #registerBlacklistedViews(List)
     * @see #unregisterBlacklistedView(View)
     * @see #unregisterBlacklistedViews(List)
     * @see #registerBlacklistedClass(Class)
     * @see #registerBlacklistedClasses(List)
     * @see #unregisterBlacklistedClass(Class)
     * @see #setBlacklistedItemsColor(int)
     */
    public static void unregisterBlacklistedClasses(List<Class<?>> types) {
        core.unregisterBlacklistedClasses(types);
    }

    /**
     * Hide the specified view from being recorded, same as {@link #registerBlacklistedView(View)}.
     *
     * @param view to hide from being recorded to Smartlook cloud
     */
    @Deprecated
    public static void markViewAsSensitive(View view) {
        // Identical to registerBlacklistedView.
        core.registerBlacklistedView(view);
    }

    /**
     * Blacklisted items are hidden with a color overlay, with this method you can change the color.
     *
     * @param color custom color to blacklisted items
     */
    public static void setBlacklistedItemsColor(@ColorInt int color) {
        core.setBlacklistedItemsColor(color);
    }

    // User

    /**
     * Send your event which tracks user's identifier using a string. This is usually done after user logs in to your application.
     *
     * @param userIdentifier User's identifier
     * @see #identify(String, JSONObject)
     */
    public static void setUserIdentifier(@NonNull String userIdentifier) {
        // The deprecated identify(String) also reaches this call.
        core.setUserIdentifier(userIdentifier);
    }

    /**
     * Send your event which tracks user's identifier using a string together with its properties. This is usually done after user logs in to your application.
     *
     * @param userIdentifier User's unique identifier
     * @param properties     A JSONObject containing any properties you wish to associate with this identifier
     *                       like {"gender":"male", "city":"Warsaw", "plan":"free"}.
     * @see #identify(String)
     */
    public static void setUserIdentifier(@NonNull String userIdentifier, JSONObject properties) {
        // JSONObject and Bundle properties reach separate core overloads, picked at compile time
        // by the declared argument type.
        core.setUserIdentifier(userIdentifier, properties);
    }

    /**
     * Send your event which tracks user's identifier using a string together with its properties. This is usually done after user logs in to your application.
     *
     * @param userIdentifier User's unique identifier
     * @param properties     Bundle with properties to associate with this identifier
     */
    public static void setUserIdentifier(@NonNull String userIdentifier, Bundle properties) {
        core.setUserIdentifier(userIdentifier, properties);
    }

    // Private User

    private static void setPropertyInternal(@NonNull String key, @NonNull String value, Boolean immutable) {
    }

    private static void setGlobalJsonInternal(JSONObject properties, Boolean immutable) {
    }

    private static void setGlobalBundleInternal(Bundle properties, Boolean immutable) {
    }

    private static void identifyInternal(@NonNull String userIdentifier) {
    }

    // User Events

    /**
     * Send a timed custom event to Smartlook cloud which begins the timer that will track time duration in between to your next event.
     *
     * @param eventName Name of the event
     * @see #startTimedCustomEvent(String, JSONObject)
     * @see #trackCustomEvent(String)
     */
    public static void startTimedCustomEvent(@NonNull String eventName) {
        // The cast selects the JSONObject overload. A bare null would also match the Bundle
        // overload and fail to compile.
        core.startTimedCustomEvent(eventName, (JSONObject) null);
    }

    /**
     * Send a timed custom event to Smartlook cloud which begins the timer that will track time duration in between to your next event.
     *
     * @param eventName  Name of the event
     * @param properties A JSONObject containing the key value pairs of the properties to include in this event.
     *                   Pass null if no extra properties exist.
     * @see #startTimedCustomEvent(String)
     * @see #trackCustomEvent(String)
     */
    public static void startTimedCustomEvent(@NonNull String eventName, JSONObject properties) {
        core.startTimedCustomEvent(eventName, properties);
    }

    /**
     * Send a timed event to the Smartlook cloud which begins the timer that will track time duration in between to your next event.
     *
     * @param eventName  Name of the event
     * @param properties Bundle containing the key value pairs of the properties to include in this event.
     *                   Pass null if no extra properties exist.
     * @see #startTimedCustomEvent(String)
     * @see #trackCustomEvent(String, JSONObject)
     */
    public static void startTimedCustomEvent(@NonNull String eventName, Bundle properties) {
        core.startTimedCustomEvent(eventName, properties);
    }

    /**
     * Send an event to Smartlook cloud.
     *
     * @param eventName Name of the event
     */
    public static void trackCustomEvent(@NonNull String eventName) {
        core.trackCustomEvent(eventName);
    }

    /**
     * Send an event with properties to Smartlook cloud.
     *
     * @param eventName  Name of the event
     * @param properties A JSONObject containing the key value pairs of the properties to include in this event.
     *                   Pass null if no extra properties exist.
     * @see #startTimedCustomEvent(String, JSONObject)
     * @see #trackCustomEvent(String)
     */
    public static void trackCustomEvent(@NonNull String eventName, JSONObject properties) {
        core.trackCustomEvent(eventName, properties);
    }

    /**
     * Send an event with a single property to Smartlook cloud.
     *
     * @param eventName Name of the event
     * @param key       A key to include in the properties for this event
     * @param value     A value to include in the properties for this event
     * @see #startTimedCustomEvent(String, JSONObject)
     * @see #trackCustomEvent(String)
     */
    public static void trackCustomEvent(@NonNull String eventName, @NonNull String key, String value) {
        // The three strings are eventName, key and value. track(String, String) below takes
        // the second string as the event's value instead.
        core.trackCustomEvent(eventName, key, value);
    }

    /**
     * Send an event with a Bundle of properties to Smartlook cloud.
     *
     * @param eventName  Name of the event
     * @param properties A Bundle of property-value pairs to describe this event
     * @see #trackCustomEvent(String)
     */
    public static void trackCustomEvent(@NonNull String eventName, Bundle properties) {
        core.trackCustomEvent(eventName, properties);
    }

    /**
     * Send an event with a value to Smartlook cloud.
     *
     * @param eventName Name of the event
     * @param value     Value of the event
     * @see #trackCustomEvent(String, JSONObject)
     */
    public static void track(@NonNull String eventName, String value) {
        // Here the second string is the event value, not a property key.
        core.track(eventName, value);
    }

    // Global Properties

    /**
     * Set custom global properties which will be added to each event.
     *
     * @param properties Global property which will be added to each event to Smartlook cloud
     * @see #setGlobalEventProperties(Bundle, boolean)
     * @see #setGlobalEventProperty(String, String, boolean)
     */
    public static void setGlobalEventProperties(JSONObject properties, boolean immutable) {
        // immutable is passed through unchanged. The deprecated setGlobalProperties and
        // setGlobalImmutableProperties fix it to false and true.
        core.setGlobalEventProperties(properties, immutable);
    }

    /**
     * Set custom global properties which will be added to each event.
     *
     * @param properties Global property which will be added to each event to Smartlook cloud
     * @see #setGlobalEventProperties(JSONObject, boolean)
     * @see #setGlobalEventProperty(String, String, boolean)
     */
    public static void setGlobalEventProperties(Bundle properties, boolean immutable) {
        core.setGlobalEventProperties(properties, immutable);
    }

    /**
     * Set custom global property which will be added to each event.
     *
     * @param key   custom key
     * @param value custom value
     * @see #setGlobalEventProperties(JSONObject, boolean)
     * @see #setGlobalEventProperties(Bundle, boolean)
     */
    public static void setGlobalEventProperty(@NotNull String key, @NotNull String value, boolean immutable) {
        core.setGlobalEventProperty(key, value, immutable);
    }

    /**
     * Remove global property that had been added before to each event.
     *
     * @param key global property name
     * @see #setGlobalEventProperties(JSONObject, boolean)
     * @see #setGlobalEventProperties(Bundle, boolean)
     * @see #setGlobalEventProperty(String, String, boolean)
     * @see #removeAllGlobalEventProperties()
     */
    public static void removeGlobalEventProperty(@NonNull String key) {
        core.removeGlobalEventProperty(key);
    }

    /**
     * Remove all global properties that had been added before to each event.
     *
     * @see #setGlobalEventProperties(JSONObject, boolean)
     * @see #setGlobalEventProperties(Bundle, boolean)
     * @see #setGlobalEventProperty(String, String, boolean)
     * @see #removeGlobalEventProperty(String)
     */
    public static void removeAllGlobalEventProperties() {
        core.removeAllGlobalEventProperties();
    }

    /**
     * Set Smartlook to send crashes to Smartlook cloud.
     *
     * @param enabled boolean value whether you want to send crashes to cloud.
     */
    public static void enableCrashlytics(boolean enabled) {
        core.enableCrashlytics(enabled);
    }

    /**
     * Change the Smartlook server.
     *
     * @param server server identifier
     */
    public static void changeServer(int server) {
        core.changeServer(server);
    }

    /**
     * Enable debugging of element selectors.
     *
     * @param enabled true to enable, false otherwise
     */
    public static void debugSelectors(boolean enabled) {
        core.debugSelectors(enabled);
    }

    /**
     * Check if debugging of element selectors is enabled.
     *
     * @return true if debugging is enabled, false otherwise
     */
    public static boolean isDebugSelectorsEnabled() {
        return core.isDebugSelectorsEnabled();
    }

    /**
     * Optional public method which allows Smartlook to track the referring application.
     *
     * @param referringApplication Specify referring application
     * @param referringUrl         Specify referring url
     */
    public static void setReferrer(final String referringApplication, final String referringUrl) {
        // Goes to the SessionHandler directly instead of through the core.
        ServiceLocator.provideSessionHandler().setReferrer(referringApplication, referringUrl);
    }

    /**
     * Get url for current session which can be later used in Smartlook dashboard.
     *
     * @return string representing current session url, or null if there is no current session.
     */
    public static String getDashboardSessionUrl() {
        String url = null;

        // With no current session this check fails and the caller receives null.
        if (ServiceLocator.provideSessionHandler().getDashboardResponse() != null) {
            url = ServiceLocator.provideSessionHandler().getDashboardResponse().getPlayUrl();
        }

        return url;
    }

    // Deprecated

    @Deprecated
    public static void init(@NonNull String apiKey) throws IOException {
        // init and initPassive both default to nowait false and frame rate 2.
        core.init(apiKey, false, 2);
    }

    @Deprecated
    public static void init(@NonNull String apiKey, int frameRate) throws IOException {
        core.init(apiKey, false, frameRate);
    }

    @Deprecated
    public static void init(@NonNull String apiKey, boolean nowait) throws IOException {
        core.init(apiKey, nowait, 2);
    }

    @Deprecated
    public static void init(@NonNull String apiKey, boolean nowait, int frameRate) throws IOException {
        core.init(apiKey, nowait, frameRate);
    }

    @Deprecated
    public static void initPassive(@NonNull String apiKey) throws IOException {
        // This is the passive counterpart of init, with the same defaults.
        core.initPassive(apiKey, false, 2);
    }

    @Deprecated
    public static void initPassive(@NonNull String apiKey, int frameRate) throws IOException {
        core.initPassive(apiKey, false, frameRate);
    }

    @Deprecated
    public static void initPassive(@NonNull String apiKey, boolean nowait) throws IOException {
        core.initPassive(apiKey, nowait, 2);
    }

    @Deprecated
    public static void initPassive(@NonNull String apiKey, boolean nowait, int frameRate) throws IOException {
        core.initPassive(apiKey, nowait, frameRate);
    }

    public static void initIrregular(@NonNull String apiKey, Activity activity) throws IOException {
        // The argument order is apiKey, nowait, activity, frameRate, unlike setup's apiKey,
        // activity, nowait, frameRate.
        core.initIrregular(apiKey, false, activity, 2);
    }

    public static void initIrregular(@NonNull String apiKey, Activity activity, int frameRate) throws IOException {
        core.initIrregular(apiKey, false, activity, frameRate);
    }

    public static void initIrregular(@NonNull String apiKey, boolean nowait, Activity activity) throws IOException {
        core.initIrregular(apiKey, nowait, activity, 2);
    }

    public static void initIrregular(@NonNull String apiKey, boolean nowait, Activity activity, int frameRate) throws IOException {
        core.initIrregular(apiKey, nowait, activity, frameRate);
    }

    public static void initIrregularPassive(@NonNull String apiKey, Activity activity) throws IOException {
        // This is the passive counterpart of initIrregular, with the same argument order.
        core.initIrregularPassive(apiKey, false, activity, 2);
    }

    public static void initIrregularPassive(@NonNull String apiKey, Activity activity, int frameRate) throws IOException {
        core.initIrregularPassive(apiKey, false, activity, frameRate);
    }

    public static void initIrregularPassive(@NonNull String apiKey, boolean nowait, Activity activity) throws IOException {
        core.initIrregularPassive(apiKey, nowait, activity, 2);
    }

    public static void initIrregularPassive(@NonNull String apiKey, boolean nowait, Activity activity, int frameRate) throws IOException {
        core.initIrregularPassive(apiKey, nowait, activity, frameRate);
    }

    @Deprecated
    public static void start() {
        // Delegates to startRecording so the same guard applies.
        startRecording();
    }

    @Deprecated
    public static void pause() {
        // Delegates to stopRecording so both of its conditions still apply.
        stopRecording();
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public static void enableWebviewRecording(boolean enabled) {
        // The mapping is inverted. Enabling removes WebView from the blacklisted classes, and
        // disabling adds it.
        if (enabled) {
            core.unregisterBlacklistedClass(WebView.class);
        } else {
            core.registerBlacklistedClass(WebView.class);
        }
    }

    @Deprecated
    public static void startSensitiveMode() {
        // Same as startFullscreenSensitiveMode(), with black as the default.
        core.startFullscreenSensitiveMode(Color.BLACK);
    }

    @Deprecated
    public static void startSensitiveMode(@ColorInt int color) {
        // Same as startFullscreenSensitiveMode(int).
        core.startFullscreenSensitiveMode(color);
    }

    @Deprecated
    public static void stopSensitiveMode() {
        core.stopFullscreenSensitiveMode();
    }

    @Deprecated
    public static boolean isSensitiveModeActive() {
        // Same as isFullscreenSensitiveModeActive.
        return core.isFullscreenSensitiveModeActive();
    }

    @Deprecated
    public static void identify(@NonNull String userIdentifier) {
        // Same as setUserIdentifier(String).
        core.setUserIdentifier(userIdentifier);
    }

    @Deprecated
    public static void identify(@NonNull String userIdentifier, JSONObject properties) {
        // Same as setUserIdentifier(String, JSONObject).
        core.setUserIdentifier(userIdentifier, properties);
    }

    @Deprecated
    public static void timeEvent(@NonNull String eventName) {
        // Same as startTimedCustomEvent(String). The cast resolves the null between the JSONObject
        // and Bundle overloads.
        core.startTimedCustomEvent(eventName, (JSONObject) null);
    }

    @Deprecated
    public static void track(@NonNull String eventName) {
        // Same as trackCustomEvent(String).
        core.trackCustomEvent(eventName);
    }

    @Deprecated
    public static void track(@NonNull String eventName, JSONObject properties) {
        // Same as trackCustomEvent(String, JSONObject).
        core.trackCustomEvent(eventName, properties);
    }

    @Deprecated
    public static void track(@NonNull String eventName, @NonNull String key, String value) {
        // Same as trackCustomEvent(String, String, String).
        core.trackCustomEvent(eventName, key, value);
    }

    @Deprecated
    public static void track(@NonNull String eventName, Bundle properties) {
        // Same as trackCustomEvent(String, Bundle).
        core.trackCustomEvent(eventName, properties);
    }

    @Deprecated
    public static void trackBundle(@NonNull String eventName, Bundle properties) {
        // Identical to track(String, Bundle).
        core.trackCustomEvent(eventName, properties);
    }

    @Deprecated
    public static void setGlobalProperties(JSONObject properties) {
        // Always sets the properties as mutable.
        core.setGlobalEventProperties(properties, false);
    }

    @Deprecated
    public static void setGlobalProperties(Bundle properties) {
        // Always sets the properties as mutable.
        core.setGlobalEventProperties(properties, false);
    }

    @Deprecated
    public static void setGlobalProperty(@NotNull String key, @NotNull String value) {
        // Always sets the property as mutable.
        core.setGlobalEventProperty(key, value, false);
    }

    @Deprecated
    public static void setGlobalImmutableProperties(JSONObject properties) {
        // Always sets the properties as immutable.
        core.setGlobalEventProperties(properties, true);
    }

    @Deprecated
    public static void setGlobalImmutableProperties(Bundle properties) {
        // Always sets the properties as immutable.
        core.setGlobalEventProperties(properties, true);
    }

    @Deprecated
    public static void setGlobalImmutableProperty(@NotNull String key, @NotNull String value) {
        // Always sets the property as immutable.
        core.setGlobalEventProperty(key, value, true);
    }

    @Deprecated
    public static void removeSuperPropertyByKey(@NonNull String key) {
        // Same as removeGlobalEventProperty.
        core.removeGlobalEventProperty(key);
    }

    @Deprecated
    public static void removeAllSuperProperties() {
        // Same as removeAllGlobalEventProperties.
        core.removeAllGlobalEventProperties();
    }
}
