/*
 * Tests event tracking end to end against the local server from SdkTestBase by reading back what
 * was posted to /events. The open helper sets up, starts an activity and waits for the session's
 * sid, which every test needs before it tracks. One test covers each way of tracking a custom
 * event, the merging of global properties, timed events, and how an unfinished timed event behaves
 * in the next session. Another test races tracking against a thread that keeps draining the queue,
 * and the last checks global properties both through the current tracker and through a newly built
 * one.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.di.ServiceLocator;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class EventsTest extends SdkTestBase {

    private SessionInstance session;

    private ActivityController<Activity> open() throws Exception {
        Smartlook.setup(KEY);
        ActivityController<Activity> controller = startActivity();
        // The session is read once the activity has started, but its sid only arrives later from
        // the server's /init answer, which is why the next line polls for it.
        session = ServiceLocator.provideSessionHandler().getMemoryCachedSession("");
        waitFor("sid", () -> session.getSid() != null);
        return controller;
    }

    @Test
    public void customEventsReachTheServerWithGlobalPropertiesMergedIn() throws Exception {
        ActivityController<Activity> controller = open();
        Smartlook.setGlobalEventProperty("global", "g", false);
        Smartlook.trackCustomEvent("plain");
        Smartlook.trackCustomEvent("json", new JSONObject().put("a", "1"));
        Bundle bundle = new Bundle();
        bundle.putString("b", "2");
        Smartlook.trackCustomEvent("bundle", bundle);
        Smartlook.trackCustomEvent("pair", "k", "v");
        Smartlook.track("valued", "42");
        Smartlook.startTimedCustomEvent("timed", new JSONObject().put("start", "s"));
        // The 30 ms sleep guarantees the timed event a duration of at least 30, which the duration
        // assertion below relies on.
        Thread.sleep(30);
        Smartlook.trackCustomEvent("timed", new JSONObject().put("stop", "t"));
        // The events are posted to /events only after the app goes to the background, so the wait
        // that follows depends on this step.
        toBackground(controller);
        waitForRequest("/events");

        List<JSONObject> events = postedEvents();
        assertEquals("g", event(events, "plain").getJSONObject("properties").getString("global"));
        assertEquals("1", event(events, "json").getJSONObject("properties").getString("a"));
        assertEquals("2", event(events, "bundle").getJSONObject("properties").getString("b"));
        assertEquals("v", event(events, "pair").getJSONObject("properties").getString("k"));
        assertEquals("42", event(events, "valued").getJSONObject("properties").getString("value"));
        JSONObject timed = event(events, "timed");
        assertEquals("TimedCustomEvent", timed.getString("kind"));
        assertTrue(timed.getLong("duration") >= 30);
        assertEquals("s", timed.getJSONObject("properties").getString("start"));
        assertEquals("t", timed.getJSONObject("properties").getString("stop"));
        // The query starts with the sid the local server built from the session name, followed by
        // record=0 for the session's first record.
        assertTrue(requests("/events").get(0).query.startsWith("sid=sid-" + session.getSessionName() + "&record=0"));

        // a timed event that its session's end cancels is a plain one in the next session
        Smartlook.startTimedCustomEvent("x");
        // The session timeout is measured on the main looper's clock, so idling it ends the
        // session without any real waiting.
        idleFor(SessionTimeouts.instance.getSessionTimeout());
        ActivityController<Activity> next = startActivity();
        SessionInstance nextSession = ServiceLocator.provideSessionHandler().getMemoryCachedSession("");
        waitFor("next sid", () -> nextSession.getSid() != null);
        Smartlook.trackCustomEvent("x");
        toBackground(next);
        // Every /events request is searched, because the first session's requests are still in the
        // list; matching the next session's name in the query and the event name in the raw body
        // finds the plain x.
        waitFor("x in the next session's events", () -> requests("/events").stream().anyMatch(request ->
                request.query.contains(nextSession.getSessionName())
                        && new String(request.body, StandardCharsets.UTF_8).contains("\"name\":\"x\"")));
    }

    @Test
    public void eventsTrackedWhileARecordDrainsTheQueueAreAllKept() throws Exception {
        open();
        EventTracker tracker = ServiceLocator.eventTracker();
        Set<String> drained = ConcurrentHashMap.newKeySet();
        // builds records the way saving one does, while the app goes on tracking
        Thread records = new Thread(() -> {
            // The thread drains over and over until it is interrupted, adding each event's i
            // property to a concurrent set.
            while (!Thread.currentThread().isInterrupted()) {
                // Because the set keeps distinct i values, an event returned by more than one call
                // counts once, while an event lost between calls keeps the count short and makes
                // the wait below time out.
                for (AnalyticsEvent event : tracker.getWholeSessionEventsStack(session.getSessionName(), session.getRecordCounter())) {
                    drained.add(event.getProperties().get("i").getAsString());
                }
            }
        });
        records.start();
        // rounds of 100, so that no round reaches the queue's limit and flushes from this thread
        for (int i = 0; i < 2000; i++) {
            Smartlook.trackCustomEvent("n", "i", String.valueOf(i));
            // Sleeping 0 ms and 100000 ns, a tenth of a millisecond, interleaves tracking with the
            // draining thread.
            Thread.sleep(0, 100000);
            int tracked = i + 1;
            // At i = 99, tracked is 100 and the test waits until the set holds all of 0 to 99,
            // then goes on to the next hundred.
            if (tracked % 100 == 0) waitFor(tracked + " events drained", () -> drained.size() == tracked);
        }
        // Interrupting and then joining ends the drainer before the next test's reset can touch
        // the tracker.
        records.interrupt();
        records.join();
    }

    /**
     * Tracks a probe event and returns the probe's properties with the global ones merged in, or
     * null when it carries none. The probe is the last entry of the stack returned for the current
     * session and record.
     */
    private JSONObject propertiesOfNextEvent(EventTracker tracker) throws Exception {
        tracker.trackEvent("probe");
        List<AnalyticsEvent> events = tracker.getWholeSessionEventsStack(session.getSessionName(), session.getRecordCounter());
        AnalyticsEvent probe = events.get(events.size() - 1);
        // The properties are rebuilt from their string form so the assertions can use JSONObject.
        return probe.getProperties() == null ? null : new JSONObject(probe.getProperties().toString());
    }

    @Test
    public void globalPropertiesAreMutableOrImmutableRemovableAndPersisted() throws Exception {
        open();
        Smartlook.setGlobalEventProperties(new JSONObject().put("mutable", "1").put("removed", "x"), false);
        // This overwrites the mutable value 1 with 2.
        Smartlook.setGlobalEventProperty("mutable", "2", false);
        Smartlook.setGlobalEventProperty("fixed", "first", true);
        Bundle bundle = new Bundle();
        bundle.putString("fixed", "second");
        // The bundle tries to replace fixed, which was set as immutable just above, with second,
        // and the assertions expect first to remain.
        Smartlook.setGlobalEventProperties(bundle, true);
        // Removes a mutable property that the first call set, so it must be missing from the
        // probe.
        Smartlook.removeGlobalEventProperty("removed");

        JSONObject properties = propertiesOfNextEvent(ServiceLocator.eventTracker());
        assertEquals("2", properties.getString("mutable"));
        assertEquals("first", properties.getString("fixed"));
        assertFalse(properties.has("removed"));
        // A tracker built here rather than taken from the service locator must still carry both
        // values, which the test reads as their persisted copy.
        JSONObject persisted = propertiesOfNextEvent(new EventTracker());
        assertEquals("2", persisted.getString("mutable"));
        assertEquals("first", persisted.getString("fixed"));

        Smartlook.removeAllGlobalEventProperties();
        // With every global property removed, the probe has no properties at all, so the helper
        // returns null instead of an empty object.
        assertNull(propertiesOfNextEvent(ServiceLocator.eventTracker()));
        assertNull(propertiesOfNextEvent(new EventTracker()));
    }
}
