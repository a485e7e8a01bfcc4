/*
 * Stand-in for the app's servers, written for this project. The real servers can't be reached
 * here, so this one local HTTP server (JDK HttpServer + Gson) does the work of the endpoints the
 * app calls, with its state kept in memory and started from seed.json. The app's OkHttp
 * interceptor (ApiManager/LocalApi) keeps every path as written and only swaps scheme, host and
 * port, naming the original host in X-Original-Host, so requests are routed by method and path.
 * The login code a real server would send by SMS or e-mail is written to this server's log.
 *
 * Start: java -cp <classes>:gson.jar server.StandInServer [port]   (port 0 or none = any free port)
 * Tests: StandInServer s = StandInServer.start(0); ... s.port() ... s.stop();
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInServer {

    /** Signs the tokens, so tokens the app stored stay valid across a restart of the server. */
    private static final byte[] SECRET = System.getProperty("standin.secret", "stand-in-server-secret").getBytes(StandardCharsets.UTF_8);
    static final long HOUR = 3600_000L;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    final JsonObject seed;
    final AtomicInteger sequence = new AtomicInteger(100000);

    /** Uploaded files by key (signed storage URLs, photo report files); served back under /storage/. */
    final Map<String, byte[]> storage = new HashMap<>();
    final Map<String, String> storageTypes = new HashMap<>();

    final CoreApi core;
    final ReportApi reports;
    final UserApi users;

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private StandInServer(int port) throws IOException {
        seed = loadSeed();
        users = new UserApi(this);
        core = new CoreApi(this);
        reports = new ReportApi(this);
        core.routes();
        reports.routes();
        users.routes();
        route("PUT", "/storage/(.+)", this::putStorage);
        route("GET", "/storage/(.+)", this::getStorage);
        route("GET", "/img/([A-Za-z0-9_.-]+)\\.png", this::image);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts on localhost; port 0 takes any free port (see port()). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        log("listening on http://127.0.0.1:" + server.port());
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last login code sent to a phone number or e-mail (what the log shows), for tests. */
    public String loginCode(String phoneOrEmail) {
        synchronized (this) {
            return core.lastCode(phoneOrEmail);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer server = start(port);
        System.out.println("stand-in server: " + server.origin());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    static void log(String message) {
        System.out.println("[stand-in] " + message);
        System.out.flush();
    }

    void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req req = null;
        try {
            req = new Req(ex, port());
            Object result = dispatch(req);
            if (result instanceof Res) {
                Res res = (Res) result;
                status = res.status;
                type = res.type;
                out = res.body;
            } else {
                status = 200;
                out = json(result == null ? new JsonObject() : (JsonElement) result, req.origin);
            }
        } catch (HttpError e) {
            status = e.status;
            JsonObject error = o("code", e.code, "message", e.getMessage(), "status", e.status);
            out = json(o("error", error), req != null ? req.origin : origin());
        } catch (Exception e) {
            e.printStackTrace(System.out);
            status = 500;
            out = json(o("error", o("code", "MA-500", "message", String.valueOf(e), "status", 500)), origin());
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        if (status == 204 || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        }
        ex.close();
    }

    private Object dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(req.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(req.method)) {
                continue;
            }
            req.match = m;
            synchronized (this) {
                req.principal(); // a bad or expired bearer token is 401 on every route
                return route.handler.handle(req);
            }
        }
        if (pathKnown) {
            throw new HttpError(405, "method " + req.method + " not allowed on " + req.path);
        }
        throw new HttpError(404, "no endpoint " + req.method + " " + req.path);
    }

    /** Serializes and replaces {origin} in seeded URLs with the address the client used. */
    private static byte[] json(JsonElement body, String origin) {
        return GSON.toJson(body).replace("{origin}", origin).getBytes(StandardCharsets.UTF_8);
    }

    public static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res text(int status, String type, String body) {
            return new Res(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String message) {
            this(status, "MA-" + status, message);
        }

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: method, path, query, headers, body, the path groups of its route. */
    public static final class Req {
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final Headers headers;
        final byte[] body;
        final String origin;
        Matcher match;
        private JsonObject json;
        private Principal principal;
        private boolean authChecked;

        Req(HttpExchange ex, int port) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            query = parseQuery(ex.getRequestURI().getRawQuery());
            headers = ex.getRequestHeaders();
            body = readAll(ex.getRequestBody());
            String host = headers.getFirst("Host");
            origin = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + port);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** POST with X-HTTP-Method-Override: GET means "list / read" on routes that also create. */
        boolean readOverride() {
            return "GET".equalsIgnoreCase(header("X-HTTP-Method-Override"));
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qs(String name) {
            List<String> values = query.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        String group(int i) {
            return match.group(i);
        }

        int groupInt(int i) {
            try {
                return Integer.parseInt(match.group(i));
            } catch (NumberFormatException e) {
                throw new HttpError(404, "not a valid id: " + match.group(i));
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The JSON object body; an empty body reads as {}. */
        JsonObject json() {
            if (json == null) {
                String text = text().trim();
                if (text.isEmpty()) {
                    json = new JsonObject();
                } else {
                    try {
                        JsonElement parsed = JsonParser.parseString(text);
                        if (!parsed.isJsonObject()) {
                            throw new HttpError(400, "the body must be a JSON object");
                        }
                        json = parsed.getAsJsonObject();
                    } catch (RuntimeException e) {
                        if (e instanceof HttpError) throw e;
                        throw new HttpError(400, "the body is not JSON: " + e.getMessage());
                    }
                }
            }
            return json;
        }

        /** A JSON array body (street and group lists). */
        JsonArray jsonArray() {
            try {
                JsonElement parsed = JsonParser.parseString(text().trim());
                if (parsed.isJsonArray()) return parsed.getAsJsonArray();
            } catch (RuntimeException e) {
                // reported below
            }
            throw new HttpError(400, "the body must be a JSON array");
        }

        Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            for (Map.Entry<String, List<String>> e : parseQuery(text()).entrySet()) {
                form.put(e.getKey(), e.getValue().get(0));
            }
            return form;
        }

        /** The caller named by the bearer token, or null without one. A bad or expired token is 401. */
        Principal principal() {
            if (!authChecked) {
                authChecked = true;
                String auth = header("Authorization");
                if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                    String token = auth.substring(7).trim();
                    if (!token.isEmpty()) {
                        principal = new Principal(verifyToken(token));
                    }
                }
            }
            return principal;
        }

        Principal requirePrincipal() {
            Principal p = principal();
            if (p == null) {
                throw new HttpError(401, "MA-MAYBGTFO", "an Authorization bearer token is required");
            }
            return p;
        }

        /** The caller's key for per-caller state (likes, answers): the user, else the guest token. */
        String actor() {
            Principal p = principal();
            if (p != null) {
                return p.actor();
            }
            String userId = header("User-Id");
            return userId != null && !userId.isEmpty() ? "u:" + userId : "anonymous";
        }
    }

    /** The claims of a verified token: typ guest / registration / user. */
    public static final class Principal {
        final JsonObject claims;

        Principal(JsonObject claims) {
            this.claims = claims;
        }

        String type() {
            return str(claims, "typ", "");
        }

        boolean isUser() {
            return "user".equals(type());
        }

        Integer userId() {
            return isUser() ? integer(claims, "sub") : null;
        }

        String actor() {
            return isUser() ? "u:" + userId() : type().substring(0, 1) + ":" + str(claims, "jti", "");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Tokens (HS256 JWT) and PKCE

    static String signToken(JsonObject claims, long lifetimeMs) {
        long now = System.currentTimeMillis();
        claims.addProperty("iat", now / 1000);
        claims.addProperty("exp", (now + lifetimeMs) / 1000);
        if (!claims.has("jti")) {
            claims.addProperty("jti", UUID.randomUUID().toString());
        }
        String head = b64(o("alg", "HS256", "typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
        String payload = b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + payload + "." + b64(hmac(head + "." + payload));
    }

    static JsonObject verifyToken(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(b64(hmac(parts[0] + "." + parts[1])).getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII))) {
            throw new HttpError(401, "MA-MAYBGTFO", "invalid token");
        }
        JsonObject claims;
        try {
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(401, "MA-MAYBGTFO", "invalid token");
        }
        if (claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
            throw new HttpError(401, "MA-MAYBGTFO", "token expired");
        }
        return claims;
    }

    private static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** base64url(SHA-256(ASCII(verifier))) without padding, as the app's PKCE class computes it. */
    static String s256(String verifier) {
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Storage, images

    /** Where a signed upload URL points: the client PUTs the bytes there. */
    JsonObject signedUpload(Req r) {
        String key = "tmp/" + UUID.randomUUID();
        return o("uuid", key.substring(4), "key", key, "bucket", "stand-in", "url", r.origin + "/storage/" + key,
                "headers", o("Content-Type", "image/jpeg"));
    }

    private Object putStorage(Req r) {
        if (r.body.length == 0) {
            throw new HttpError(422, "empty upload");
        }
        storage.put(r.group(1), r.body);
        String type = r.header("Content-Type");
        storageTypes.put(r.group(1), type != null && type.startsWith("image/") ? type : "image/jpeg");
        return new Res(200, "text/plain", new byte[0]);
    }

    private Object getStorage(Req r) {
        byte[] data = storage.get(r.group(1));
        if (data == null) {
            throw new HttpError(404, "no file " + r.group(1));
        }
        return new Res(200, storageTypes.get(r.group(1)), data);
    }

    /** Plain one-colour PNG (colour from the name) for the logos and pictures the seed names. */
    private Object image(Req r) throws IOException {
        int rgb = r.group(1).hashCode() & 0xFFFFFF;
        int size = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            zipped.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Res(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---------------------------------------------------------------------------------------------
    // Seed

    private static JsonObject loadSeed() throws IOException {
        String path = System.getProperty("standin.seed");
        byte[] data = null;
        if (path != null) {
            data = Files.readAllBytes(new File(path).toPath());
        } else {
            File file = new File("stubs/server/seed.json");
            if (file.isFile()) {
                data = Files.readAllBytes(file.toPath());
            } else {
                try (InputStream in = StandInServer.class.getResourceAsStream("/server/seed.json")) {
                    if (in != null) {
                        data = readAll(in);
                    }
                }
            }
        }
        if (data == null) {
            throw new IOException("seed.json not found (stubs/server/seed.json, class path /server/seed.json or -Dstandin.seed)");
        }
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers shared by the handlers

    int nextId() {
        return sequence.incrementAndGet();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> list = map.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(key, list);
                }
                list.add(value);
            } catch (IOException | IllegalArgumentException e) {
                throw new HttpError(400, "bad query or form encoding");
            }
        }
        return map;
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date(millis));
    }

    /** A date as the API objects carry it: {date: "yyyy-MM-dd HH:mm:ss.000000", ...}. */
    static JsonObject dateObject(long millis) {
        return o("date", date(millis) + ".000000", "timezone_type", 3, "timezone", java.util.TimeZone.getDefault().getID());
    }

    static JsonObject o(Object... kv) {
        JsonObject obj = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            obj.add((String) kv[i], j(kv[i + 1]));
        }
        return obj;
    }

    static JsonArray a(Collection<?> items) {
        JsonArray array = new JsonArray();
        for (Object item : items) {
            array.add(j(item));
        }
        return array;
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) return a((Collection<?>) v);
        return new JsonPrimitive(String.valueOf(v));
    }

    static boolean has(JsonObject obj, String key) {
        return obj != null && obj.has(key) && !obj.get(key).isJsonNull();
    }

    static String str(JsonObject obj, String key, String def) {
        if (!has(obj, key)) return def;
        JsonElement e = obj.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Integer integer(JsonObject obj, String key) {
        if (!has(obj, key)) return null;
        try {
            return (int) Double.parseDouble(obj.get(key).getAsString().trim());
        } catch (RuntimeException e) {
            throw new HttpError(422, "'" + key + "' must be a number");
        }
    }

    static int integer(JsonObject obj, String key, int def) {
        Integer v = integer(obj, key);
        return v == null ? def : v;
    }

    static Double dbl(JsonObject obj, String key) {
        if (!has(obj, key)) return null;
        try {
            return Double.parseDouble(obj.get(key).getAsString().trim());
        } catch (RuntimeException e) {
            throw new HttpError(422, "'" + key + "' must be a number");
        }
    }

    static boolean bool(JsonObject obj, String key, boolean def) {
        if (!has(obj, key)) return def;
        JsonElement e = obj.get(key);
        String s = e.getAsString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static JsonObject obj(JsonObject obj, String key) {
        return has(obj, key) && obj.get(key).isJsonObject() ? obj.getAsJsonObject(key) : null;
    }

    static JsonArray arr(JsonObject obj, String key) {
        return has(obj, key) && obj.get(key).isJsonArray() ? obj.getAsJsonArray(key) : new JsonArray();
    }

    /** A list of strings from an array (or a single value) under key; absent gives null. */
    static List<String> strs(JsonObject obj, String key) {
        if (!has(obj, key)) return null;
        List<String> list = new ArrayList<>();
        JsonElement e = obj.get(key);
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (!item.isJsonNull()) list.add(item.getAsString());
            }
        } else {
            list.add(e.getAsString());
        }
        return list;
    }

    static List<Integer> ints(JsonObject obj, String key) {
        List<String> s = strs(obj, key);
        if (s == null) return null;
        List<Integer> list = new ArrayList<>();
        for (String v : s) {
            try {
                list.add((int) Double.parseDouble(v.trim()));
            } catch (NumberFormatException e) {
                throw new HttpError(422, "'" + key + "' must hold numbers");
            }
        }
        return list;
    }

    static String required(JsonObject obj, String key) {
        String v = str(obj, key, null);
        if (v == null || v.trim().isEmpty()) {
            throw new HttpError(422, "'" + key + "' is required");
        }
        return v;
    }

    static JsonObject copy(JsonObject obj) {
        return obj == null ? null : obj.deepCopy();
    }

    /** Laravel-style pagination block. */
    static JsonObject pagination(int total, int count, int perPage, int page) {
        int pages = perPage <= 0 ? 1 : Math.max(1, (total + perPage - 1) / perPage);
        return o("pagination", o("total", total, "count", count, "per_page", perPage, "current_page", page, "total_pages", pages));
    }

    static <T> List<T> page(List<T> all, int page, int perPage) {
        int from = (Math.max(page, 1) - 1) * perPage;
        if (from >= all.size() || perPage <= 0) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + perPage)));
    }

    static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String escapeXml(String s) {
        return s == null ? "" : escapeHtml(s).replace("'", "&apos;");
    }

    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** The seed gives times as hours before server start ("ageHours"), so the data stays fresh. */
    static long seededTime(JsonObject item, long now) {
        Double hours = dbl(item, "ageHours");
        return hours == null ? now : now - (long) (hours * HOUR);
    }
}
