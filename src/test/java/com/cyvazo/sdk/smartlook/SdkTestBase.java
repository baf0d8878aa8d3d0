/*
 * Gives every Robolectric test a freshly reset SDK and a local HTTP server that answers the SDK's
 * check and init requests and records every request. Before each test, the SDK's static state is
 * reset and the server starts on a free port, whose URL goes into the system property for server
 * 0. After each test, recording is stopped and both the server and the property are removed. Tests
 * poll the stored requests with waitFor and waitForRequest and then decode them with postedEvents
 * and unzip, while idleFor moves the main looper's clock forward so delays and timeouts pass at
 * once.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyvazo.sdk.smartlook.di.ServiceLocator;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Fresh SDK state for every test, and a small cloud service on localhost that answers like the
 * real one and keeps every request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The local server accepts only this key and NO_RECORDING_KEY; any other key gets 401.
     */
    protected static final String KEY = "test-key";
    /** A key whose project may collect analytics but not record. */
    protected static final String NO_RECORDING_KEY = "no-recording-key";

    /**
     * Holds one received request, with the query never null so that tests can call startsWith and
     * contains on it.
     */
    protected static final class Request {
        final String path;
        final String query;
        final byte[] body;

        Request(String path, String query, byte[] body) {
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        /**
         * Parses the body as UTF-8 JSON, and throws for zipped bodies such as those sent to
         * /record.
         */
        JSONObject json() throws Exception {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    /**
     * The server's handler threads add to this list while the test thread reads it, so every
     * access locks on the list.
     */
    protected final List<Request> requests = new ArrayList<>();
    protected HttpServer server;
    protected String baseUrl;

    @Before
    public void startServer() throws Exception {
        resetSdk();
        // Port 0 lets the system choose a free port, which is read back after start to build
        // baseUrl; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(path, exchange.getRequestURI().getQuery(), body);
            synchronized (requests) {
                requests.add(request);
            }
            String answer = "{}";
            int status = 200;
            try {
                // Only /check and /init read the body, and every other path gets an empty JSON
                // object with status 200.
                if (path.equals("/check") || path.equals("/init")) {
                    JSONObject json = request.json();
                    String key = json.getString("api_key");
                    // An unknown key gets status 401 but still receives the answer body built
                    // below.
                    if (!KEY.equals(key) && !NO_RECORDING_KEY.equals(key)) status = 401;
                    // /check allows recording only for KEY and analytics for every key. /init
                    // answers with a sid made of sid- and the request's session name, plus a play
                    // URL on this server.
                    answer = path.equals("/check")
                            ? "{\"recording_allowed\":" + KEY.equals(key) + ",\"analytics_allowed\":true}"
                            : "{\"sid\":\"sid-" + json.getString("session") + "\",\"play_url\":\"" + baseUrl
                            + "/play/sid-" + json.getString("session") + "\"}";
                }
            } catch (Exception e) {
                // A body that is not JSON, or that lacks api_key or session, gets status 400.
                status = 400;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is sent with the headers before the body is written, and closing the
            // exchange ends the response.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points server 0 of the SDK at this server, and stopServer clears the property again.
        System.setProperty("smartlook.server.0", baseUrl);
    }

    @After
    public void stopServer() {
        // Recording is stopped through the service locator before the server shuts down.
        ServiceLocator.recordingHandler().stopRecording();
        server.stop(0);
        System.clearProperty("smartlook.server.0");
    }

    /**
     * Drops the singletons and the core's state that an earlier test left in this class loader.
     */
    private static void resetSdk() throws Exception {
        // Every static field of the service locator except the core one is set to null, so each is
        // built again on its next use.
        for (Field field : ServiceLocator.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() != SmartlookCore.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // The core object itself is kept, but each of its fields is overwritten with the matching
        // value from a newly built instance, which resets it in place for anything still holding
        // the old reference.
        SmartlookCore core = ServiceLocator.smartlookCore();
        SmartlookCore fresh = new SmartlookCore();
        for (Field field : SmartlookCore.class.getDeclaredFields()) {
            field.setAccessible(true);
            field.set(core, field.get(fresh));
        }
    }

    protected static ActivityController<Activity> startActivity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Moves the main looper's clock forward and runs whatever falls due, with no real waiting.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls for up to 10 seconds of wall time and idles the main looper before each check so
     * posted work runs. The 20 ms sleeps let background threads progress, and a final check after
     * the deadline fails with the given description.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) found.add(request);
            }
        }
        return found;
    }

    protected Request waitForRequest(String path) throws InterruptedException {
        waitFor(path, () -> !requests(path).isEmpty());
        List<Request> found = requests(path);
        // Returns the latest request sent to that path.
        return found.get(found.size() - 1);
    }

    /**
     * Sends the started activity to the background and lets the pause delay pass.
     */
    protected static void toBackground(ActivityController<Activity> controller) {
        // Pausing and then stopping sends the activity to the background, and idling for the pause
        // delay plus 100 ms lets the SDK's background handling run.
        controller.pause().stop();
        idleFor(SessionTimeouts.instance.getPauseDelay() + 100);
    }

    /**
     * The events the SDK posted to /events.
     */
    protected List<JSONObject> postedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (Request request : requests("/events")) {
            // Each /events body holds an events array, and the arrays from all requests are
            // flattened in request order.
            JSONArray array = request.json().getJSONArray("events");
            for (int i = 0; i < array.length(); i++) events.add(array.getJSONObject(i));
        }
        return events;
    }

    /**
     * Returns the first event with that name, or fails with the whole list when there is none.
     */
    protected static JSONObject event(List<JSONObject> events, String name) throws Exception {
        for (JSONObject event : events) {
            if (event.getString("name").equals(name)) return event;
        }
        throw new AssertionError("no event " + name + " in " + events);
    }

    protected static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Reads entries until getNextEntry returns null and copies each one's bytes, so a
            // repeated name keeps its last entry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        return entries;
    }

    protected static File sdkFolder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "smartlook");
    }
}
