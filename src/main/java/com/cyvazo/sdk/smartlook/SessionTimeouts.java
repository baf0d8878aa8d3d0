/*
 * Holds four fixed delays, converted from seconds to milliseconds with TimeUnit, and exposes them
 * through getters on one shared instance.
 */
package com.cyvazo.sdk.smartlook;

import java.util.concurrent.TimeUnit;

public final class SessionTimeouts {

    private static final long startDelay = TimeUnit.SECONDS.toMillis(5);
    /**
     * For example, 60 seconds becomes 60000 milliseconds.
     */
    private static final long sessionTimeout = TimeUnit.SECONDS.toMillis(60);

    private static final long pauseDelay = TimeUnit.SECONDS.toMillis(5);
    private static final long resumeDelay = TimeUnit.SECONDS.toMillis(15);

    public final long getStartDelay() {
        return startDelay;
    }

    public final long getSessionTimeout() {
        return sessionTimeout;
    }

    public final long getPauseDelay() {
        return pauseDelay;
    }

    public final long getResumeDelay() {
        return resumeDelay;
    }

    /**
     * The private constructor makes this the only instance.
     */
    public static final SessionTimeouts instance = new SessionTimeouts();

    private SessionTimeouts() {
    }
}
