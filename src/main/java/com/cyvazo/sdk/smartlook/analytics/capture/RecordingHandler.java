/*
 * Captures frames of the current session's activity on one daemon thread at the configured frame
 * rate. It also hooks every started activity's window to log keyboard changes, touches and focus
 * changes into whatever session is current. Each capture hops to the main thread twice: first to
 * find the WebViews, then to draw the scaled root view with blacklisted areas filled. Between the
 * hops it collects WebView rects, and it writes the JPEG on the recording thread. Settings are
 * volatile or held in concurrent sets, since the main thread draws while other threads change
 * them.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.analytics.capture.util.ActivityNames;
import com.cyvazo.sdk.smartlook.analytics.capture.util.VideoSize;
import com.cyvazo.sdk.smartlook.analytics.core.metrics.FrameMetrics;
import com.cyvazo.sdk.smartlook.analytics.keyboard.KeyboardDetector;
import com.cyvazo.sdk.smartlook.analytics.model.FocusEvent;
import com.cyvazo.sdk.smartlook.analytics.model.MultitouchEvent;
import com.cyvazo.sdk.smartlook.analytics.model.PointerTouch;
import com.cyvazo.sdk.smartlook.analytics.model.ViewFrame;
import com.cyvazo.sdk.smartlook.analytics.model.ViewFrameEvent;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.webview.DebugLogger;
import com.cyvazo.sdk.smartlook.webview.FileUtils;
import com.cyvazo.sdk.smartlook.webview.Logger;
import com.cyvazo.sdk.smartlook.webview.PreferenceStorage;
import com.cyvazo.sdk.smartlook.webview.WebViewRects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Records frames of the current activity while recording is on, with the sensitive areas hidden,
 * and the keyboard, touches and focus of every started activity.
 */
