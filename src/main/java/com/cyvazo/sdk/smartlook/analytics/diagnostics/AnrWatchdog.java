/*
 * Detects stalls of the main thread. The watchdog thread posts a Runnable to the main looper that
 * zeroes a shared counter, sleeps for the timeout, and reports through AnrListener if the counter
 * is still nonzero. tick and reported are shared by both threads, and the main-thread Runnable
 * clears both, which rearms detection. An interrupt during sleep goes to the InterruptionHandler
 * and ends the loop.
 */
package com.cyvazo.sdk.smartlook.analytics.diagnostics;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Watchdog thread that reports when the main thread stops handling posted messages in time.
 */
public final class AnrWatchdog extends Thread {
    private static final long DEFAULT_TIMEOUT_MS = 5000L;

    private static final InterruptionHandler DEFAULT_INTERRUPTION_HANDLER =
            new InterruptionHandler() {
                @Override
                public void onInterrupted(@NotNull InterruptedException exception) {
                    Log.w("ANRWatchdog", "Interrupted: " + exception.getMessage());
                }
            };

    private final AnrListener listener;
    private final long timeoutMillis;
    private InterruptionHandler interruptionHandler;
    private boolean ignoreDebugger;
    private final Handler mainHandler;

    private volatile boolean reported;
    private final AtomicLong tick = new AtomicLong();

    private final Runnable tickRunnable;

    public final void setInterruptionHandler(@Nullable InterruptionHandler handler) {
        // Null restores the default handler, which only logs a warning.
        interruptionHandler = (handler != null) ? handler : DEFAULT_INTERRUPTION_HANDLER;
    }

    public final void setIgnoreDebugger(boolean value) {
        ignoreDebugger = value;
    }

    @Override
    public final void run() {
        setName("|Smartlook_ANR_WatchDog|");

        long interval = timeoutMillis;

        while (!isInterrupted()) {
            // One atomic step, so a reset that the main thread makes meanwhile is not overwritten.
            boolean needPost = tick.getAndAdd(interval) == 0L;

            // Posts only when the previous Runnable has already run, so at most one is pending
            // while the main thread is blocked. With a timeout of 5000, tick goes from 0 to 5000
            // with a post. If it is still 5000 after the sleep, a stall is reported; the next pass
            // moves tick to 10000 without posting again.
            if (needPost)
                mainHandler.post(tickRunnable);

            try {
                Thread.sleep(interval);
            } catch (InterruptedException exception) {
                interruptionHandler.onInterrupted(exception);
                return;
            }

            // reported stops one stall from being reported on every pass until the main thread
            // runs the Runnable again.
            if ((tick.get() != 0L) && !reported) {
                if (ignoreDebugger || ((!Debug.isDebuggerConnected()) && (!Debug.waitingForDebugger()))) {
                    listener.onAnrDetected();
                    interval = timeoutMillis;
                    reported = true;
                } else {
                    Log.w("ANRWatchdog",
                            "An ANR was detected but ignored because the debugger is connected (you can prevent this with setIgnoreDebugger(true))");
                    // Also sets reported, so the debugger warning is logged once per stall.
                    reported = true;
                }
            }
        }
    }

    public interface InterruptionHandler {
        void onInterrupted(@NotNull InterruptedException exception);
    }

    public interface AnrListener {
        void onAnrDetected();
    }

    public AnrWatchdog(@NotNull AnrListener listener, long timeoutMillis) {
        super();

        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
        interruptionHandler = DEFAULT_INTERRUPTION_HANDLER;
        mainHandler = new Handler(Looper.getMainLooper());

        tickRunnable = new Runnable() {
            @Override
            public final void run() {
                tick.set(0L);
                reported = false;
            }
        };
    }

    // Falls back to the default timeout when bit 2 of the mask is set
    public AnrWatchdog(AnrListener listener, long timeoutMillis, int mask, DefaultConstructorMarker defaultConstructMarker) {
        this(listener, (mask & 2) != 0 ? DEFAULT_TIMEOUT_MS : timeoutMillis);
    }

    /**
     * Mask 2 selects the default, so the timeout becomes 5000 ms and the 0L is ignored.
     */
    public AnrWatchdog(@NotNull AnrListener listener) {
        this(listener, 0L, 2, null);
    }

    public static final AnrWatchdog.Companion Companion = new AnrWatchdog.Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructMarker) {
            this();
        }
    }
}
