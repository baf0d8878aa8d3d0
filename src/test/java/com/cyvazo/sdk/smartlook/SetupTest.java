package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SetupTest extends SdkTestBase {

    private void assertSessionOpened() throws Exception {
        Request check = waitForRequest("/check");
        assertEquals(KEY, check.json().getString("api_key"));
        Request init = waitForRequest("/init");
        assertEquals(KEY, init.json().getString("api_key"));
        assertEquals("0", init.json().getString("record"));
        SessionInstance session = ServiceLocator.provideSessionHandler().getMemoryCachedSession("");
        waitFor("sid", () -> session.getSid() != null);
        assertEquals("sid-" + session.getSessionName(), session.getSid());
        assertTrue(session.getCheckResponse().isRecordingAllowed());
    }

    @Test
    public void setupAndStartRecordingWaitsTheStartDelayUnlessNowait() throws Exception {
        Smartlook.setupAndStartRecording(KEY, 4);
        startActivity();
        assertSessionOpened();
        assertEquals(4, ServiceLocator.smartlookCore().getFrameRate());
        assertFalse(Smartlook.isRecording());
        idleFor(SessionTimeouts.instance.getStartDelay());
        assertTrue(Smartlook.isRecording());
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
        Smartlook.setup(KEY, controller.get(), 3);
        assertSessionOpened();
        assertEquals(3, ServiceLocator.smartlookCore().getFrameRate());
    }

    @Test
    public void initRecordsAndInitPassiveDoesNot() throws Exception {
        Smartlook.init(KEY, true);
        startActivity();
        assertSessionOpened();
        assertTrue(Smartlook.isRecording());
    }

    @Test
    public void initPassiveDoesNotRecord() throws Exception {
        Smartlook.initPassive(KEY, true, 5);
        startActivity();
        assertSessionOpened();
        idleFor(SessionTimeouts.instance.getStartDelay());
        assertFalse(Smartlook.isRecording());
    }

    @Test
    public void initIrregularStartsFromTheRunningActivity() throws Exception {
        ActivityController<Activity> controller = startActivity();
        Smartlook.initIrregular(KEY, true, controller.get());
        assertSessionOpened();
        assertTrue(Smartlook.isRecording());
    }

    @Test
    public void initIrregularPassiveDoesNotRecord() throws Exception {
        ActivityController<Activity> controller = startActivity();
        Smartlook.initIrregularPassive(KEY, controller.get(), 6);
        assertSessionOpened();
        idleFor(SessionTimeouts.instance.getStartDelay());
        assertFalse(Smartlook.isRecording());
        assertEquals(6, ServiceLocator.smartlookCore().getFrameRate());
    }
}
