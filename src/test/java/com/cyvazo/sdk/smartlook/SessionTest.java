/*
 * Tests the session life cycle against SdkTestBase's local server: the check, init, record and
 * events requests, what stays on disk when the key is refused, the referrer and user identifier
 * sent with requests, crash handling, and switching servers. The openSession helper sets up from
 * an activity's onCreate the way an app does and stores that activity's controller in a field, so
 * a test can later send the same activity to the background. It waits for the sid only with KEY.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.cyvazo.sdk.smartlook.webview.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SessionTest extends SdkTestBase {

    /**
     * Sets up from the activity's onCreate, as an app does.
     */
    private SessionInstance openSession(String key) throws Exception {
        ActivityController<Activity> created = Robolectric.buildActivity(Activity.class).create();
        Smartlook.setup(key, created.get(), true, 4);
        SessionInstance session = currentSession(created.start().resume().visible());
        // With any other key passed here, the local server refuses the check with 401 and no sid
        // ever comes, so the wait is skipped.
        if (KEY.equals(key)) waitFor("sid", () -> session.getSid() != null);
        return session;
    }

    private ActivityController<Activity> controller;

    /**
     * The controller is stored so the test can later send this same activity to the background.
     */
    private SessionInstance currentSession(ActivityController<Activity> started) {
        controller = started;
        return ServiceLocator.provideSessionHandler().getMemoryCachedSession("");
    }

    @Test
    public void backgroundSendsTheRecordAndTheTimeoutEndsTheSession() throws Exception {
        SessionInstance session = openSession(KEY);
        toBackground(controller);
        Request record = waitForRequest("/record");
        // The first record upload names the sid, record 0 and closing=false.
        assertEquals("sid=sid-" + session.getSessionName() + "&record=0&closing=false", record.query);
        Map<String, byte[]> zip = unzip(record.body);
        JSONObject json = new JSONObject(new String(zip.get("record.json"), StandardCharsets.UTF_8));
        JSONArray views = json.getJSONArray("vc_appear_events");
        assertEquals("Activity", views.getJSONObject(0).getString("vc_class_name"));
        // The activity produces exactly two appear events: start and then stop.
        assertEquals(List.of("start", "stop"), List.of(views.getJSONObject(0).getString("state"), views.getJSONObject(1).getString("state")));
        assertEquals(2, views.length());
        assertTrue(waitForRequest("/events").query.startsWith("sid=sid-" + session.getSessionName()));
        File upload = FileUtils.getUploadFile(false, session.getSessionName(), "0");
        // The record's upload file is deleted once its upload has been answered.
        waitFor("upload file deleted", () -> !upload.exists());

        // Idling past the session timeout ends the session and empties the memory cache.
        idleFor(SessionTimeouts.instance.getSessionTimeout());
        assertNull(ServiceLocator.provideSessionHandler().getMemoryCachedSession(""));
        startActivity();
        // A new activity opens a second session, which shows up as a second /check with a
        // different session name.
        waitFor("second check", () -> requests("/check").size() == 2);
        assertNotEquals(session.getSessionName(), requests("/check").get(1).json().getString("session"));
    }

    @Test
    public void wrongKeyKeepsRecordsAndEventsOnDisk() throws Exception {
        SessionInstance session = openSession("wrong-key");
        waitForRequest("/check");
        Smartlook.trackCustomEvent("kept");
        toBackground(controller);
        idleFor(500);
        // After the 401, the check answer stays unset and nothing beyond /check is sent.
        assertNull(session.getCheckResponse());
        assertTrue(requests("/init").isEmpty() && requests("/record").isEmpty() && requests("/events").isEmpty());
        // Both the record's upload file and the cached events remain on disk.
        assertTrue(FileUtils.getUploadFile(false, session.getSessionName(), "0").isFile());
        List<AnalyticsEvent> cached = FileUtils.readEvents(FileUtils.getCachedEventsFolder(false, false, session.getSessionName(), "0"));
        assertTrue(cached.stream().anyMatch(event -> event.getName().equals("kept")));
    }

    @Test
    public void referrerGoesWithTheCheckAndTheDashboardUrlFollowsTheInitAnswer() throws Exception {
        // The referrer is set before setup, and the first /check carries both of its values.
        Smartlook.setReferrer("com.referring.app", "https://referrer.test/page");
        Smartlook.setup(KEY);
        startActivity();
        JSONObject check = waitForRequest("/check").json();
        assertEquals("com.referring.app", check.getString("referrer"));
        assertEquals("https://referrer.test/page", check.getString("referring_url"));
        String session = check.getString("session");
        // The dashboard URL becomes available once the /init answer's play URL has arrived.
        waitFor("dashboard url", () -> Smartlook.getDashboardSessionUrl() != null);
        assertEquals(baseUrl + "/play/sid-" + session, Smartlook.getDashboardSessionUrl());
    }

    @Test
    public void userIdentifierGoesWithTheInitRequest() throws Exception {
        // The identifier is set before setup and must go with the first /init.
        Smartlook.setUserIdentifier("user-1");
        openSession(KEY);
        assertEquals("user-1", waitForRequest("/init").json().getString("user_identifier"));
        // The properties passed to identify reach events tracked afterwards, and the new
        // identifier reaches the second /init.
        Smartlook.identify("user-2", new JSONObject().put("plan", "pro"));
        Smartlook.trackCustomEvent("after");
        toBackground(controller);
        waitForRequest("/events");
        assertEquals("pro", event(postedEvents(), "after").getJSONObject("properties").getString("plan"));
        waitFor("init of record 1", () -> requests("/init").size() == 2);
        assertEquals("user-2", requests("/init").get(1).json().getString("user_identifier"));
    }

    @Test
    public void crashIsTrackedEndsTheSessionAndReachesThePreviousHandler() throws Exception {
        Throwable[] received = new Throwable[1];
        // A handler that records what it receives is installed as the default before setup, so the
        // test can see whether the crash is passed on.
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> received[0] = throwable;
        Thread.setDefaultUncaughtExceptionHandler(previous);
        SessionInstance session = openSession(KEY);
        Smartlook.enableCrashlytics(true);
        RuntimeException crash = new RuntimeException("boom");
        // Calling the current default handler directly delivers the crash without throwing, so the
        // test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, received[0]);
        assertNull(ServiceLocator.provideSessionHandler().getMemoryCachedSession(""));
        // The crash writes the session's record 0 file and closes the session.
        assertTrue(FileUtils.getRecordFile(false, session.getSessionName(), 0).isFile());
        assertTrue(waitForRequest("/events").query.startsWith("sid=sid-" + session.getSessionName()));
        assertTrue(event(postedEvents(), "crash").getString("stackTrace").contains("boom"));

        // Disabling crash tracking restores the earlier handler, and the test then clears the
        // default handler itself.
        Smartlook.enableCrashlytics(false);
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void changeServerSendsToThatServersUrl() throws Exception {
        // Only server 3 points at the local server, so receiving a /check there proves the switch
        // took effect.
        System.clearProperty("smartlook.server.0");
        System.setProperty("smartlook.server.3", baseUrl);
        try {
            Smartlook.changeServer(3);
            openSession(KEY);
            assertEquals(KEY, waitForRequest("/check").json().getString("api_key"));
        } finally {
            System.clearProperty("smartlook.server.3");
        }
    }

    @Test
    public void startRecordingBeforeSetupDoesNothing() {
        // Without a prior setup call this must leave recording off.
        Smartlook.startRecording();
        assertFalse(Smartlook.isRecording());
    }
}
