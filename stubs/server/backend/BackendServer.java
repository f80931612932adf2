/*
 * Stand-in for the app's backend, for this machine only.
 *
 * A small HTTP server (JDK HttpServer + Gson) that answers the calls the app makes under /api,
 * from sample data read once at start (backend-data.json beside this class, or a file given).
 * It is meant for local runs and in-process tests; it is not the real service.
 *
 * Usage: java -cp <classes>:<gson jar>:stubs/server backend.BackendServer [port] [dataFile] [uploadDir]
 * (port 0 = any free port; dataFile "" or absent = the bundled backend-data.json; uploadDir absent = a temp dir)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

    private static final String PREFIX = "/api";
    private static final List<String> RECORDED = Arrays.asList("/keybox/updateStat", "/beacon/fwver", "/reservUpdate");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Path uploadDir;
    private final JsonObject appInfo;
    /** authKey -> that member's reservationDatas; read-only after start. */
    private final Map<String, JsonArray> reservationsByKey;
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final List<Path> uploads = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger uploadCounter = new AtomicInteger();

    private BackendServer(int port, JsonObject data, Path uploadDir) throws IOException {
        this.uploadDir = uploadDir;
        this.appInfo = data.has("appInfo") ? data.getAsJsonObject("appInfo") : new JsonObject();
        Map<String, JsonArray> byKey = new HashMap<>();
        if (data.has("members")) {
            for (JsonElement e : data.getAsJsonArray("members")) {
                JsonObject m = e.getAsJsonObject();
                JsonArray list = m.has("reservationDatas") ? m.getAsJsonArray("reservationDatas") : new JsonArray();
                byKey.put(m.get("authKey").getAsString(), list);
            }
        }
        this.reservationsByKey = Collections.unmodifiableMap(byKey);
        for (String path : RECORDED) {
            received.put(path, Collections.synchronizedList(new ArrayList<>()));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- public API ----

    /** Starts a server on the port (0 = any free port) with the given data file, or the bundled one when null. */
    public static BackendServer start(int port, Path dataFileOrNull) {
        return start(port, dataFileOrNull, null);
    }

    private static BackendServer start(int port, Path dataFileOrNull, Path uploadDirOrNull) {
        try {
            JsonObject data;
            if (dataFileOrNull != null) {
                try (Reader r = Files.newBufferedReader(dataFileOrNull, StandardCharsets.UTF_8)) {
                    data = JsonParser.parseReader(r).getAsJsonObject();
                }
            } else {
                InputStream in = BackendServer.class.getResourceAsStream("backend-data.json");
                if (in == null) {
                    throw new IllegalStateException("backend-data.json not found on the class path; pass a data file");
                }
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    data = JsonParser.parseReader(r).getAsJsonObject();
                }
            }
            Path dir = uploadDirOrNull != null ? Files.createDirectories(uploadDirOrNull)
                    : Files.createTempDirectory("backend-uploads");
            return new BackendServer(port, data, dir);
        } catch (IOException e) {
            throw new IllegalStateException("could not start backend server: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Query parameter maps received so far by "/keybox/updateStat", "/beacon/fwver" or "/reservUpdate". */
    public List<Map<String, String>> received(String servicePath) {
        List<Map<String, String>> list = received.get(servicePath);
        if (list == null) {
            return Collections.emptyList();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Files stored by /fileupload and /fileuploadList, in the order they arrived. */
    public List<Path> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = args.length > 1 && !args[1].isEmpty() ? Path.of(args[1]) : null; // "" = bundled data
        Path uploadDir = args.length > 2 ? Path.of(args[2]) : null;
        BackendServer s = start(port, data, uploadDir);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            status = route(ex, body);
        } catch (Exception e) {
            status = send(ex, 500, header(500, "Internal error: " + e));
        }
        String query = ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (query != null ? "?" + query : "") + " -> " + status);
        System.out.flush();
        ex.close();
    }

    private int route(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith(PREFIX + "/")) {
            return send(ex, 404, header(404, "Not found: " + path));
        }
        String service = path.substring(PREFIX.length());
        boolean known = service.equals("/init") || service.equals("/reservations")
                || service.equals("/fileupload") || service.equals("/fileuploadList") || RECORDED.contains(service);
        if (!known) {
            return send(ex, 404, header(404, "Not found: " + path));
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            return send(ex, 405, header(405, "Method not allowed"));
        }
        if (service.equals("/init")) {
            JsonObject res = header(200, "OK");
            res.add("appInfo", appInfo.deepCopy());
            return send(ex, 200, res);
        }
        if (service.equals("/fileupload") || service.equals("/fileuploadList")) {
            return upload(ex, body, service.equals("/fileuploadList"));
        }

        JsonArray own = reservationsByKey.get(ex.getRequestHeaders().getFirst("AuthKey"));
        if (own == null) {
            return send(ex, 401, header(401, "Unknown or missing AuthKey"));
        }
        Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
        if (service.equals("/reservations")) {
            String reservId = params.get("reservId");
            JsonArray list = new JsonArray();
            for (JsonElement e : own) {
                JsonElement id = e.getAsJsonObject().get("reservId");
                if (reservId == null || (id != null && reservId.equals(id.getAsString()))) {
                    list.add(e.deepCopy());
                }
            }
            JsonObject res = header(200, "OK");
            res.add("reservationDatas", list);
            return send(ex, 200, res);
        }
        received.get(service).add(Collections.unmodifiableMap(params));
        return send(ex, 200, header(200, "OK"));
    }

    private int upload(HttpExchange ex, byte[] body, boolean many) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = boundaryOf(contentType);
        if (boundary == null) {
            return send(ex, 400, header(400, "Expected multipart/form-data with a boundary"));
        }
        List<Part> parts = parseMultipart(body, boundary);
        String authKey = null;
        for (Part p : parts) {
            if (p.filename == null && "AuthKey".equals(p.name)) {
                authKey = new String(p.data, StandardCharsets.UTF_8);
            }
        }
        if (authKey == null || authKey.isEmpty()) {
            authKey = ex.getRequestHeaders().getFirst("AuthKey");
        }
        if (authKey == null || !reservationsByKey.containsKey(authKey)) {
            return send(ex, 401, header(401, "Unknown or missing AuthKey"));
        }
        JsonArray infos = new JsonArray();
        for (Part p : parts) {
            if (p.filename == null || !"attFile".equals(p.name)) {
                continue;
            }
            String name = "upload-" + uploadCounter.incrementAndGet() + ".jpg";
            Path file = uploadDir.resolve(name);
            Files.write(file, p.data);
            uploads.add(file);
            JsonObject info = new JsonObject();
            info.addProperty("fileName", name);
            info.addProperty("filePath", "/files/" + name);
            infos.add(info);
        }
        if (!many && infos.size() == 0) {
            return send(ex, 400, header(400, "No attFile part"));
        }
        JsonObject res = header(200, "OK");
        if (many) {
            res.add("fileInfos", infos);
        } else {
            res.add("fileInfo", infos.get(0));
        }
        return send(ex, 200, res);
    }

    // ---- helpers ----

    private JsonObject header(int code, String message) {
        JsonObject h = new JsonObject();
        h.addProperty("code", code);
        h.addProperty("message", message);
        JsonObject res = new JsonObject();
        res.add("header", h);
        return res;
    }

    private int send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    /** Splits "a=1&b=2" (also "&reservId=R1") on & and =, skipping empty pairs. Values are kept as sent. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(pair, "");
            } else if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    private static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    /** Splits the body on "--boundary" and reads each part's headers and raw bytes. */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int end = indexOf(body, next, start);
            if (end < 0) {
                break;
            }
            int headerEnd = indexOf(body, blank, start);
            if (headerEnd >= 0 && headerEnd <= end) {
                Part part = new Part();
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                for (String line : headers.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String hName = line.substring(0, colon).trim().toLowerCase();
                    String hValue = line.substring(colon + 1).trim();
                    if (hName.equals("content-disposition")) {
                        for (String attr : hValue.split(";")) {
                            attr = attr.trim();
                            if (attr.startsWith("name=")) {
                                part.name = unquote(attr.substring(5));
                            } else if (attr.startsWith("filename=")) {
                                part.filename = unquote(attr.substring(9));
                            }
                        }
                    }
                }
                part.data = Arrays.copyOfRange(body, headerEnd + blank.length, end);
                parts.add(part);
            }
            pos = end + 2;
        }
        return parts;
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
