/*
 * Reads, on the WebView's own thread, the page boxes of elements carrying the hide class and of
 * inputs other than buttons and submits, through an injected script. The script's JSON answer
 * becomes BoundingClientRect values, then Rects scaled by the shared density and shifted by the
 * view's location. The list is stored in the caller's holder before the latch is released.
 */
package com.cyvazo.sdk.smartlook.webview;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvazo.sdk.smartlook.analytics.capture.util.ActivityNames;
import com.cyvazo.sdk.smartlook.analytics.capture.util.ScreenGeometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on the WebView's thread. Every path must count the latch down exactly once, or collectRects
 * times out.
 */
final class RectsRunnable implements Runnable {

    @Override
    public final void run() {
        WebSettings settings = webView.getSettings();
        // evaluateJavascript exists only from KitKat (API 19), and with JavaScript disabled the
        // script cannot run, so both checks gate it.
        if (settings.getJavaScriptEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // position of the web view, added to every rect of the page
            Point offset = ActivityNames.getViewLocation(webView);

            // returns the client rects of hidden elements and inputs as a JSON string
            webView.evaluateJavascript("(function () {\n"
                    + "    return JSON.stringify(\n"
                    + "        Array.from(document.querySelectorAll('.smartlook-hide,input:not([type=\"button\"]):not([type=\"submit\"])')).map(function (element) {\n"
                    + "            return element.getBoundingClientRect()\n"
                    + "        })\n"
                    + "    )\n"
                    + "})()", new ValueCallback<String>() {
                @Override
                public final void onReceiveValue(String value) {
                    this.handleResult(value);
                }

                public final void handleResult(String stringifyJson) {
                    // The callback receives the script's string result JSON-encoded, so the array
                    // arrives quoted with its inner quotes escaped; stripping both leaves bare
                    // keys, which the lenient org.json parser still accepts. A null script result
                    // arrives as the text null and fails to parse.
                    String jsonString = StringsKt.replace(StringsKt.replace(stringifyJson, "\\\"", "", false), "\"", "", false);
                    List boundingClientRectList = new ArrayList();

                    // A failure stops reading at that point: a bad item in the second loop keeps
                    // the rects converted before it, while a failure in the first loop leaves the
                    // list empty.
                    try {
                        JSONArray json = new JSONArray(jsonString);
                        Iterable iterable = RangesKt.until(0, json.length());
                        Collection list = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        Iterator iterator = iterable.iterator();
                        while (iterator.hasNext()) {
                            list.add(json.getJSONObject(((IntIterator) iterator).nextInt()));
                        }

                        for (Object item : list) {
                            JSONObject jsonObject = (JSONObject) item;
                            boundingClientRectList.add(new WebViewRects.BoundingClientRect(jsonObject));
                        }
                    } catch (Exception exception) {
                        // Logged and swallowed so the steps below still run and the latch is still
                        // counted down.
                        DebugLogger.log(-1, WebViewRects.tagOf(WebViewRects.INSTANCE), exception);
                    }

                    Iterable list = boundingClientRectList;

                    Collection mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));

                    // toRect truncates each edge toward zero, so left 10.7 and right 50.9 become
                    // 10 and 50.
                    for (Object item : list) {
                        mapped.add(((WebViewRects.BoundingClientRect) item).toRect());
                    }

                    list = mapped;
                    mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));

                    for (Object item : list) {
                        Rect dpRect = (Rect) item;
                        // Scales each Rect in place with the density WebViewRects read once and
                        // cached; the same object goes into the new list.
                        ScreenGeometry.applyDensity(dpRect, WebViewRects.densityOf(WebViewRects.INSTANCE));
                        mapped.add(dpRect);
                    }

                    list = mapped;
                    mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));

                    // Adds the view location captured before the script was posted; for a view at
                    // (0, 200), a rect at top 30 moves to top 230.
                    for (Object item : list) {
                        ((Rect) item).offset(offset.x, offset.y);
                        mapped.add((Rect) item);
                    }

                    // Stored before countDown, so the thread reading it after await sees the
                    // finished list.
                    result.element = mapped;
                    latch.countDown();
                }

            });
        } else {
            // Released at once, so the caller returns the empty default instead of waiting out the
            // timeout.
            latch.countDown();
        }
    }

    RectsRunnable(WebView webView, CountDownLatch latch, Ref.ObjectRef result) {
        this.webView = webView;
        this.latch = latch;
        this.result = result;
    }

    final WebView webView;
    final CountDownLatch latch;
    final Ref.ObjectRef result;
}
