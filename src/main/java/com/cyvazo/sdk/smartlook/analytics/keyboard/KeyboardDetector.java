/*
 * Tracks whether the soft keyboard is shown for an activity by attaching a global layout listener
 * to its root view, and reports each show or hide change together with a frame. registerListener
 * builds a KeyboardLayoutListener, adds it to the view tree observer and keeps only a weak
 * reference to it, which unregisterListener later uses to remove it. The listener reads and writes
 * the static visibility flag and asks this class for the label and the frame. Every registered
 * listener therefore shares one visibility state and one last frame.
 */
package com.cyvazo.sdk.smartlook.analytics.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cyvazo.sdk.smartlook.analytics.model.ViewFrame;
import com.cyvazo.sdk.smartlook.analytics.capture.util.ViewUtils;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KeyboardDetector {

    public static final KeyboardDetector INSTANCE = new KeyboardDetector();
    /**
     * Shared by every listener and starts false, so a layout pass with the keyboard already hidden
     * reports nothing until the keyboard first appears.
     */
    private static boolean keyboardVisible;
    /**
     * Frame of the most recently shown keyboard, reused when it hides; null until the first show.
     */
    private static ViewFrame lastFrame;
    /**
     * Held weakly; null before any registration and after unregisterListener.
     */
    private static WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef;

    private KeyboardDetector() {
    }

    /**
     * Returns 0 on success, 1 when there is no activity and 2 when the activity has no root view.
     */
    public static final int registerListener(@Nullable Activity activity, @NotNull VisibilityCallback listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        if (activity == null)
            return 1;

        View view = ViewUtils.getActivityRoot(activity);
        if (view == null) {
            return 2;
        }

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = INSTANCE.createLayoutListener(
                listener,
                view
        );
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // A second registration replaces this reference, so unregisterListener can remove only the
        // most recently added listener.
        listenerRef = new WeakReference<>(layoutListener);

        return 0;
    }

    public final void unregisterListener(@NotNull Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");

        if (listenerRef == null)
            return;

        WeakReference<ViewTreeObserver.OnGlobalLayoutListener> ref = listenerRef;
        ViewTreeObserver.OnGlobalLayoutListener listener = ref != null ? ref.get() : null;

        // The root is looked up again from the given activity, so passing another activity than
        // the one used at registration leaves the original view's listener in place.
        View view = ViewUtils.getActivityRoot(activity);
        if (view != null) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.removeOnGlobalLayoutListener(listener);
            }
        }

        // Cleared even when no root view was found, so a repeated call returns early at the null
        // check.
        listenerRef.clear();
        listenerRef = null;
    }

    private final ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(VisibilityCallback callback,
                                                                               View view) {
        return new KeyboardLayoutListener(view, callback);
    }
    private final String stateLabel(boolean visible) {
        if (visible) {
            return "show";
        }
        return "hide";
    }
    private final ViewFrame computeFrame(int height,
                                         Rect visibleFrame,
                                         boolean visible) {
        // Example: left 0, right 1080, bottom 1200 and root height 2000 yield the values 0, 1200,
        // 1080 and 800, covering the strip from the visible area's bottom edge down to the root's
        // bottom.
        if (visible) {
            lastFrame = new ViewFrame(
                    visibleFrame.left,
                    visibleFrame.bottom,
                    visibleFrame.right - visibleFrame.left,
                    height - visibleFrame.bottom
            );
            return new ViewFrame(lastFrame);
        } else {
            // On hide the stored lastFrame object itself is returned, or an empty ViewFrame when
            // no show has been seen yet.
            ViewFrame viewFrame = lastFrame;
            if (viewFrame == null) {
                viewFrame = new ViewFrame();
            }
            return viewFrame;
        }
    }

    /**
     * Static accessors taking the detector instance, through which KeyboardLayoutListener reaches
     * the private state and helpers.
     */
    public static final boolean getKeyboardVisible(KeyboardDetector detector) {
        return keyboardVisible;
    }

    public static final void setKeyboardVisible(KeyboardDetector detector, boolean visible) {
        keyboardVisible = visible;
    }

    @NotNull
    public static final String getStateLabel(KeyboardDetector detector, boolean visible) {
        return detector.stateLabel(visible);
    }

    @NotNull
    public static final ViewFrame getComputedFrame(KeyboardDetector detector, int height,
                                                   @NotNull Rect visibleFrame, boolean visible) {
        return detector.computeFrame(height, visibleFrame, visible);
    }

    public interface VisibilityCallback {
        /** Receives "show" or "hide" together with the keyboard frame. */
        void onVisibilityChanged(@NotNull String state, @NotNull ViewFrame frame);
    }
}