public class RecordingHandler {
    private static final String TAG = RecordingHandler.class.getSimpleName();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys keep activities from being held in memory; add fails for an activity already
     * hooked, so its window callback is wrapped only once.
     */
    private final Set<Activity> watchedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Non-null exactly while frames are scheduled; read and replaced only under this object's
     * lock.
     */
    private ScheduledExecutorService executor;
    /**
     * The last size written to preferences, so the size is stored once per change instead of once
     * per frame; only the recording thread touches it.
     */
    private VideoSize savedVideoSize;
    /**
     * Set as soon as a delayed start is requested, so isRecording is true during the start delay,
     * before any frame.
     */
    private volatile boolean recording = false;
    private volatile boolean fullscreenSensitiveMode = false;
    private volatile int fullscreenSensitiveColor = Color.BLACK;
    private volatile int blacklistColor = Color.BLACK;
    /**
     * A synchronized weak set, so registrations from any thread are seen by the main-thread draw,
     * and a view is not kept alive only because it was blacklisted.
     */
    private final Set<View> blacklistedViews = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));
    /**
     * Copy-on-write, so the draw can iterate while classes are added or removed; addIfAbsent keeps
     * each class once.
     */
    private final CopyOnWriteArrayList<Class<?>> blacklistedClasses = new CopyOnWriteArrayList<>();

    /**
     * Posted and removed as the same object, so removeCallbacks in either start or stop cancels a
     * pending delayed start.
     */
    private final Runnable delayedStart = this::startRecording;

    /**
     * Recording is on from now and its first frame comes after the delay, unless it is stopped
     * first.
     */
    public synchronized void startRecording(long delay) {
        recording = true;
        // Calling this while frames already run only posts another start, which returns at the
        // executor check.
        mainHandler.postDelayed(delayedStart, delay);
    }

    /**
     * Captures a frame every 1000 / frame rate ms from now on.
     */
    public synchronized void startRecording() {
        // A direct start cancels any pending delayed one, so the two cannot both schedule; a call
        // while frames already run stops at the executor check.
        mainHandler.removeCallbacks(delayedStart);
        if (executor != null) return;
        recording = true;
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "smartlook-recording");
            // A daemon thread, so a running capture loop does not keep the process from exiting.
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                captureFrame();
            }
        }, 0, 1000 / Math.max(1, ServiceLocator.smartlookCore().getFrameRate()), TimeUnit.MILLISECONDS);
    }

    /**
     * No frame is written once this returns.
     */
    public synchronized void stopRecording() {
        mainHandler.removeCallbacks(delayedStart);
        recording = false;
        if (executor != null) {
            // shutdownNow interrupts a capture that may be blocked waiting on the main thread; it
            // then leaves through the InterruptedException branch.
            executor.shutdownNow();
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag rather than dropping it.
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Deletes the frames recorded in the session.
     */
    public void clearRecords(String sessionName) {
        // Only folders named frames_* go; listFiles returns null when the folder is missing or
        // cannot be read, and that becomes an empty array.
        File[] folders = FileUtils.getFramesFolder(false, sessionName, null).listFiles((dir, name) -> name.startsWith("frames_"));
        for (File folder : folders == null ? new File[0] : folders) FileUtils.delete(folder);
    }

    public void setFullscreenSensitiveMode(boolean enabled, int color) {
        // The colour is written before the volatile flag, so a draw that sees the mode on also
        // sees its colour; stopping passes 0, which is unused while the mode is off.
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
        // Classes match through isInstance, so subclasses of a registered class count too.
        if (blacklistedViews.contains(view)) return true;
        for (Class<?> type : blacklistedClasses) {
            if (type.isInstance(view)) return true;
        }
        return false;
    }

    public void setBlacklistColor(int color) {
        blacklistColor = color;
    }

    /**
     * Runs on the recording thread: the WebViews' rects are collected here, the drawing is done on
     * the main thread, and the frame is written here as a JPEG named by its time.
     */
    private void captureFrame() {
        final SessionHandler sessionHandler = ServiceLocator.provideSessionHandler();
        final SessionInstance session = sessionHandler.getMemoryCachedSession("");
        // A skipped tick writes nothing, but the schedule keeps running, so recording resumes by
        // itself once a session, a started activity and permission are back.
        if (session == null || !sessionHandler.isAppActive() || !session.canRecord() || session.getActivity() == null) {
            return;
        }
        final long start = System.currentTimeMillis();
        try {
            // The view tree is walked on the main thread, where the views live.
            final List<WebView> webViews = onMain(new Callable<List<WebView>>() {
                @Override
                public List<WebView> call() {
                    List<WebView> found = new ArrayList<>();
                    findWebViews(session.getRootView(), found);
                    return found;
                }
            });
            final Map<WebView, List<Rect>> webRects = new HashMap<>();
            for (WebView webView : webViews) {
                // Blacklisted WebViews are left out, since fillBlacklisted covers their whole
                // frame; rects for the others are collected here on the recording thread.
                if (!isBlacklisted(webView)) webRects.put(webView, WebViewRects.INSTANCE.collectRects(webView));
            }
            // Read once per frame, so a new video size takes effect on the next frame and is saved
            // to preferences below.
            final VideoSize size = ServiceLocator.getVideoConfig();
            Bitmap frame = onMain(new Callable<Bitmap>() {
                @Override
                public Bitmap call() {
                    return draw(session.getRootView(), size, webRects);
                }
            });
            File file = new File(FileUtils.getFramesFolder(true, session.getSessionName(),
                    String.valueOf(session.getRecordCounter())), start + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // The bitmap's pixels are freed as soon as the JPEG is written, since nothing uses it
            // afterwards.
            frame.recycle();
            session.setVideoStart(start);
            if (!size.equals(savedVideoSize)) {
                PreferenceStorage.saveVideoSize(size);
                savedVideoSize = size;
            }
            // The measured time covers both main-thread hops, rect collection, compression and the
            // write.
            FrameMetrics.current().addFrame(System.currentTimeMillis() - start);
        } catch (InterruptedException e) {
            // An interrupt from stopRecording drops this frame and keeps the flag set on the
            // thread.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure loses only this frame; it is logged and does not escape run,
            // because an escaping exception would end the fixed-rate schedule.
            DebugLogger.log(-1, TAG, e);
        }
    }

    private <T> T onMain(Callable<T> task) throws Exception {
        // The calling thread blocks until the main looper has run the task, so this must not run
        // on the main thread itself. A failure inside the task comes back as an
        // ExecutionException, which captureFrame's general catch logs.
        FutureTask<T> future = new FutureTask<>(task);
        mainHandler.post(future);
        return future.get();
    }

    private static void findWebViews(View view, List<WebView> found) {
        // A WebView's own children are not searched.
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findWebViews(group.getChildAt(i), found);
        }
    }

    /**
     * The root view scaled to the video size, with blacklisted views and the WebViews' rects in the
     * blacklist colour, or all of it in the fullscreen sensitive mode's colour.
     */
    private Bitmap draw(View root, VideoSize size, Map<WebView, List<Rect>> webRects) {
        // An ARGB_8888 bitmap at video size, 4 bytes per pixel: 360×640 takes 921,600 bytes.
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (fullscreenSensitiveMode) {
            // In this mode the view tree is never drawn, so no screen content reaches the frame.
            canvas.drawColor(fullscreenSensitiveColor);
            return bitmap;
        }
        // Each axis is scaled on its own, so a 1080×1920 root into 360×640 uses 1/3 on both axes.
        // Math.max keeps a root of zero width or height from dividing by zero.
        canvas.scale(size.getWidth() / (float) Math.max(1, root.getWidth()),
                size.getHeight() / (float) Math.max(1, root.getHeight()));
        root.draw(canvas);
        Paint paint = new Paint();
        paint.setColor(blacklistColor);
        // The canvas origin is the root's top-left, so blacklisted frames and WebView rects are
        // shifted by the root's screen location; the fills are drawn after scaling and shrink with
        // the view.
        Point origin = ActivityNames.getViewLocation(root);
        fillBlacklisted(root, canvas, paint, origin);
        for (List<Rect> rects : webRects.values()) {
            for (Rect rect : rects) {
                // The collected rects are shifted in place; each list belongs to this frame only.
                rect.offset(-origin.x, -origin.y);
                canvas.drawRect(rect, paint);
            }
        }
        return bitmap;
    }

    private void fillBlacklisted(View view, Canvas canvas, Paint paint, Point origin) {
        // An invisible or gone view is skipped with all its children, so a hidden blacklisted view
        // paints nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (isBlacklisted(view)) {
            // A matched view's whole frame is filled, and its children are not visited.
            canvas.drawRect(frameOf(view, origin).getRectangle(), paint);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) fillBlacklisted(group.getChildAt(i), canvas, paint, origin);
        }
    }

    private static ViewFrame frameOf(View view, Point origin) {
        Point location = ActivityNames.getViewLocation(view);
        // Screen location minus origin, for example a view at (40, 300) under a root at (0, 72)
        // gives (40, 228).
        return new ViewFrame(location.x - origin.x, location.y - origin.y, view.getWidth(), view.getHeight());
    }

    /**
     * Records the keyboard, the touches and the focus changes of a started activity, once.
     */
    public void watch(final Activity activity) {
        if (!watchedActivities.add(activity)) return;
        // Each listener looks up the session when its event fires, so one hook serves every later
        // session and drops events while none exists.
        KeyboardDetector.registerListener(activity, (state, frame) -> {
            SessionInstance session = currentSession();
            if (session != null) session.addKeyboardEvent(new ViewFrameEvent(state, frame));
        });
        final Window window = activity.getWindow();
        final Window.Callback original = window.getCallback();
        // A dynamic proxy forwards every callback method to the original callback, including
        // equals, hashCode and toString. Only dispatchTouchEvent is recorded, and it is recorded
        // first, so a touch is logged even when the original consumes it.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchTouchEvent")) onTouch(window, (MotionEvent) args[0]);
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping rethrows the original callback's own exception to the window
                        // instead of a reflection wrapper.
                        throw e.getCause();
                    }
                }));
        // One focus move ends the old selector and starts the new one; either view is null when
        // focus enters or leaves the tree.
        window.getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            SessionInstance session = currentSession();
            if (session == null) return;
            if (oldFocus != null) session.endFocus(selectorOf(oldFocus));
            if (newFocus != null) session.startFocus(selectorOf(newFocus));
        });
    }

    private static SessionInstance currentSession() {
        return ServiceLocator.provideSessionHandler().getMemoryCachedSession("");
    }

    /**
     * Every touch becomes a multitouch event of its pointers; the view a tap ends on a selector.
     */
    private void onTouch(Window window, MotionEvent event) {
        SessionInstance session = currentSession();
        if (session == null) return;
        List<PointerTouch> touches = new ArrayList<>();
        // One pointer entry per finger, truncated to whole pixels in the event's window
        // coordinates; pointer ids keep a finger's identity across events.
        for (int i = 0; i < event.getPointerCount(); i++) {
            touches.add(new PointerTouch((int) event.getX(i), (int) event.getY(i), event.getPointerId(i)));
        }
        session.addMultitouch(new MultitouchEvent(touches));
        // Only ACTION_UP, when the last pointer lifts, adds a selector; a secondary finger lifting
        // does not.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Raw coordinates are on the screen, matching the screen locations viewAt compares
            // against.
            View tapped = viewAt(window.getDecorView(), (int) event.getRawX(), (int) event.getRawY());
            if (tapped != null) session.addSelector(selectorOf(tapped));
        }
    }

    /**
     * Bounds are half-open: for a view at x 0 and width 480, x 479 is inside and 480 is outside.
     */
    private static View viewAt(View view, int x, int y) {
        Point location = ActivityNames.getViewLocation(view);
        if (view.getVisibility() != View.VISIBLE || x < location.x || y < location.y
                || x >= location.x + view.getWidth() || y >= location.y + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried last to first, so the child drawn on top wins; the group itself
            // is returned when no child contains the point.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = viewAt(group.getChildAt(i), x, y);
                if (child != null) return child;
            }
        }
        return view;
    }

    /**
     * The view's class and id names from the root down, and its frame on the screen.
     */
    private static FocusEvent selectorOf(View view) {
        StringBuilder selector = new StringBuilder();
        // Walks up through parents while they are Views and prepends each name, so the result
        // reads from the root down.
        for (Object node = view; node instanceof View; node = ((View) node).getParent()) {
            View current = (View) node;
            String name = current.getClass().getSimpleName();
            if (current.getId() != View.NO_ID) {
                try {
                    // Uses the resource entry name when one resolves; for an id with no entry,
                    // such as one from View.generateViewId, the lookup throws and the number is
                    // used instead.
                    name += "#" + current.getResources().getResourceEntryName(current.getId());
                } catch (RuntimeException e) {
                    name += "#" + current.getId();
                }
            }
            selector.insert(0, selector.length() == 0 ? name : name + " > ");
        }
        // frameOf with origin (0, 0) gives the frame in screen coordinates.
        FocusEvent focusEvent = new FocusEvent(selector.toString(), frameOf(view, new Point()));
        if (ServiceLocator.smartlookCore().isDebugSelectorsEnabled()) Logger.log(-1, "Selectors", focusEvent.toString());
        return focusEvent;
    }
}
