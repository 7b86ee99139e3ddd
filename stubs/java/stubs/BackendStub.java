// Stand-in for the app's backend (the server behind data/ApiClient), for tests and the local start.
// JDK HTTP server on 127.0.0.1, state in memory; route files (AuthStub, ...) register their routes here.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {
    public interface Handler { Reply handle(Call call) throws Exception; }

    public static final class ApiError extends RuntimeException {
        public final int status;
        public final String code;
        public ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    public static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    public static final class Account {
        public final String id;
        public String name = "Участник", bio = "", birthday, gender, cityId, avatarMediaId, phone, telegramId;
        Account(String id) { this.id = id; }
        public JSONObject profile() {
            JSONObject p = obj("id", id, "name", name, "bio", bio, "birthday", birthday, "gender", gender, "avatarMediaId", avatarMediaId);
            return cityId == null ? p : put(p, "cityId", cityId);
        }
    }

    public final class Call {
        public final String method, path;
        private final Matcher match;
        private final Map<String, String> query = new LinkedHashMap<>();
        private final byte[] raw;
        private final Headers headers;
        private final String rawQuery;
        private JSONObject body;
        private int next;
        Call(String method, String path, Matcher match, String rawQuery, byte[] raw, Headers headers) {
            this.method = method; this.path = path; this.match = match; this.raw = raw; this.headers = headers; this.rawQuery = rawQuery;
            if (rawQuery != null) for (String part : rawQuery.split("&")) {
                if (part.isEmpty()) continue;
                String[] kv = part.split("=", 2);
                query.putIfAbsent(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        public String group(int index) { return match.group(index); }
        public String query(String name) { return query.get(name); }
        public Map<String, String> query() { return query; }
        public byte[] raw() { return raw; }
        public String header(String name) { return headers.getFirst(name); }
        public JSONObject body() {
            if (body == null) try { body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)); }
            catch (JSONException e) { throw new ApiError(400, "invalid_json", "Некорректный запрос"); }
            return body;
        }
        /** A required string field of the JSON body, else 400. */
        public String str(String key) {
            Object value = body().opt(key);
            if (!(value instanceof String)) throw new ApiError(400, "invalid_request", "Не заполнено поле " + key);
            return (String) value;
        }
        public String token() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }
        /** The signed-in user id, else 401 auth_required or session_expired. */
        public String user() {
            String id = sessions.get(token());
            if (id != null) return id;
            if (expired.contains(token())) throw new ApiError(401, "session_expired", "Сеанс истёк. Войдите снова");
            throw new ApiError(401, "auth_required", "Войдите в аккаунт");
        }
        public Account account() { return accounts.get(user()); }
        /** The answer of the next route matching this request, given the body as this route left it. */
        public Reply pass() throws Exception { return dispatch(method, path, rawQuery, raw, headers, next, body()); }
    }

    private record Route(String method, Pattern path, Handler handler) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Entries of every kind by id: each holds id, kind, ownerId, ownerName, createdAt, details, ... */
    public final Map<String, JSONObject> entries = new LinkedHashMap<>();
    /** Settings, mutes and notifications: notify(...) when an account acts on another's things. */
    public SettingsStub settings;
    /** Route files that others ask: who sees an entry and the entry as a user sees it; follows; community members and event places. */
    EntriesStub entriesStub; PeopleStub people; CommunitiesStub communities;
    private final java.util.concurrent.atomic.AtomicInteger active = new java.util.concurrent.atomic.AtomicInteger();
    final Map<String, String> sessions = new HashMap<>();
    /** "METHOD /path" of the next request whose reply is lost: handled, but the connection closes unanswered. */
    public volatile String loseReply;
    final Set<String> expired = new HashSet<>();
    /** The Telegram user who approves the flows started from now on: the same one, so a linked Telegram signs in again, until a test names another. */
    public volatile String telegramUser = digits(9);

    public static BackendStub start() throws Exception { return start(0); }

    /** Starts on the given port of 127.0.0.1 (0: a free one). */
    public static BackendStub start(int port) {
        BackendStub stub = new BackendStub();
        new AuthStub(stub);
        new TracksStub(stub);
        new EntriesStub(stub);
        new DiscoveryStub(stub);
        new MediaStub(stub);
        new PeopleStub(stub);
        new CommunitiesStub(stub);
        new SettingsStub(stub);
        try {
            stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot listen on port " + port, e);
        }
        stub.server.createContext("/", stub::serve);
        stub.executor = Executors.newFixedThreadPool(4);
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        stub.log("started " + stub.baseUrl());
        return stub;
    }

    public String baseUrl() { return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/api"; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public void route(String method, String pathPattern, Handler handler) { routes.add(new Route(method, Pattern.compile(pathPattern), handler)); }

    /** A route tried before all others; its handler answers null to leave the call to the next match. */
    public void routeFirst(String method, String pathPattern, Handler handler) { routes.add(0, new Route(method, Pattern.compile(pathPattern), handler)); }

    public void log(String line) { log.add(line); System.err.println("[stub] " + line); }

    /** The last code sent to the phone, as the log shows it ("code <phone> <code>"), or null. */
    public String lastCode(String phone) { String line = lastLine("code " + phone + " "); return line == null ? null : line.substring(line.lastIndexOf(' ') + 1); }

    /** The callback link the last Telegram approval would send, or null. */
    public String lastTelegramCallback() { String line = lastLine("telegram-callback "); return line == null ? null : line.substring(18); }

    public synchronized void expireSessions(String userId) {
        sessions.entrySet().removeIf(entry -> entry.getValue().equals(userId) && expired.add(entry.getKey()));
        log("sessions-expired " + userId);
    }

    public synchronized Account newAccount() {
        Account account = new Account(hex(16));
        accounts.put(account.id, account);
        log("account " + account.id);
        return account;
    }

    public synchronized String newSession(String userId) {
        String token = hex(32);
        sessions.put(token, userId);
        log("session " + userId);
        return token;
    }

    synchronized void endSession(String token) { sessions.remove(token); }

    public static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    public static String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(RANDOM.nextInt(10));
        return out.toString();
    }

    /** A JSON object from key/value pairs; null values become JSON null. */
    public static JSONObject obj(Object... pairs) {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(out, (String) pairs[i], pairs[i + 1]);
        return out;
    }

    static JSONObject put(JSONObject target, String key, Object value) {
        try { return target.put(key, value == null ? JSONObject.NULL : value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    public static Reply json(int status, JSONObject body) { return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)); }
    public static Reply ok(JSONObject body) { return json(200, body); }
    public static Reply bytes(int status, String contentType, byte[] body) { return new Reply(status, contentType, body); }

    private String lastLine(String prefix) {
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).startsWith(prefix)) return log.get(i);
        }
        return null;
    }

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    /** Whether a request is being handled now. */
    public boolean busy() { return active.get() > 0; }

    private void serve(HttpExchange exchange) {
        active.incrementAndGet();
        try { answer(exchange); } finally { active.decrementAndGet(); }
    }

    private void answer(HttpExchange exchange) {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            reply = dispatch(method, path, exchange.getRequestURI().getRawQuery(), raw, exchange.getRequestHeaders());
        } catch (ApiError e) {
            reply = json(e.status, obj("error", e.code, "message", e.getMessage()));
        } catch (Exception e) {
            log("error " + method + " " + path + " " + e);
            reply = json(500, obj("error", "internal", "message", "Ошибка сервера"));
        }
        log(method + " " + path + " " + reply.status);
        if ((method + " " + path).equals(loseReply == null ? null : loseReply.replaceFirst(" ", " /api"))) {
            loseReply = null;
            log("reply-lost " + method + " " + path);
            exchange.close();
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (Exception e) {
            log("reply-failed " + method + " " + path + " " + e);
        } finally {
            exchange.close();
        }
    }

    private synchronized Reply dispatch(String method, String path, String rawQuery, byte[] raw, Headers headers) throws Exception {
        if (path.startsWith("/api/")) return dispatch(method, path.substring(4), rawQuery, raw, headers, 0, null);
        throw new ApiError(404, "not_found", "Не найдено: " + method + " " + path);
    }

    /** Answers by the first matching route from the index on; a route that only checks or adds to a request hands it on with Call.pass, or by answering null. */
    private Reply dispatch(String method, String local, String rawQuery, byte[] raw, Headers headers, int from, JSONObject body) throws Exception {
        for (int i = from; i < routes.size(); i++) {
            Matcher match = routes.get(i).path.matcher(local);
            if (routes.get(i).method.equals(method) && match.matches()) {
                Call call = new Call(method, local, match, rawQuery, raw, headers);
                call.body = body;
                call.next = i + 1;
                Reply reply = routes.get(i).handler.handle(call);
                if (reply != null) return reply;
            }
        }
        throw new ApiError(404, "not_found", "Не найдено: " + method + " /api" + local);
    }
}
