/*
 * Stub of the SDK's cloud service, a small working replacement for local runs: it answers the
 * check, init, record and event requests of the SDK from the projects in
 * stubs/projects.properties and stores what it receives under DATA_DIR; GET /play/{sid} shows what
 * it holds for a session. Run from the project's folder: java stubs/CloudServer.java PORT DATA_DIR
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CloudServer {
    private static final Path PROJECTS = Path.of("stubs", "projects.properties");
    private final Path data;

    CloudServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/CloudServer.java PORT DATA_DIR");
            System.exit(2);
        }
        CloudServer cloud = new CloudServer(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                cloud.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                cloud.answer(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
        server.start();
        System.out.println("Cloud service on http://127.0.0.1:" + args[0] + ", data in " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/play/")) {
            play(exchange, path.substring("/play/".length()));
        } else if (path.equals("/check") || path.equals("/init")) {
            String json = new String(body, StandardCharsets.UTF_8);
            String[] flags = project(field(json, "api_key"));
            if (flags == null) {
                answer(exchange, 401, "{\"error\":\"unknown API key\"}");
            } else if (path.equals("/check")) {
                Path session = data.resolve("checks").resolve(safe(field(json, "session")) + ".json");
                Files.createDirectories(session.getParent());
                Files.write(session, body);
                answer(exchange, 200, "{\"recording_allowed\":" + has(flags, "recording")
                        + ",\"analytics_allowed\":" + has(flags, "analytics") + "}");
            } else {
                String sid = sidOf(field(json, "session"));
                Files.write(data.resolve(sid).resolve("init_" + safe(field(json, "record")) + ".json"), body);
                String host = exchange.getRequestHeaders().getFirst("Host");
                answer(exchange, 200, "{\"sid\":\"" + sid + "\",\"play_url\":\"http://" + host + "/play/" + sid + "\"}");
            }
        } else if (path.equals("/record") || path.equals("/events")) {
            Path session = data.resolve(safe(query.get("sid")));
            if (!Files.isDirectory(session)) {
                answer(exchange, 404, "{\"error\":\"unknown sid\"}");
                return;
            }
            String record = safe(query.get("record"));
            if (path.equals("/record")) {
                unzip(body, session.resolve("records").resolve(record));
            } else {
                Path events = session.resolve("events");
                Files.createDirectories(events);
                Files.write(events.resolve(record + "-" + System.nanoTime() + ".json"), body);
            }
            answer(exchange, 200, "{}");
        } else {
            answer(exchange, 404, "{\"error\":\"no such call\"}");
        }
    }

    /**
     * What the server holds for the session: its records (record JSON and frame names) and the
     * event batches it received.
     */
    private void play(HttpExchange exchange, String sid) throws IOException {
        Path session = data.resolve(safe(sid));
        if (!Files.isDirectory(session)) {
            answer(exchange, 404, "{\"error\":\"unknown sid\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"sid\":\"" + sid + "\",\"session\":\"")
                .append(Files.readString(session.resolve("session.txt"))).append("\",\"records\":{");
        List<String> parts = new ArrayList<>();
        for (Path record : list(session.resolve("records"))) {
            List<String> frames = new ArrayList<>();
            for (Path frame : list(record.resolve("frames"))) frames.add("\"" + frame.getFileName() + "\"");
            Path recordJson = record.resolve("record.json");
            parts.add("\"" + record.getFileName() + "\":{\"record\":"
                    + (Files.exists(recordJson) ? Files.readString(recordJson) : "null")
                    + ",\"frames\":[" + String.join(",", frames) + "]}");
        }
        json.append(String.join(",", parts)).append("},\"events\":[");
        parts.clear();
        for (Path events : list(session.resolve("events"))) parts.add(Files.readString(events));
        answer(exchange, 200, json.append(String.join(",", parts)).append("]}").toString());
    }

    /**
     * The flags of the project with that key, read anew at each request; null for an unknown key.
     */
    private static String[] project(String key) throws IOException {
        Properties projects = new Properties();
        try (InputStream in = new FileInputStream(PROJECTS.toFile())) {
            projects.load(in);
        }
        String flags = key == null ? null : projects.getProperty(key);
        return flags == null ? null : flags.split("\\s*,\\s*");
    }

    private static boolean has(String[] flags, String flag) {
        return List.of(flags).contains(flag);
    }

    /**
     * One sid for all records of a session, kept beside the session's data.
     */
    private synchronized String sidOf(String session) throws IOException {
        Path index = data.resolve("sessions").resolve(safe(session));
        if (Files.exists(index)) return Files.readString(index);
        String sid = UUID.randomUUID().toString();
        Files.createDirectories(data.resolve(sid));
        Files.writeString(data.resolve(sid).resolve("session.txt"), session);
        Files.createDirectories(index.getParent());
        Files.writeString(index, sid);
        return sid;
    }

    private static void unzip(byte[] zip, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path file = target.resolve(entry.getName()).normalize();
                if (!file.startsWith(target) || entry.isDirectory()) continue;
                Files.createDirectories(file.getParent());
                Files.write(file, in.readAllBytes());
            }
        }
    }

    private static List<Path> list(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().toList();
        }
    }

    /**
     * The string value of a top-level field of a flat JSON object.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * A name safe as one file name.
     */
    private static String safe(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".")) {
            throw new IllegalArgumentException("bad name: " + name);
        }
        return name;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                values.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
