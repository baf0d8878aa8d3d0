/*
 * Collects one session's captured activity (view start and end events, focus events, multitouch
 * and keyboard frames, orientation changes and intercepted requests) into lists that save()
 * serializes with Gson into numbered record files before starting fresh lists for the next record.
 * It also holds the server check response and one init response per record number, writing each to
 * a file, and combines them with API level, storage and feature checks to decide whether recording
 * and analytics may run. Activity callbacks feed onActivityStart and recordActiveView, while
 * markFirstStart fixes the session start once. requestMissingResponses asks for the lowest missing
 * init response, and putInitResponse triggers the next request, so init responses are fetched one
 * at a time. While collectionPaused is set, the add, focus and orientation methods drop events;
 * recordActiveView does not check it.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.View;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.core.metrics.FrameMetrics;
import com.cyvazo.sdk.smartlook.analytics.model.FocusEvent;
import com.cyvazo.sdk.smartlook.analytics.model.MultitouchEvent;
import com.cyvazo.sdk.smartlook.analytics.model.OrientationEvent;
import com.cyvazo.sdk.smartlook.analytics.model.SessionRecord;
import com.cyvazo.sdk.smartlook.analytics.model.ViewEvent;
import com.cyvazo.sdk.smartlook.analytics.model.ViewFrameEvent;
import com.cyvazo.sdk.smartlook.analytics.core.support.FeatureSupport;
import com.cyvazo.sdk.smartlook.analytics.capture.util.ActivityNames;
import com.cyvazo.sdk.smartlook.api.model.CheckResponse;
import com.cyvazo.sdk.smartlook.api.model.InitResponse;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.intercept.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.webview.FileUtils;
import com.cyvazo.sdk.smartlook.webview.IdGenerator;
import com.cyvazo.sdk.smartlook.webview.JsonUtils;
import com.cyvazo.sdk.smartlook.webview.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Model class for session instance
 */
public class SessionInstance {
    private static final String TAG = SessionInstance.class.getSimpleName();

    /**
     * Per-record event lists. Unless closing, save() replaces each with a new empty list, except
     * orientation, which keeps its last entry.
     */
    private ArrayList<ViewEvent> activeViews = new ArrayList<>();
    private ArrayList<FocusEvent> selectors = new ArrayList<>();
    private ArrayList<ViewFrameEvent> keyboard_events = new ArrayList<>();
    private ArrayList<MultitouchEvent> multitouches = new ArrayList<>();
    private ArrayList<OrientationEvent> orientation_events = new ArrayList<>();
    private ArrayList<InterceptedRequest> intercepted_Requests = new ArrayList<>();
    // Activity
    private WeakReference<Activity> weakActivity = null;
    // Names
    private String sessionName;
    // Timers
    private long start = 0;
    /**
     * Zero means unset; setVideoStart accepts only the first value after construction or after
     * each save reset.
     */
    private long videoStart = 0;
    /**
     * Written by startFocus and read by endFocus; there is one value, so overlapping focus pairs
     * share it.
     */
    private long focusStart = 0;
    // Metadata
    private CheckResponse checkResponse;
    /**
     * Keyed by record number as a decimal string such as "0" or "1", matching recordCounter.
     */
    private HashMap<String, InitResponse> initResponses = new HashMap<>();
    private String sid = null;
    /**
     * Only save(true) sets this, and nothing here resets it.
     */
    private boolean closing = false;
    /**
     * Number of the next record to write. It is incremented after each save, so it also counts the
     * records already written.
     */
    private int recordCounter = 0;
    private boolean backgroundSession = false;

    // Used to calculate time delta between view start and end events
    private HashMap<String, Long> viewStartTimes = new HashMap<>();

    // Stable list interaction
    private AtomicBoolean collectionPaused = new AtomicBoolean(false);

    /**
     * Each instance gets a freshly generated session name; start stays 0 until markFirstStart
     * runs.
     */
    public SessionInstance(boolean backgroundSession) {
        this.sessionName = IdGenerator.generate();
        this.backgroundSession = backgroundSession;

    }


    public void markFirstStart() {
        long current_ms = System.currentTimeMillis();

        // Only the first call acts: it requests a session check and fixes start. Later calls do
        // nothing because save also sets start to the current time.
        if (start == 0) {
            Logger.debug(-1, TAG, "First start setup");
            ServiceLocator.sessionApi().checkSession(false);
            viewStartTimes = new HashMap<>();
            start = current_ms;
            return;
        }
    }

