/*
 * Decides a session's life from which activities are started. The first start with no session
 * opens one, and the last stop posts a pause task and a timeout task on the main looper; any start
 * before they run cancels both. The pause task flushes events and saves and uploads the current
 * record but keeps the session. The timeout ends it, so the next start opens a new one. Server
 * check and init answers are applied only when they name the current session.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvazo.sdk.smartlook.SessionTimeouts;
import com.cyvazo.sdk.smartlook.analytics.capture.util.ActivityNames;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.api.model.CheckResponse;
import com.cyvazo.sdk.smartlook.api.model.InitResponse;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.webview.FileUtils;
import com.cyvazo.sdk.smartlook.webview.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Opens a session when the app's first activity starts, saves and sends a record when the app has
 * been in the background for the pause delay, and ends the session after the session timeout.
 * Session state is touched on the main thread only.
 */
public class SessionHandler implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = SessionHandler.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the recording thread reads it while main-thread callbacks replace it;
     * readers copy it to a local first, so an end in between cannot null it mid-use.
     */
    private volatile SessionInstance session;
    /**
     * Each started activity once, also when setup hands in one that its own start reports again.
     */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private String referrer;
    private String referringUrl;

    private final Runnable pause = new Runnable() {
        @Override
        public void run() {
            // Ends quietly when no session is open by the time the delay has passed.
            if (session == null) return;
            ServiceLocator.eventTracker().flush(false, false, "");
            // Keeps the session open; only the record collected so far is saved and sent.
            saveRecord(false);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            endSession("timeout");
        }
    };

    @Override
    public void onActivityStarted(Activity activity) {
        // A duplicate start returns here without cancelling timers or touching the session, such
        // as the one setup reported followed by the activity's own onStart.
        if (!startedActivities.add(activity)) return;
        // Any real start cancels both pending tasks, so coming back within the pause delay neither
        // saves a record nor ends the session.
        handler.removeCallbacks(pause);
        handler.removeCallbacks(timeout);
        if (session == null) {
            session = new SessionInstance(false);
            // Tracking is resumed before the activity is handed to the new session.
            session.markFirstStart();
            ServiceLocator.eventTracker().resumeTracking();
            session.onActivityStart(activity);
        } else {
            session.onActivityStart(activity);
            // A start within an existing session also re-runs the session check with the stored
            // API key.
            session.onSessionCheck(ServiceLocator.smartlookCore().getApiKey());
        }
        // The recording handler hooks each activity only once, so every start may call this.
        ServiceLocator.recordingHandler().watch(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Removed even when no session exists, so isAppActive stays correct.
        startedActivities.remove(activity);
        if (session == null) return;
        session.recordActiveView(ActivityNames.getName(activity), "activity", "stop");
        // Only the last stop schedules the tasks. With a 5 s pause delay and a 60 s timeout, a
        // stop at time t saves a record at t+5 s and ends the session at t+60 s, unless an
        // activity starts first.
        if (startedActivities.isEmpty()) {
            handler.postDelayed(pause, SessionTimeouts.instance.getPauseDelay());
            handler.postDelayed(timeout, SessionTimeouts.instance.getSessionTimeout());
        }
    }

    /**
     * Cancels the timed events, sends the stored events whatever the app's state, saves the last
     * record and drops the session; the next activity start opens a new one.
     */
    public void endSession(String reason) {
        SessionInstance current = session;
        // A second call finds no session and does nothing.
        if (current == null) return;
        Logger.debug(-1, TAG, "Ending session " + current.getSessionName() + ": " + reason);
        handler.removeCallbacks(pause);
        handler.removeCallbacks(timeout);
        EventTracker tracker = ServiceLocator.eventTracker();
        tracker.cancelAllTimedEvents(reason);
        tracker.flush(true, false, "");
        saveRecord(true);
        // Cleared only after saveRecord, which still needs the session.
        session = null;
    }

    /**
     * Saves the record being collected, makes its upload file and sends it.
     */
    private void saveRecord(boolean closing) {
        // Needs a session, which both callers check first. The record number is read before save,
        // so the upload file and the upload use the same number.
        String record = String.valueOf(session.getRecordCounter());
        session.save(closing);
        FileUtils.makeUploadFile(session.getSessionName(), record);
        ServiceLocator.uploadHandler().upload(session.getSessionName(), closing, record);
    }

    public void onCheckResponse(String sessionName, CheckResponse response) {
        // Answers for a session that has already ended or been replaced are dropped.
        if (session == null || !session.getSessionName().equals(sessionName)) return;
        session.setCheckResponse(response);
        session.onSessionCheck(ServiceLocator.smartlookCore().getApiKey());
    }

    public void onInitResponse(String sessionName, String record, InitResponse response) {
        if (session == null || !session.getSessionName().equals(sessionName)) return;
        session.putInitResponse(response, record);
    }

    public boolean hasCachedSession() {
        return session != null;
    }

    /**
     * The current session, asked for by "" or by its name; null for any other.
     */
    public SessionInstance getMemoryCachedSession(String key) {
        SessionInstance current = session;
        // With a session named "s1", a key of "" or "s1" returns it and "s2" returns null.
        if (current == null || !(key.isEmpty() || key.equals(current.getSessionName()))) return null;
        return current;
    }

    public boolean isRecordingAllowed() {
        SessionInstance current = session;
        return current != null && current.canRecord();
    }

    public boolean isSessionActive() {
        SessionInstance current = session;
        return current != null && !current.isClosing();
    }

    public boolean isAppActive() {
        return !startedActivities.isEmpty();
    }

    public int getRecordCount() {
        // Unlike the other getters, this reads the field directly and needs an open session.
        return session.getRecordCounter();
    }

    public String getSessionName() {
        SessionInstance current = session;
        return current == null ? null : current.getSessionName();
    }

    public boolean matchesSession(String recordName) {
        SessionInstance current = session;
        return current != null && current.hasInitResponse(recordName);
    }

    public void setReferrer(String referrer, String referringUrl) {
        this.referrer = referrer;
        this.referringUrl = referringUrl;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getReferringUrl() {
        return referringUrl;
    }

    /**
     * The current session's latest init answer, which holds its dashboard URL; null without one.
     */
    public InitResponse getDashboardResponse() {
        SessionInstance current = session;
        if (current == null) return null;
        // Counts down from the current record to 0, so the newest answer wins: with counter 3 and
        // answers for records 0 and 1, record 1's is returned.
        for (int record = current.getRecordCounter(); record >= 0; record--) {
            InitResponse response = current.getInitResponse(String.valueOf(record));
            if (response != null) return response;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
