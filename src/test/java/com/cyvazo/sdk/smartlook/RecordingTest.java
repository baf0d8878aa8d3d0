/*
 * Checks screen recording by decoding the JPEG frames the SDK writes to the session's frames
 * folder and comparing pixels against views of known colours. The record helper builds that layout
 * and waits for the server's check answer. The frames and nextFrame helpers read the folder,
 * colorAt maps a view's centre on screen to a pixel of the smaller frame, and assertColor compares
 * colours with a tolerance for JPEG loss. The tests cover the start delay and frame size, the
 * record upload, a key without recording, sensitive mode and blacklists, WebView masking, and the
 * keyboard, touch and focus events written to record.json.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.webview.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Native graphics mode renders views into real bitmaps, and every colour assertion in this class
 * depends on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest extends SdkTestBase {
    private ActivityController<Activity> controller;
    private SessionInstance session;
    private View secret;
    private WebView webView;
    private EditText input;

    /**
     * An activity with a white background, a green view top left, a WebView top right and a text
     * field below them, recording at 10 frames a second.
     */
    private void record(String key, boolean nowait) throws Exception {
        // The first test passes nowait false and then waits out the start delay before frames
        // appear, while the other tests pass true and read frames straight away.
        Smartlook.setupAndStartRecording(key, nowait, 10);
        controller = startActivity();
        Activity activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        secret = new View(activity);
        secret.setBackgroundColor(Color.GREEN);
        root.addView(secret, new FrameLayout.LayoutParams(100, 100));
        // Robolectric's WebView keeps no layout params: a container places it
        webView = new WebView(activity);
        FrameLayout webContainer = new FrameLayout(activity);
        webContainer.addView(webView);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(100, 100);
        // The left margin of 200 places the WebView's container at x 200 to 300, clear of the
        // green view at 0 to 100.
        webParams.leftMargin = 200;
        root.addView(webContainer, webParams);
        input = new EditText(activity);
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(200, 80);
        // The top margin of 200 puts the text field below both 100-pixel views.
        inputParams.topMargin = 200;
        root.addView(input, inputParams);
        activity.setContentView(root);
        // Running the main looper for 10 ms lays out the views, so they have sizes and screen
        // positions before any frame is read.
        idleFor(10);
        session = ServiceLocator.provideSessionHandler().getMemoryCachedSession("");
        // Waiting for the check answer means the server has already decided whether recording is
        // allowed before a test looks at frames.
        waitFor("check answer", () -> session.getCheckResponse() != null);
    }

    private File[] frames() {
        File[] files = FileUtils.getFramesFolder(false, session.getSessionName(), "0").listFiles();
        // listFiles returns null while the folder does not exist yet, which happens before the
        // first frame.
        if (files == null) return new File[0];
        // Frame files are named by their capture time in milliseconds, so sorting the names gives
        // time order as long as all timestamps have the same number of digits.
        Arrays.sort(files);
        return files;
    }

    /**
     * A frame captured after now, once the next one is begun and so it is written whole.
     */
    private Bitmap nextFrame() throws Exception {
        long now = System.currentTimeMillis();
        waitFor("a frame", () -> {
            File[] files = frames();
            // A second newest file must exist and be named later than now. For example, with files
            // 1000 and 1100 and now at 1050, the wait goes on until a third file moves 1100 into
            // the second newest place.
            return files.length > 1 && Long.parseLong(files[files.length - 2].getName().replace(".jpg", "")) > now;
        });
        File[] files = frames();
        return BitmapFactory.decodeFile(files[files.length - 2].getPath());
    }

    /**
     * The frame's colour at the centre of the view.
     */
    private static int colorAt(Bitmap frame, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        View root = view.getRootView();
        // Screen coordinates are scaled by the ratio of frame size to root size, multiplying
        // before dividing so integer division loses less. For example, with a 1080-wide root and a
        // 540-wide frame, a centre at x 50 reads pixel 25.
        return frame.getPixel((location[0] + view.getWidth() / 2) * frame.getWidth() / root.getWidth(),
                (location[1] + view.getHeight() / 2) * frame.getHeight() / root.getHeight());
    }

    private static void assertColor(int expected, int actual) {
        // Red, green and blue may each differ by up to 39 to allow for JPEG and scaling changes,
        // and alpha is not compared.
        assertTrue(String.format("expected %08x, was %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void framesAreCapturedAfterTheStartDelayAtTheVideoSizeAndGoIntoTheRecord() throws Exception {
        record(KEY, false);
        // With nowait false, no frame may exist before the start delay has passed.
        assertEquals(0, frames().length);
        idleFor(SessionTimeouts.instance.getStartDelay());
        Bitmap frame = nextFrame();
        Point screen = ServiceLocator.getScreenInfo().getScreenSize();
        // The frame is half the screen size, rounded down to an even number; for example, a
        // 1082-pixel width halves to 541 and gives 540.
        assertEquals(screen.x / 2 / 2 * 2, frame.getWidth());
        assertEquals(screen.y / 2 / 2 * 2, frame.getHeight());
        assertColor(Color.GREEN, colorAt(frame, secret));
        // The first frame's time is kept so the uploaded zip can later be checked for that file.
        long firstFrame = Long.parseLong(frames()[0].getName().replace(".jpg", ""));

        Smartlook.stopRecording();
        int captured = frames().length;
        // After stopping, neither 300 ms of real time nor a main-looper idle may add a frame.
        Thread.sleep(300);
        idleFor(10);
        assertEquals(captured, frames().length);

        // Clearing the log makes the first SessionFrameMetrics line read below the one produced by
        // this upload.
        ShadowLog.clear();
        toBackground(controller);
        Map<String, byte[]> zip = unzip(waitForRequest("/record").body);
        JSONObject json = new JSONObject(new String(zip.get("record.json"), StandardCharsets.UTF_8));
        assertEquals(frame.getWidth(), json.getInt("videoWidth"));
        assertEquals(frame.getHeight(), json.getInt("videoHeight"));
        // The zip holds record.json plus one entry for each captured frame.
        assertEquals(captured + 1, zip.size());
        assertTrue(zip.containsKey("frames/" + firstFrame + ".jpg"));
        // The frames folder no longer exists once the record has been uploaded.
        assertFalse(FileUtils.getFramesFolder(false, session.getSessionName(), "0").exists());
        String metrics = ShadowLog.getLogsForTag("SessionFrameMetrics").get(0).msg;
        // Using the metrics line as the failure message shows the whole line when the count is
        // zero.
        assertFalse(metrics, metrics.contains("frames=0,"));
    }

    @Test
    public void aSessionThatMayNotRecordKeepsNoFrameAndSendsItsAnalytics() throws Exception {
        record(NO_RECORDING_KEY, true);
        // For this key the local server answers recording_allowed false and analytics_allowed
        // true.
        assertFalse(session.getCheckResponse().isRecordingAllowed());
        assertFalse(Smartlook.isRecording());
        assertEquals(0, frames().length);
        // The check answer is still written to the session's check response file.
        assertTrue(FileUtils.getCheckResponseFile(false, session.getSessionName()).isFile());
        waitFor("sid", () -> session.getSid() != null);
        Smartlook.trackCustomEvent("analytics");
        toBackground(controller);
        // The record upload carries only record.json and no frames.
        assertEquals(Set.of("record.json"), unzip(waitForRequest("/record").body).keySet());
        waitForRequest("/events");
        // event throws an AssertionError when no event with that name was posted, so this call is
        // itself the assertion.
        event(postedEvents(), "analytics");
    }

    @Test
    public void sensitiveModeAndBlacklistsHideTheirAreas() throws Exception {
        record(KEY, true);
        Smartlook.startFullscreenSensitiveMode();
        // Pixel 5,5 lies inside the green view, so black there shows that the fullscreen cover is
        // drawn over it.
        assertColor(Color.BLACK, nextFrame().getPixel(5, 5));
        Smartlook.startFullscreenSensitiveMode(Color.BLUE);
        assertColor(Color.BLUE, nextFrame().getPixel(5, 5));
        Smartlook.stopFullscreenSensitiveMode();
        // Pixel 5,150 is a point the test expects to be plain white background once the cover is
        // gone.
        assertColor(Color.WHITE, nextFrame().getPixel(5, 150));

        Smartlook.setBlacklistedItemsColor(Color.RED);
        // The registered view is painted in the red blacklist colour set just above.
        Smartlook.registerBlacklistedView(secret);
        assertColor(Color.RED, colorAt(nextFrame(), secret));
        Smartlook.unregisterBlacklistedView(secret);
        // Blacklisting a class hides every EditText, while the green view, now unregistered, shows
        // its own colour again.
        Smartlook.registerBlacklistedClass(EditText.class);
        Bitmap frame = nextFrame();
        assertColor(Color.GREEN, colorAt(frame, secret));
        assertColor(Color.RED, colorAt(frame, input));
        Smartlook.unregisterBlacklistedClass(EditText.class);
        // Once the class is unregistered, the field's centre must read white again.
        assertColor(Color.WHITE, colorAt(nextFrame(), input));
    }

    @Test
    public void webViewsAreHiddenWholeOrByTheRectsOfTheirPage() throws Exception {
        record(KEY, true);
        Smartlook.setBlacklistedItemsColor(Color.RED);
        // Robolectric's WebView keeps no size, so hiding a whole one shows in its state only
        Smartlook.enableWebviewRecording(false);
        assertTrue(ServiceLocator.recordingHandler().isBlacklisted(webView));
        Smartlook.enableWebviewRecording(true);
        // The waits below expect the SDK to evaluate its script in the page once JavaScript is
        // enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // a script that the page never answers holds up no later frame
        waitFor("the rects script", () -> shadowOf(webView).getLastEvaluatedJavascriptCallback() != null);
        ValueCallback<String> unanswered = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // A later evaluation with a different callback shows that capture went on while the first
        // script had no answer.
        waitFor("a script after it", () -> shadowOf(webView).getLastEvaluatedJavascriptCallback() != unanswered);
        // the page answers the script with one element in its left half
        ValueCallback<String> answered = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // The value is a JSON string whose content is a JSON array, so the array's quotes are
        // escaped twice. The single rect covers x 0 to 50 of a 100-wide element.
        answered.onReceiveValue(
                "\"[{\\\"x\\\":0,\\\"y\\\":0,\\\"width\\\":50,\\\"height\\\":100,"
                        + "\\\"top\\\":0,\\\"right\\\":50,\\\"bottom\\\":100,\\\"left\\\":0}]\"");
        // the next frame asks again once this one is written
        waitFor("the next frame's script", () -> shadowOf(webView).getLastEvaluatedJavascriptCallback() != answered);
        // Here the newest file is read rather than the second newest, because the new script
        // request shows that the frame masked by this answer has already been written.
        File[] files = frames();
        Bitmap frame = BitmapFactory.decodeFile(files[files.length - 1].getPath());
        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        // This is the integer scale from screen to frame, for example 2 when a 1080-wide root
        // gives a 540-wide frame.
        int scale = webView.getRootView().getWidth() / frame.getWidth();
        // Offset x+20 falls inside the answered rect and must be red, while x+80 falls outside it
        // and must stay white.
        assertColor(Color.RED, frame.getPixel((location[0] + 20) / scale, (location[1] + 50) / scale));
        assertColor(Color.WHITE, frame.getPixel((location[0] + 80) / scale, (location[1] + 50) / scale));
    }

    @Test
    public void keyboardTouchesAndFocusBecomeRecordEvents() throws Exception {
        record(KEY, true);
        // Waiting for one frame means recording is running before any input is simulated.
        nextFrame();
        // Debugging selectors makes the SDK log under the Selectors tag, which is asserted after
        // the focus changes.
        Smartlook.debugSelectors(true);
        View decor = controller.get().getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        // The decor view is made half again as tall and then restored, with a global layout pass
        // after each change, and record.json must then hold a show followed by a hide keyboard
        // event.
        decor.layout(0, 0, width, height + height / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.layout(0, 0, width, height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();

        int[] location = new int[2];
        input.getLocationOnScreen(location);
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point inside the text field must give two multi-touch
        // entries with one touch each.
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, location[0] + 10, location[1] + 10, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, location[0] + 10, location[1] + 10, 0));
        // Focus moves to the field and then to the green view, which first has to be made
        // focusable; leaving the field produces the focus-end selector event checked below.
        input.requestFocus();
        secret.setFocusable(true);
        secret.requestFocus();
        assertFalse(ShadowLog.getLogsForTag("Selectors").isEmpty());

        toBackground(controller);
        JSONObject json = new JSONObject(new String(unzip(waitForRequest("/record").body).get("record.json"), StandardCharsets.UTF_8));
        JSONArray keyboard = json.getJSONArray("keyboard_events");
        assertEquals("show", keyboard.getJSONObject(0).getString("type"));
        assertEquals("hide", keyboard.getJSONObject(1).getString("type"));
        assertEquals(2, json.getJSONArray("multi_touches").length());
        assertEquals(1, json.getJSONArray("multi_touches").getJSONObject(0).getJSONArray("touches").length());
        JSONArray selectors = json.getJSONArray("selector_events");
        assertTrue(selectors.getJSONObject(0).getString("selector").endsWith("> EditText"));
        assertTrue(selectors.getJSONObject(0).getLong("time") >= 0);
        // The second to last selector event is the field's focus ending, which carries a duration.
        JSONObject focusEnd = selectors.getJSONObject(selectors.length() - 2);
        assertTrue(focusEnd.getString("selector").endsWith("> EditText"));
        assertTrue(focusEnd.getLong("duration") >= 0);
        List<JSONObject> posted = postedEvents();
        // A focus event is also posted to /events, carrying a selector object.
        assertNotNull(event(posted, "focus").getJSONObject("selector"));
    }
}