    /**
     * Logs an activity start view event and keeps only a weak reference, so the activity is not
     * retained. It then samples the current rotation.
     */
    public void onActivityStart(Activity activity) {
        String activityName = ActivityNames.getName(activity);
        recordActiveView(activityName, "activity", "start");
        weakActivity = new WeakReference<>(activity);
        addOrientationEvent(activity, System.currentTimeMillis());
    }

    /**
     * Duration is -1 for "start". Otherwise it is the time since the last start of the same name:
     * a start at 1000 and an end at 3500 give 2500. Start entries are never removed, so a second
     * end measures from the same start.
     */
    public void recordActiveView(@NotNull String viewName, String category, String state) {
        long currentTs = System.currentTimeMillis();
        long duration = computeViewDuration(currentTs, viewName, state);

        // Save start time for view
        if (state.equals("start")) {
            viewStartTimes.put(viewName, currentTs);
        }

        ViewEvent viewEvent = new ViewEvent(currentTs, viewName, category, state, duration);
        activeViews.add(viewEvent);

        // Handle analytics event
        ServiceLocator.eventTracker().trackViewEvent(viewEvent.getId(), viewName, duration, category, state);
    }

    /**
     * With no start for viewName, get returns null and unboxing it throws NullPointerException.
     * The exception is caught, startTime stays 0 and the method returns -1.
     */
    private long computeViewDuration(Long currentTs, String viewName, String state) {
        long duration = -1;

        if (state.equals("start")) return duration;

        long startTime = 0;
        try {
            startTime = viewStartTimes.get(viewName);
        } catch (NullPointerException npe) {
            // For now we ignore NPE
        }

        // No start time recorded for this view
        if (startTime == 0) return duration;

        duration = currentTs - startTime;
        return duration;
    }

