/*
 * Collects rectangles of selected WebView page elements for a calling thread. collectRects posts a
 * RectsRunnable to the WebView, then blocks on a one-count latch until the runnable writes its
 * list into a shared holder or one second passes. BoundingClientRect mirrors a DOM bounding box
 * read from JSON and converts to an integer Rect. The display density is read once through
 * DensityProvider on first use, and the runnable reaches it and the log tag through the static
 * densityOf and tagOf accessors.
 */
package com.cyvazo.sdk.smartlook.webview;

import android.graphics.Rect;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewRects {
    private static final String TAG = WebViewRects.class.getSimpleName();
    /**
     * A capture whose script has not answered within this time fails with TimeoutException instead
     * of blocking.
     */
    private static final long RECTS_TIMEOUT_MS = 1000L;
    /**
     * The lazy holder calls DensityProvider.invoke on the first getValue and caches that float;
     * every later read returns the first value.
     */
    private static final Lazy density = LazyKt.lazy(DensityProvider.INSTANCE);

    /**
     * Unboxes the Number from the lazy holder; the first call triggers the DisplayUtils read.
     */
    private float getDensity() {
        return ((Number) density.getValue()).floatValue();
    }

    /**
     * Blocks until RectsRunnable counts the latch down, for at most RECTS_TIMEOUT_MS. Must not be
     * called on the thread that runs webView.post tasks, since the posted runnable could then never
     * run and every call would time out.
     */
    @NotNull
    public final List<Rect> collectRects(@NotNull WebView webView) {
        // Starts as an empty list, so a run that skips the script returns empty rather than null.
        Ref.ObjectRef<List<Rect>> boundingClientRects = new Ref.ObjectRef<>();
        boundingClientRects.element = CollectionsKt.emptyList();

        // One count, matching the single countDown made on each path of RectsRunnable.
        CountDownLatch latch = new CountDownLatch(1);

        // The runnable and the script callback both run on the WebView's thread, which must stay
        // free while this thread waits.
        webView.post(new RectsRunnable(webView, latch, boundingClientRects));

        try {
            // A WebView that never runs the task or never answers the script, e.g. a destroyed
            // one, times out, so the caller skips this capture rather than waiting forever.
            if (!latch.await(RECTS_TIMEOUT_MS, TimeUnit.MILLISECONDS))
                throw new TimeoutException("WebView rects not received in " + RECTS_TIMEOUT_MS + " ms");
        } catch (Throwable thrown) {
            // An interrupt or the timeout is rethrown unchecked rather than wrapped.
            throw rethrow(thrown);
        }

        // Reached only after the countdown, so element is the empty default or the list the
        // callback stored.
        return boundingClientRects.element;
    }

    // Rethrows the given exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions such as
        // InterruptedException pass without a throws clause; the cast is erased, and the return
        // type lets callers write throw rethrow(...) to end the branch.
        throw (T) thrown;
    }

    /**
     * One element box as the script reported it, in viewport-relative CSS pixels before density
     * and offset are applied.
     */
    public static final class BoundingClientRect {
        private final double posX;
        private final double posY;
        private final double width;
        private final double height;
        private final double top;
        private final double right;
        private final double bottom;
        private final double left;

        @NotNull
        public final Rect toRect() {
            // Only the four edges are used; the int casts truncate toward zero, so left -0.5 and
            // right 99.9 give 0 and 99.
            return new Rect((int) this.left, (int) this.top, (int) this.right, (int) this.bottom);
        }

        public final double getPosX() {
            return this.posX;
        }

        public final double getPosY() {
            return this.posY;
        }

        public final double getWidth() {
            return this.width;
        }

        public final double getHeight() {
            return this.height;
        }

        public final double getTop() {
            return this.top;
        }

        public final double getRight() {
            return this.right;
        }

        public final double getBottom() {
            return this.bottom;
        }

        public final double getLeft() {
            return this.left;
        }

        public BoundingClientRect(double posX, double posY, double width, double height, double top, double right, double bottom, double left) {
            this.posX = posX;
            this.posY = posY;
            this.width = width;
            this.height = height;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.left = left;
        }

        /**
         * Needs all eight keys as numbers; a missing or non-numeric key throws JSONException,
         * which the runnable's catch turns into a shortened list.
         */
        public BoundingClientRect(@NotNull JSONObject jsonObject) throws JSONException {
            this(
                    jsonObject.getDouble("x"),
                    jsonObject.getDouble("y"),
                    jsonObject.getDouble("width"),
                    jsonObject.getDouble("height"),
                    jsonObject.getDouble("top"),
                    jsonObject.getDouble("right"),
                    jsonObject.getDouble("bottom"),
                    jsonObject.getDouble("left")
            );
        }

        public final double readPosX() {
            return this.posX;
        }

        public final double readPosY() {
            return this.posY;
        }

        public final double readWidth() {
            return this.width;
        }

        public final double readHeight() {
            return this.height;
        }

        public final double readTop() {
            return this.top;
        }

        public final double readRight() {
            return this.right;
        }

        public final double readBottom() {
            return this.bottom;
        }

        public final double readLeft() {
            return this.left;
        }

        @NotNull
        public final BoundingClientRect copy(double posX, double posY, double width, double height, double top, double right, double bottom, double left) {
            return new BoundingClientRect(posX, posY, width, height, top, right, bottom, left);
        }

        @NotNull
        public static BoundingClientRect copy$default(BoundingClientRect rect, double posX, double posY, double width, double height, double top, double right, double bottom, double left, int mask, Object marker) {
            if ((mask & 1) != 0) {
                posX = rect.posX;
            }

            if ((mask & 2) != 0) {
                posY = rect.posY;
            }

            if ((mask & 4) != 0) {
                width = rect.width;
            }

            if ((mask & 8) != 0) {
                height = rect.height;
            }

            if ((mask & 16) != 0) {
                top = rect.top;
            }

            if ((mask & 32) != 0) {
                right = rect.right;
            }

            if ((mask & 64) != 0) {
                bottom = rect.bottom;
            }

            if ((mask & 128) != 0) {
                left = rect.left;
            }

            return rect.copy(posX, posY, width, height, top, right, bottom, left);
        }

        @NotNull
        public String toString() {
            return "BoundingClientRect(x=" + this.posX + ", y=" + this.posY + ", width=" + this.width + ", height=" + this.height + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ", left=" + this.left + ")";
        }

        /**
         * Folds each field's bit pattern into 32 bits as Double.hashCode does and combines them
         * with the multiplier 31, in the same order equals compares.
         */
        public int hashCode() {
            long bits = Double.doubleToLongBits(this.posX);
            int posXHash = (int) (bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.posY);
            int posYHash = (int) (bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.width);
            int widthHash = (int) (bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.height);
            int heightHash = (int) (bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.top);
            int topHash = (int) (bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.right);
            int rightHash = (int) (bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.bottom);
            int bottomHash = (int) (bits ^ bits >>> 32);
            bits = Double.doubleToLongBits(this.left);
            int leftHash = (int) (bits ^ bits >>> 32);
            return ((((((posXHash * 31 + posYHash) * 31 + widthHash) * 31 + heightHash) * 31 + topHash) * 31 + rightHash) * 31 + bottomHash) * 31 + leftHash;
        }

        public boolean equals(@Nullable Object other) {
            if (this != other) {
                if (other instanceof BoundingClientRect) {
                    BoundingClientRect rect = (BoundingClientRect) other;
                    // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0,
                    // consistent with the bit-pattern hashes, so equal objects hash alike.
                    if (Double.compare(this.posX, rect.posX) == 0 && Double.compare(this.posY, rect.posY) == 0 && Double.compare(this.width, rect.width) == 0 && Double.compare(this.height, rect.height) == 0 && Double.compare(this.top, rect.top) == 0 && Double.compare(this.right, rect.right) == 0 && Double.compare(this.bottom, rect.bottom) == 0 && Double.compare(this.left, rect.left) == 0) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    private WebViewRects() {
    }

    /**
     * Reflection metadata describing density as a property with getter signature getDensity()F.
     */
    static final KProperty[] delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(WebViewRects.class), "density", "getDensity()F"))};
    public static final WebViewRects INSTANCE = new WebViewRects();
    /**
     * Static accessor RectsRunnable uses for the log tag; the instance argument is not read.
     */
    public static final String tagOf(WebViewRects instance) {
        return TAG;
    }
    /**
     * Lets RectsRunnable reach the private getDensity, so both share the one cached density.
     */
    public static final float densityOf(WebViewRects instance) {
        return instance.getDensity();
    }

}
