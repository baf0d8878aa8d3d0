package com.cyvazo.sdk.smartlook.analytics.capture;

import android.graphics.Color;
import android.view.View;

import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.webview.FileUtils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records frames of the current activity while recording is on, with the sensitive areas hidden.
 */
public class RecordingHandler {
    private volatile boolean recording = false;
    private volatile boolean fullscreenSensitiveMode = false;
    private volatile int fullscreenSensitiveColor = Color.BLACK;
    private volatile int blacklistColor = Color.BLACK;
    private final Set<View> blacklistedViews = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));
    private final CopyOnWriteArrayList<Class<?>> blacklistedClasses = new CopyOnWriteArrayList<>();

    public synchronized void startRecording() {
        recording = true;
    }

    public synchronized void stopRecording() {
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Deletes the frames recorded in the session.
     */
    public void clearRecords(String sessionName) {
        FileUtils.delete(FileUtils.getFramesFolder(false, sessionName, null));
    }

    public void setFullscreenSensitiveMode(boolean enabled, int color) {
        fullscreenSensitiveColor = color;
        fullscreenSensitiveMode = enabled;
    }

    public boolean isFullscreenSensitiveMode() {
        return fullscreenSensitiveMode;
    }

    public void registerBlacklistedView(View view, boolean blacklisted) {
        if (blacklisted) {
            blacklistedViews.add(view);
        } else {
            blacklistedViews.remove(view);
        }
    }

    public void registerBlacklistedClass(Class<?> type, boolean blacklisted) {
        if (blacklisted) {
            blacklistedClasses.addIfAbsent(type);
        } else {
            blacklistedClasses.remove(type);
        }
    }

    /**
     * A registered view, or an instance of a registered class.
     */
    public boolean isBlacklisted(View view) {
        if (blacklistedViews.contains(view)) return true;
        for (Class<?> type : blacklistedClasses) {
            if (type.isInstance(view)) return true;
        }
        return false;
    }

    public void setBlacklistColor(int color) {
        blacklistColor = color;
    }
}
