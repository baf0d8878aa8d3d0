/*
 * On each global layout pass, decides whether the keyboard is visible by comparing the root view's
 * height with the window's visible display frame. It notifies the callback only when that result
 * differs from the shared flag in KeyboardDetector, and it updates the flag before building the
 * label and frame.
 */
package com.cyvazo.sdk.smartlook.analytics.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cyvazo.sdk.smartlook.analytics.model.ViewFrame;

import kotlin.jvm.internal.Intrinsics;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Reused on every layout pass to receive the visible display frame instead of allocating a new
     * Rect.
     */
    private final Rect visibleFrame;
    final View view;
    final KeyboardDetector.VisibilityCallback callback;

    KeyboardLayoutListener(View view, KeyboardDetector.VisibilityCallback callback) {
        this.view = view;
        this.callback = callback;
        this.visibleFrame = new Rect();
    }

    public final void onGlobalLayout() {
        this.view.getWindowVisibleDisplayFrame(this.visibleFrame);
        View rootView = this.view.getRootView();
        Intrinsics.checkExpressionValueIsNotNull(rootView, "activityRoot.rootView");
        int viewHeight = rootView.getHeight();
        int heightDiff = viewHeight - this.visibleFrame.height();
        // The keyboard counts as visible when it hides more than 15% of the root view.
        boolean visible = heightDiff > (double) viewHeight * 0.15D;
        // Example: root height 2000 and visible height 1200 give a difference of 800, above 300,
        // so visible; if the flag already says visible, nothing is reported.
        if (visible == KeyboardDetector.getKeyboardVisible(KeyboardDetector.INSTANCE))
            return;

        KeyboardDetector.setKeyboardVisible(KeyboardDetector.INSTANCE, visible);

        String label = KeyboardDetector.getStateLabel(KeyboardDetector.INSTANCE, visible);
        ViewFrame frame = KeyboardDetector.getComputedFrame(KeyboardDetector.INSTANCE, viewHeight, visibleFrame, visible);

        this.callback.onVisibilityChanged(label, frame);
    }
}
