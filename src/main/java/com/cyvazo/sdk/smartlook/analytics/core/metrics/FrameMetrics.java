/*
 * One process-wide counter, reached through current(), adds up each frame's capture time. Its
 * synchronized methods keep the count and the total consistent for toString, and nothing here
 * resets them.
 */
package com.cyvazo.sdk.smartlook.analytics.core.metrics;

/**
 * Counts the captured frames and the time their capture took.
 */
public final class FrameMetrics {
    private static final FrameMetrics CURRENT = new FrameMetrics();

    private int frames;
    private long captureMillis;

    private FrameMetrics() {
    }

    public static FrameMetrics current() {
        return CURRENT;
    }

    public synchronized void addFrame(long captureMillis) {
        frames++;
        this.captureMillis += captureMillis;
    }

    @Override
    public synchronized String toString() {
        // The average uses integer division, so 100 ms over 3 frames shows 33; zero frames shows 0
        // instead of dividing by zero.
        return "FrameMetrics{frames=" + frames + ", captureMillis=" + captureMillis
                + ", averageMillis=" + (frames == 0 ? 0 : captureMillis / frames) + "}";
    }
}
