/*
 * Exercises the SDK's setup, init and initIrregular entry points under Robolectric and checks what
 * each one leaves running. Each test calls one entry point and starts an activity, either before
 * or after the call. assertSessionOpened then waits for the /check and /init requests and for the
 * session's sid. The test asserts recording state and frame rate only after that wait, so they are
 * read from a session that is already open.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.webview.FileUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SetupTest extends SdkTestBase {

    /**
     * Waits for /check before /init, so both must be sent in that order, each carrying KEY. The
     * first record is numbered "0". The sid must equal the session name with a "sid-" prefix, and
     * the check response must allow recording.
     */
    private void assertSessionOpened() throws Exception {
        Request check = waitForRequest("/check");
        assertEquals(KEY, check.json().getString("api_key"));
        Request init = waitForRequest("/init");
        assertEquals(KEY, init.json().getString("api_key"));
        assertEquals("0", init.json().getString("record"));
        SessionInstance session = ServiceLocator.provideSessionHandler().getMemoryCachedSession("");
        // The sid can still be null right after /init is seen, so this polls until it is set.
        waitFor("sid", () -> session.getSid() != null);
        assertEquals("sid-" + session.getSessionName(), session.getSid());
        assertTrue(session.getCheckResponse().isRecordingAllowed());
    }

    @Test
    public void setupAndStartRecordingStoppedInTheStartDelayStaysOff() throws Exception {
        Smartlook.setupAndStartRecording(KEY, 4);
        startActivity();
        assertSessionOpened();
        assertEquals(4, ServiceLocator.smartlookCore().getFrameRate());
        Smartlook.stopRecording();
        // Idles through the whole start delay so that any recording scheduled for its end would
        // have begun. The extra sleep lets that work finish before the assertion.
        idleFor(SessionTimeouts.instance.getStartDelay());
        Thread.sleep(200);
        assertFalse(Smartlook.isRecording());
        String session = ServiceLocator.provideSessionHandler().getSessionName();
        // No frames folder for record "0" shows that nothing was captured, not just that the flag
        // is off.
        assertFalse(FileUtils.getFramesFolder(false, session, "0").exists());
        // the first setup wins
        Smartlook.setup("other-key", true, 9);
        assertEquals(KEY, ServiceLocator.smartlookCore().getApiKey());
    }

    @Test
    public void setupWithNowaitDoesNotRecord() throws Exception {
        Smartlook.setup(KEY, true);
        startActivity();
        assertSessionOpened();
        idleFor(SessionTimeouts.instance.getStartDelay());
        assertFalse(Smartlook.isRecording());
    }

    @Test
    public void setupFromARunningActivityOpensTheSession() throws Exception {
        ActivityController<Activity> controller = startActivity();
        // Here the activity is already running when setup is called, unlike the tests above.
        Smartlook.setup(KEY, controller.get(), 3);
        assertSessionOpened();
        assertEquals(3, ServiceLocator.smartlookCore().getFrameRate());
    }

    @Test
    public void initRecordsAtOnceWithNowait() throws Exception {
        Smartlook.init(KEY, true);
        startActivity();
        assertSessionOpened();
        // Unlike setup with nowait, init with nowait is recording as soon as the session is open,
        // without idling through the start delay.
        assertTrue(Smartlook.isRecording());
    }

    @Test
    public void initIrregularStartsFromTheRunningActivity() throws Exception {
        ActivityController<Activity> controller = startActivity();
        Smartlook.initIrregular(KEY, true, controller.get());
        assertSessionOpened();
        assertTrue(Smartlook.isRecording());
    }
}