    public void addOrientationEvent(Activity activity, long currentTs) {
        int orientation = 0;

        // Maps Surface rotation constants to indices 0 to 3; any other value leaves 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                orientation = 0;
                break;
            case Surface.ROTATION_90:
                orientation = 1;
                break;
            case Surface.ROTATION_180:
                orientation = 2;
                break;
            case Surface.ROTATION_270:
                orientation = 3;
                break;
        }
        // The rotation is read even while paused, but nothing is stored then.
        if (collectionPaused.get()) return;
        // Stores only changes, so a repeated orientation is dropped and the list holds
        // transitions.
        if (orientation_events.isEmpty() || orientation_events.get(orientation_events.size() - 1).getOrientation() != orientation) {
            orientation_events.add(new OrientationEvent(currentTs, orientation));
        }
    }

    public void addSelector(FocusEvent selector) {
        if (collectionPaused.get()) return;
        selectors.add(selector);
    }

    public void startFocus(FocusEvent focusEvent) {
        if (collectionPaused.get()) return;
        focusStart = System.currentTimeMillis();
        selectors.add(focusEvent);

        // Report focus event
        ServiceLocator.eventTracker().trackInteraction("focus", focusEvent);
    }

    public void endFocus(FocusEvent focusEvent) {
        if (collectionPaused.get()) return;
        // Measured from the most recent startFocus: a start at 10000 and an end at 10750 give 750.
        focusEvent.setDuration(System.currentTimeMillis() - focusStart);
        selectors.add(focusEvent);

        // Report focus event
        ServiceLocator.eventTracker().trackInteraction("focus", focusEvent);
    }

    public void addMultitouch(MultitouchEvent multitouchEvent) {
        if (collectionPaused.get()) return;
        multitouches.add(multitouchEvent);
    }

    public void addKeyboardEvent(ViewFrameEvent viewFrameEvent) {
        if (collectionPaused.get()) return;
        keyboard_events.add(viewFrameEvent);
    }

    public void addInterceptedRequest(InterceptedRequest request) {
        if (collectionPaused.get()) return;
        intercepted_Requests.add(request);
    }

    /**
     * Needs at least one orientation event, because get on an empty list throws
     * IndexOutOfBoundsException. Degrees are the index times 90, so index 3 gives 270.
     */
    public int getOrientationDegrees() {
        int lastOrientation = orientation_events.get(orientation_events.size() - 1).getOrientation();

        int degrees = 0;
        switch (lastOrientation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
        }

        return degrees;
    }

    public long getStart() {
        return start;
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Needs onActivityStart to have run and the activity to still be reachable; otherwise it
     * dereferences null.
     */
    public View getRootView() {
        return weakActivity.get().getWindow().peekDecorView().getRootView();
    }

    public Activity getActivity() {
        if (weakActivity == null) return null;
        return weakActivity.get();
    }

    public void setVideoStart(long videoStart) {
        if (this.videoStart == 0)
            this.videoStart = videoStart;
    }

    /**
     * Pausing while the SessionRecord is built makes concurrent add calls return early instead of
     * appending to the lists being handed over.
     */
    public void save(boolean closing) {
        collectionPaused.set(true);

        SessionRecord sessionRecord = new SessionRecord(
                multitouches, selectors, activeViews, orientation_events, keyboard_events, intercepted_Requests,
                start, sessionName, recordCounter, videoStart);

        // Resume collection once the record has been created
        collectionPaused.set(false);

        Logger.debug(-1, "SessionFrameMetrics", FrameMetrics.current().toString());

        // Uses the counter before its increment, so the first save writes record 0.
        File outputFile = FileUtils.getRecordFile(true, sessionName, recordCounter);
        String serializedData = new Gson().toJson(sessionRecord);
        FileUtils.writeToFile(serializedData, outputFile);

        Logger.debug(-1, TAG, String.format("Saving session to path=[%s]", outputFile.getPath()));
        Logger.debug(-1, TAG, "Serialized data:\n" + JsonUtils.prettyPrint(serializedData));

        recordCounter++;

        // When closing, the lists, start and orientation are left as they are and no init
        // responses are requested.
        if (closing) {
            this.closing = true;
            return;
        }

        // Runs after the increment, so it can request an init response for the record that is just
        // beginning.
        if (checkResponse != null) {
            requestMissingResponses();
        }

        start = System.currentTimeMillis();
        videoStart = 0;
        // Replacing the lists rather than clearing them leaves the list objects passed to the
        // SessionRecord untouched.
        activeViews = new ArrayList<>();
        selectors = new ArrayList<>();
        keyboard_events = new ArrayList<>();
        multitouches = new ArrayList<>();
        intercepted_Requests = new ArrayList<>();


        // Carries the last orientation into the new record with its time set to the new start, so
        // the record begins with a known orientation and getOrientationDegrees still finds an
        // entry.
        if (orientation_events.size() > 0) {
            OrientationEvent lastOrientationEvent = orientation_events.get(orientation_events.size() - 1);
            orientation_events = new ArrayList<>();
            lastOrientationEvent.setTime(start);
            orientation_events.add(lastOrientationEvent);
        }
    }

    public boolean isClosing() {
        return closing;
    }


    /**
     * Without a check response, only a new check is requested; otherwise the missing init
     * responses are requested.
     */
    public void onSessionCheck(String developer_key) {
        if (checkResponse == null) {
            ServiceLocator.sessionApi().checkSession(false);
            return;
        }

        requestMissingResponses();
    }

    /**
     * Requests only the first gap and returns. For example, with recordCounter 2 and only "0"
     * present it requests "1"; when putInitResponse stores "1" it calls here again and "2" is
     * requested. The loop includes recordCounter itself.
     */
    private void requestMissingResponses() {
        for (int i = 0; i <= recordCounter; i++) {
            String key = String.valueOf(i);
            if (initResponses.get(key) == null) {
                ServiceLocator.sessionApi().initRecord(false, key);
                return;
            }
        }
    }

    /**
     * The response is persisted next to the session files. Analytics events, or recording and its
     * frames, are then cleared if the response disallows them.
     */
    public void setCheckResponse(@NonNull CheckResponse checkResponse) {
        // Assigned before the flush and restart steps, because those read it through
        // canCollectAnalytics and canRecord.
        this.checkResponse = checkResponse;
        File sessionCheckFile = FileUtils.getCheckResponseFile(true, sessionName);

        FileUtils.writeToFile(new Gson().toJson(checkResponse), sessionCheckFile);

        // Clear tracked events when analytics are not allowed
        flushAnalytics();
        restartRecording();
    }

    public CheckResponse getCheckResponse() {
        return checkResponse;
    }

    public void putInitResponse(@NonNull InitResponse initResponse, String key) {
        initResponses.put(key, initResponse);
        // sid always takes the latest response's value, whatever its key.
        sid = initResponse.getSid();
        FileUtils.writeToFile(new Gson().toJson(initResponse), FileUtils.getInitResponseFile(true, sessionName, key));
        // Integer.valueOf throws NumberFormatException for a non-numeric key.
        int numericKey = Integer.valueOf(key);
        // Only records already saved (key below recordCounter) whose upload file exists are
        // uploaded. With recordCounter 3, key "1" uploads record 1 if its file is present.
        if (numericKey < recordCounter && FileUtils.readFile(FileUtils.getUploadFile(false, sessionName, key)) != null) {
            // Upload a record that was saved before its init response arrived
            ServiceLocator.uploadHandler().upload(sessionName, false, key);
        }

        requestMissingResponses();
    }

    public InitResponse getInitResponse(String key) {
        return initResponses.get(key);
    }

    public String getSid() {
        return sid;
    }

    /**
     * Acts only when recording is disallowed: it stops capture, then deletes the session's stored
     * records. When recording is allowed it does nothing.
     */
    private void restartRecording() {
        // Flush data when recording is not allowed
        if (!canRecord()) {
            ServiceLocator.recordingHandler().stopRecording();

            ServiceLocator.recordingHandler().clearRecords(sessionName);
        }
    }

    private void flushAnalytics() {
        if (!canCollectAnalytics()) {
            ServiceLocator.eventTracker().clearSessionEvents();
        }
    }

    /**
     * A missing check response counts as allowed. Recording also needs API 18 or higher, available
     * storage and a non-null FeatureSupport.lookup(SCREEN_CAPTURE).
     */
    public boolean canRecord() {
        boolean androidVersionSupported = (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2);

        if ((checkResponse == null || checkResponse.isRecordingAllowed()) &&
                androidVersionSupported &&
                FileUtils.isStorageAvailable() &&
                FeatureSupport.lookup(FeatureSupport.SCREEN_CAPTURE) != null) {
            return true;
        }
        return false;
    }

    public boolean canCollectAnalytics() {
        // A missing check response counts as allowed, but storage must still be available.
        if ((checkResponse == null || checkResponse.isAnalyticsAllowed()) && FileUtils.isStorageAvailable()) {
            return true;
        }
        return false;
    }

    public boolean hasCurrentResponse() {
        // True only when the check response and the init response for record number recordCounter
        // both exist.
        if (checkResponse != null && initResponses.get(String.valueOf(recordCounter)) != null) {
            return true;
        }
        return false;
    }

    public boolean hasResponse(int recordNumber) {
        if (checkResponse != null && initResponses.get(String.valueOf(recordNumber)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Takes the record key string directly rather than a number.
     */
    public boolean hasInitResponse(String recordName) {
        if (checkResponse != null && initResponses.get(recordName) != null) {
            return true;
        }
        return false;
    }

    /**
     * isReadyToRecord and isAnalyticsOnly exclude each other for a given record, and both are
     * false until both responses exist.
     */
    public boolean isReadyToRecord(int recordNumber) {
        if (hasResponse(recordNumber) && canRecord()) {
            return true;
        }
        return false;
    }

    public boolean isAnalyticsOnly(int recordNumber) {
        if (hasResponse(recordNumber) && !canRecord()) {
            return true;
        }
        return false;
    }

    public int getRecordCounter() {
        return recordCounter;
    }

    public boolean isBackgroundSession() {
        return backgroundSession;
    }

    @Override
    public String toString() {
        return "SessionInstance{" +
                "activeViews=" + activeViews +
                ", selectors=" + selectors +
                ", keyboard_events" + keyboard_events +
                ", multitouches=" + multitouches +
                ", orientation_events=" + orientation_events +
                ", intercepted_Requests=" + intercepted_Requests +
                ", weakActivity=" + weakActivity +
                ", sessionName='" + sessionName + '\'' +
                ", start=" + start +
                ", videoStart=" + videoStart +
                ", checkResponse=" + checkResponse +
                ", initResponses=" + initResponses +
                ", isClosing=" + closing +
                ", recordCounter=" + recordCounter +
                ", isBackgroundSession=" + backgroundSession +
                '}';
    }
}
