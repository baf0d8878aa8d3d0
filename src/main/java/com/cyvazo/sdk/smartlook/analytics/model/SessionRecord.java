/*
 * Collects one recording's touches, focus selections, view appearances, orientation changes,
 * keyboard frames and intercepted requests into a Gson-serialized record, and converts them during
 * construction. The constructor stores the lists, measures the duration against the current time,
 * fetches custom events and the video size, then calls normalize. normalize builds a RatioScaler
 * from the current device orientation, screen size and video config. It shifts event times to
 * relative baselines and scales frame and touch coordinates from screen pixels to video pixels.
 * Each event's ratio pair is chosen by the orientation in effect when it happened, and the lists
 * are changed in place.
 */
package com.cyvazo.sdk.smartlook.analytics.model;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;
import com.cyvazo.sdk.smartlook.analytics.capture.model.orientation.Orientation;
import com.cyvazo.sdk.smartlook.analytics.capture.util.VideoSize;
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.intercept.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.webview.DebugLogger;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.webview.Logger;
import com.cyvazo.sdk.smartlook.webview.PreferenceStorage;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class SessionRecord {
    /**
     * JSON keys come from these annotations; videoWidth and videoHeight carry none, so Gson writes
     * them under their field names.
     */
    @SerializedName("requests")
    private final ArrayList<InterceptedRequest> interceptedRequests;
    @SerializedName("keyboard_events")
    private final ArrayList<ViewFrameEvent> keyboardEvents;
    @SerializedName("custom_events")
    private ArrayList<AnalyticsEvent> customEvents;
    @SerializedName("orientation_events")
    private final ArrayList<OrientationEvent> orientationEvents;
    @SerializedName("vc_appear_events")
    private final ArrayList<ViewEvent> activeViews;
    @SerializedName("selector_events")
    private final ArrayList<FocusEvent> selectorEvents;
    @SerializedName("multi_touches")
    private final ArrayList<MultitouchEvent> multiTouches;
    /**
     * Overwritten in the constructor with the milliseconds elapsed since startTimestamp at
     * construction time.
     */
    @SerializedName("session_duration")
    private long duration = 0L;
    @SerializedName("session_start")
    private final long startTimestamp;
    private int videoWidth;
    private int videoHeight;

    public final long getDuration() {
        return duration;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    private final void normalize(long startOfRecordedVideo) {
        // A missing orientation falls back to 0, and a missing screen size gives 0.0 for that
        // dimension.
        Integer currentOrientation = DeviceInfo.getCurrentOrientation();
        int orientation = currentOrientation != null ? currentOrientation :0;
        Point currentPhoneScreenDimensions = ServiceLocator.getScreenInfo().getScreenSize();
        float currentPhoneScreenWidth = currentPhoneScreenDimensions != null ? (float) currentPhoneScreenDimensions.x : 0.0F;
        currentPhoneScreenDimensions = ServiceLocator.getScreenInfo().getScreenSize();
        float currentPhoneScreenHeight = currentPhoneScreenDimensions != null ? (float)currentPhoneScreenDimensions.y : 0.0F;
        SessionRecord.RatioScaler ratioScaler = new SessionRecord.RatioScaler(orientation, currentPhoneScreenWidth, currentPhoneScreenHeight, ServiceLocator.getVideoConfig().getWidth(),ServiceLocator.getVideoConfig().getHeight());
        // Two baselines are used. Views, requests and orientation events become relative to
        // startTimestamp. Selectors, touches and keyboard events become relative to
        // startOfRecordedVideo.
        normalizeActiveViews();
        normalizeSelectors(startOfRecordedVideo, ratioScaler);
        normalizeMultitouch(startOfRecordedVideo, ratioScaler);
        normalizeKeyboardEvent(startOfRecordedVideo, ratioScaler);
        normalizeInterceptedRequests();
        // Orientation events are shifted last because the three scaling calls above look up
        // orientationAtTime against still-absolute times; moving this earlier would compare
        // shifted orientation times with unshifted event times.
        normalizeOrientationEvents();
    }

    private final void normalizeActiveViews() {
        for (ViewEvent activeView : this.activeViews) {
            activeView.setTime(activeView.getTime() - this.startTimestamp);
        }
    }

    private final void normalizeSelectors(long startOfRecordedVideo, SessionRecord.RatioScaler ratioScaler) {
        for (FocusEvent selectorEvent : this.selectorEvents) {
            // Orientation is looked up before this event's time is shifted, since both must be on
            // the same absolute clock.
            int orientation = orientationAtTime(selectorEvent.getTime());
            selectorEvent.setTime(selectorEvent.getTime() - startOfRecordedVideo);
            this.normalizeViewFrame("NormalizeSelector", ratioScaler.getRatioX(orientation), ratioScaler.getRatioY(orientation), selectorEvent.getViewFrame());
        }

    }

    private final void normalizeMultitouch(long start, SessionRecord.RatioScaler scaler) {
        for (MultitouchEvent multiTouch : this.multiTouches) {
            int orientation = orientationAtTime(multiTouch.getTime());
            multiTouch.setTime(multiTouch.getTime() - start);

            // Every pointer of the multitouch uses the same ratio pair, chosen once per event.
            for (PointerTouch touch : multiTouch.getTouches()) {
                this.normalizeTouch("NormalizeTouch", scaler.getRatioX(orientation), scaler.getRatioY(orientation), touch);
            }
        }

    }

    private final void normalizeOrientationEvents() {

        for (OrientationEvent orientationEvent : this.orientationEvents) {
            orientationEvent.setTime(orientationEvent.getTime() - this.startTimestamp);
        }

    }

    private final void normalizeKeyboardEvent(long start, SessionRecord.RatioScaler scaler) {
        for (ViewFrameEvent keyboardEvent : this.keyboardEvents) {
            int orientation = this.orientationAtTime(keyboardEvent.getTime());
            keyboardEvent.setTime(keyboardEvent.getTime() - start);
            this.normalizeViewFrame("NormalizeKeyboardEvent", scaler.getRatioX(orientation), scaler.getRatioY(orientation), keyboardEvent.getViewFrame());
        }

    }

    /**
     * Scales width and x by ratioX and height and y by ratioY, truncating toward zero; for
     * example, x 101 with ratio 0.5 becomes 50.
     */
    private final void normalizeViewFrame(String debugTag, float ratioX, float ratioY, ViewFrame viewFrame) {
        Logger.log(-1, debugTag, "Before: " + DebugLogger.toLogString(viewFrame));
        viewFrame.setWidth((int)(viewFrame.getWidth() * ratioX));
        viewFrame.setHeight((int)(viewFrame.getHeight() * ratioY));
        viewFrame.setX((int)(viewFrame.getX() * ratioX));
        viewFrame.setY((int)(viewFrame.getY() * ratioY));
        Logger.log(-1, debugTag, "After: " + DebugLogger.toLogString(viewFrame));
    }

    private final void normalizeTouch(String debugTag, float ratioX, float ratioY, PointerTouch touch) {
        Logger.log(-1, debugTag, "Before: " + DebugLogger.toLogString(touch));
        touch.setX((int)(touch.getX() * ratioX));
        touch.setY((int)(touch.getY() * ratioY));
        Logger.log(-1, debugTag, "After: " + DebugLogger.toLogString(touch));
    }

    private final void normalizeInterceptedRequests() {
        for (InterceptedRequest interceptedRequest : this.interceptedRequests) {
            interceptedRequest.setTime(interceptedRequest.getTime() - this.startTimestamp);
        }

    }

    /**
     * Walks orientation events in list order, remembering the simple orientation of each one at or
     * before time, and stops at the first later event. This yields the latest earlier orientation
     * only when the list is in time order. Returns 0 when the list is empty or no event precedes
     * time.
     */
    private final int orientationAtTime(long time) {
        Integer lastKnownOrientation = null;

        for (OrientationEvent orientationEvent : this.orientationEvents) {
            if (orientationEvent.getTime() <= time) {
                lastKnownOrientation = Orientation.Companion.toSimpleOrientation(orientationEvent.getOrientation());
                continue;
            }

            return lastKnownOrientation != null ? lastKnownOrientation : 0;
        }

        return lastKnownOrientation != null ? lastKnownOrientation : 0;
    }

    public final long getStartTimestamp() {
        return this.startTimestamp;
    }

    public SessionRecord(@NotNull ArrayList<MultitouchEvent> multiTouches,
                         @NotNull ArrayList<FocusEvent> selectorEvents,
                         @NotNull ArrayList<ViewEvent> activeViews,
                         @NotNull ArrayList<OrientationEvent> orientationEvents,
                         @NotNull ArrayList<ViewFrameEvent> keyboardEvents,
                         @NotNull ArrayList<InterceptedRequest> interceptedRequests, long startTimestamp, @NotNull String name, int recordOrder, long startOfRecordedVideo) {
        Intrinsics.checkParameterIsNotNull(multiTouches, "multiTouches");
        Intrinsics.checkParameterIsNotNull(selectorEvents, "selectorEvents");
        Intrinsics.checkParameterIsNotNull(activeViews, "activeViews");
        Intrinsics.checkParameterIsNotNull(orientationEvents, "orientationEvents");
        Intrinsics.checkParameterIsNotNull(keyboardEvents, "keyboardEvents");
        Intrinsics.checkParameterIsNotNull(interceptedRequests, "interceptedRequests");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.multiTouches = multiTouches;
        this.selectorEvents = selectorEvents;
        this.activeViews = activeViews;
        this.orientationEvents = orientationEvents;
        this.keyboardEvents = keyboardEvents;
        this.interceptedRequests = interceptedRequests;
        this.startTimestamp = startTimestamp;
        // Measured at construction, before normalize runs.
        this.duration = System.currentTimeMillis() - this.startTimestamp;
        // Custom events are not passed in; they are taken from the event tracker by name and
        // recordOrder, and normalize does not shift them.
        this.customEvents = ServiceLocator.eventTracker().getWholeSessionEventsStack(name, recordOrder);
        VideoSize videoSize = PreferenceStorage.getVideoSize();
        this.videoWidth = videoSize.getWidth();
        this.videoHeight = videoSize.getHeight();
        // Called last because it needs every list assigned; it rewrites the lists the caller
        // passed in.
        this.normalize(startOfRecordedVideo);
    }

    /**
     * Ratios from screen pixels to video pixels for orientation index 0 and 1; the getters index
     * these two-element arrays directly, so an orientation other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final class RatioScaler {
        private final float[] ratioX = new float[2];
        private final float[] ratioY = new float[2];

        public final float getRatioX( int orientation) {
            return this.ratioX[orientation];
        }

        public final float getRatioY( int orientation) {
            return this.ratioY[orientation];
        }

        /**
         * Example with current orientation 0, screen 1080 by 1920 and video 360 by 720: index 0
         * gets x 360/1080 ≈ 0.333 and y 720/1920 = 0.375, and index 1 swaps them to 0.375 and
         * 0.333 for the rotated screen. For currentOrientation 1, the measured screen is already
         * rotated, so video width and height trade places in the divisions. Any other value leaves
         * all four ratios at 0.
         */
        public RatioScaler( int currentOrientation, float screenWidth,float screenHeight, int videoWidth, int videoHeight) {
            if (currentOrientation == 0) {
                this.ratioX[0] = (float) videoWidth / screenWidth;
                this.ratioY[0] = (float) videoHeight / screenHeight;
                this.ratioX[1] = (float) videoHeight / screenHeight;
                this.ratioY[1] = (float) videoWidth / screenWidth;
            } else if (currentOrientation == 1) {
                this.ratioX[0] = (float)videoHeight / screenWidth;
                this.ratioY[0] = (float)videoWidth / screenHeight;
                this.ratioX[1] = (float)videoWidth / screenHeight;
                this.ratioY[1] = (float)videoHeight / screenWidth;
            }
        }
    }
}
