// Stand-in for the app's backend, for tests and the local start: entries of every kind: create, read, change, delete, lists and publication receipts;
// visible is the one rule of who sees an entry, wherever entries are served.
package stubs;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.BackendStub.Account;
import stubs.BackendStub.ApiError;
import stubs.BackendStub.Call;

import static stubs.BackendStub.obj;
import static stubs.BackendStub.ok;
import static stubs.BackendStub.put;

final class EntriesStub {
    static final String KINDS = "(activities|posts|routes|events|listings|bikes|places|lost|communities)";
    private final BackendStub stub;
    /** Accepted publications: "<userId> <clientId>" → {entryId, payload}. */
    private final Map<String, JSONObject> receipts = new HashMap<>();

    EntriesStub(BackendStub stub) {
        this.stub = stub;
        stub.entriesStub = this;
        stub.route("POST", "/" + KINDS, c -> ok(create(c, c.group(1))));
        stub.route("GET", "/" + KINDS + "/([a-f0-9]{32})", c -> ok(view(c.user(), find(c.user(), c.group(2), c.group(1)))));
        stub.route("GET", "/entries/([a-f0-9]{32})", c -> ok(view(c.user(), find(c.user(), c.group(1), null))));
        stub.route("PATCH", "/" + KINDS + "/([a-f0-9]{32})", c -> ok(view(c.user(), change(c, owned(c, c.group(2), c.group(1))))));
        stub.route("DELETE", "/" + KINDS + "/([a-f0-9]{32})", c -> {
            stub.entries.remove(owned(c, c.group(2), c.group(1)).getString("id"));
            stub.log("entry-deleted " + c.group(2));
            return ok(obj("deleted", true, "id", c.group(2)));
        });
        stub.route("GET", "/" + KINDS, c -> list(c, c.group(1)));
        stub.route("GET", "/me/publications/([A-Za-z0-9-]{1,64})", c -> {
            String user = c.user();
            JSONObject receipt = receipts.get(user + " " + c.group(1));
            JSONObject entry = receipt == null ? null : stub.entries.get(receipt.getString("entryId"));
            if (receipt == null) return ok(obj("status", "unknown"));
            return ok(obj("status", "accepted", "kind", receipt.getString("kind"), "entryId", receipt.getString("entryId"),
                    "entry", entry == null || !visible(user, entry) ? null : view(user, entry)));
        });
    }

    private JSONObject create(Call c, String kind) throws Exception {
        Account account = c.account();
        JSONObject body = c.body();
        String clientId = body.optString("clientId");
        String key = account.id + " " + clientId;
        JSONObject previous = clientId.isEmpty() ? null : receipts.get(key);
        if (previous != null) {
            if (!previous.getString("kind").equals(kind) || !previous.getJSONObject("payload").toString().equals(body.toString()))
                throw new ApiError(409, "idempotency_conflict", "Эта отправка уже принята с другим содержимым");
            JSONObject entry = stub.entries.get(previous.getString("entryId"));
            if (entry == null) throw new ApiError(410, "deleted", "Публикация уже удалена");
            return view(account.id, entry);
        }
        JSONObject details = body.optJSONObject("details");
        if (details == null) details = new JSONObject();
        validate(kind, body.optString("title"), details, account.id);
        linkRoute(kind, details, null, account.id);
        if (kind.equals("routes")) details.put("version", 1);
        String id = BackendStub.hex(16);
        JSONObject entry = obj("id", id, "kind", kind, "title", body.optString("title"), "description", body.optString("description"),
                "ownerId", account.id, "ownerName", account.name, "ownerAvatarMediaId", account.avatarMediaId,
                "cityId", body.optString("cityId", account.cityId == null ? "" : account.cityId), "sport", body.optString("sport", "all"),
                "audience", body.optString("audience", "public"),
                "createdAt", now(), "details", details);
        stub.entries.put(id, entry);
        if (!clientId.isEmpty()) receipts.put(key, obj("kind", kind, "entryId", id, "payload", body));
        stub.log("entry-created " + kind + " " + id + " " + entry.getString("title"));
        return view(account.id, entry);
    }

    /** The rules a publication must meet, else 400 with an error code and the message the form shows. */
    private void validate(String kind, String title, JSONObject details, String owner) throws Exception {
        if (title.trim().isEmpty()) throw new ApiError(400, "title_required", "Укажите название");
        if (title.length() > 150) throw new ApiError(400, "title_too_long", "Название длиннее 150 знаков");
        switch (kind) {
            case "listings" -> {
                if (details.optDouble("price", -1) < 0) throw new ApiError(400, "invalid_price", "Цена не может быть отрицательной");
            }
            case "places" -> {
                if (!(details.opt("latitude") instanceof Number) || !(details.opt("longitude") instanceof Number))
                    throw new ApiError(400, "point_required", "Укажите точку места");
            }
            case "routes" -> {
                JSONArray points = details.optJSONArray("points");
                if (points == null || points.length() < 2) throw new ApiError(400, "points_required", "В маршруте нужно минимум две точки");
            }
            case "events" -> {
                Object capacity = details.opt("capacity"), expected = details.opt("expectedParticipants");
                if (capacity instanceof Number n && n.intValue() < 1) throw new ApiError(400, "invalid_capacity", "Мест должно быть не меньше одного");
                if (capacity instanceof Number n && expected instanceof Number e && e.intValue() > n.intValue())
                    throw new ApiError(400, "invalid_capacity", "Ожидаемых участников больше, чем мест");
            }
            case "lost" -> {
                JSONObject bike = stub.entries.get(details.optString("bikeId"));
                if (bike == null || !bike.getString("kind").equals("bikes") || !bike.getString("ownerId").equals(owner))
                    throw new ApiError(400, "bike_not_found", "Велосипед не найден среди ваших");
            }
            default -> { }
        }
    }

    /** Sent details replace the stored ones (every caller sends the whole copy, less what it clears); the server's own keys stay. */
    private JSONObject change(Call c, JSONObject entry) throws Exception {
        JSONObject body = c.body(), stored = entry.getJSONObject("details");
        String kind = entry.getString("kind");
        JSONObject details = body.optJSONObject("details") == null ? stored : new JSONObject(body.getJSONObject("details").toString());
        if (stored.has("version")) details.put("version", stored.get("version"));
        validate(kind, body.optString("title", entry.getString("title")), details, entry.getString("ownerId"));
        linkRoute(kind, details, stored, entry.getString("ownerId"));
        if (kind.equals("routes") && !String.valueOf(details.optJSONArray("points")).equals(String.valueOf(stored.optJSONArray("points"))))
            details.put("version", stored.optInt("version", 1) + 1);
        for (String field : List.of("title", "description", "cityId", "sport", "audience"))
            if (body.has(field)) entry.put(field, body.get(field));
        entry.put("details", details);
        entry.put("updatedAt", now());
        stub.log("entry-changed " + kind + " " + entry.getString("id"));
        return entry;
    }

    /** Now in UTC with whole seconds, ":00" too, so that the texts sort as the times do. */
    private static String now() { return OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")); }

    /**
     * An event's or activity's planned route is kept as a snapshot of the route at its version; a route gone or
     * changed since the version the app names is refused (409, as TrackUploadErrorMapper reads it).
     */
    void linkRoute(String kind, JSONObject details, JSONObject stored, String user) throws Exception {
        if (!kind.equals("events") && !kind.equals("activities")) return;
        String routeId = details.optString("routeId");
        JSONObject kept = stored == null ? null : stored.optJSONObject("routeSnapshot");
        details.remove("routeSnapshot");
        if (routeId.isEmpty()) { details.remove("routeVersion"); return; }
        if (kept != null && kept.optString("id").equals(routeId) && kept.optInt("version") == details.optInt("routeVersion", kept.optInt("version"))) {
            details.put("routeSnapshot", kept).put("routeVersion", kept.optInt("version"));
            return;
        }
        JSONObject route = stub.entries.get(routeId);
        if (route == null || !route.optString("kind").equals("routes") || !visible(user, route))
            throw new ApiError(409, "route_unavailable", "Маршрут недоступен");
        JSONObject plan = route.getJSONObject("details");
        int version = plan.optInt("version", 1);
        if (details.has("routeVersion") && details.optInt("routeVersion") != version)
            throw new ApiError(409, "route_version_changed", "Маршрут изменился с тех пор, как его выбрали");
        details.put("routeVersion", version).put("routeSnapshot", obj("id", routeId, "title", route.optString("title"), "version", version,
                "details", obj("points", plan.optJSONArray("points"), "distanceMeters", plan.opt("distanceMeters"))));
    }

    /**
     * Whether the user may see the entry: its owner always; private entries and bikes no one else; "followers" entries the
     * owner's followers, and the members of a community they were shared into; "community" entries the members of the
     * community named in details.communityId; others everyone.
     */
    boolean visible(String user, JSONObject entry) {
        String owner = entry.optString("ownerId"), audience = entry.optString("audience");
        if (owner.equals(user)) return true;
        if (audience.equals("private") || entry.optString("kind").equals("bikes")) return false;
        if (audience.equals("followers")) return stub.people.follows(user, owner) || stub.communities.shared(entry.optString("id"), user);
        return !audience.equals("community") || stub.communities.member(entry.optJSONObject("details").optString("communityId"), user);
    }

    /** Whether the entry is of a community the user belongs to: the community itself, one it names, or one it was shared into. */
    private boolean joined(String user, JSONObject entry) throws Exception {
        JSONArray ids = entry.optJSONArray("communityIds");
        boolean named = stub.communities.member(entry.getString("kind").equals("communities") ? entry.getString("id") : entry.getJSONObject("details").optString("communityId"), user);
        for (int i = 0; ids != null && i < ids.length() && !named; i++) named = stub.communities.member(ids.optString(i), user);
        return named || stub.communities.shared(entry.getString("id"), user);
    }

    JSONObject find(String user, String id, String kind) {
        JSONObject entry = stub.entries.get(id);
        if (entry == null || kind != null && !entry.optString("kind").equals(kind) || !visible(user, entry))
            throw new ApiError(404, "not_found", "Запись недоступна");
        return entry;
    }

    private JSONObject owned(Call c, String id, String kind) {
        JSONObject entry = find(c.user(), id, kind);
        if (!entry.optString("ownerId").equals(c.user())) throw new ApiError(403, "forbidden", "Это может только автор");
        return entry;
    }

    /** The entry as the user sees it: a copy with the user's permissions. */
    JSONObject view(String user, JSONObject entry) throws Exception {
        JSONObject out = new JSONObject((entry.optString("kind").equals("activities") ? stub.settings.shownActivity(entry, user) : entry).toString());
        Account owner = stub.accounts.get(entry.optString("ownerId"));
        if (owner != null) { out.put("ownerName", owner.name); put(out, "ownerAvatarMediaId", owner.avatarMediaId); }
        boolean own = entry.optString("ownerId").equals(user);
        out.put("permissions", obj("canEdit", own, "canDelete", own, "canChangeAudience", own, "canRemoveFromCommunity", false));
        return out;
    }

    private BackendStub.Reply list(Call c, String kind) throws Exception {
        String user = c.user();
        int offset = Math.max(0, integer(c.query("offset"), 0)), limit = Math.max(1, Math.min(100, integer(c.query("limit"), 20)));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject entry : stub.entries.values())
            if (entry.getString("kind").equals(kind) && visible(user, entry) && matches(user, c.query(), entry)) found.add(0, entry);
        found.sort((a, b) -> b.optString("createdAt").compareTo(a.optString("createdAt")));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) items.put(view(user, found.get(i)));
        return ok(obj("items", items, "nextOffset", offset + limit < found.size() ? offset + limit : null));
    }

    /** Whether the entry passes every filter of the query the app sends (CatalogFilterMapper, GeoCatalogQuery). */
    private boolean matches(String user, Map<String, String> q, JSONObject entry) throws Exception {
        JSONObject d = entry.getJSONObject("details");
        String kind = entry.getString("kind");
        if (has(q, "cityId") && !q.get("cityId").equals(entry.optString("cityId"))) return false;
        if (has(q, "ownerId") && !q.get("ownerId").equals(entry.optString("ownerId"))) return false;
        if (has(q, "query")) {
            String text = (entry.optString("title") + " " + entry.optString("description")).toLowerCase();
            if (!text.contains(q.get("query").toLowerCase().trim())) return false;
        }
        if (has(q, "sport") && !q.get("sport").equals("all") && !q.get("sport").equals(entry.optString("sport"))
                && !entry.optString("sport").equals("all")) return false;
        for (String field : List.of("condition", "category", "surface", "difficulty"))
            if (has(q, field) && !q.get(field).equals(d.optString(field))) return false;
        if (has(q, "status") && !q.get("status").equals(d.optString("status", "active"))) return false;
        if (!range(q, "distanceMinKm", "distanceMaxKm", distanceKm(d), distanceKm(d))) return false;
        if (!range(q, "priceMin", "priceMax", num(d, "price"), num(d, "price"))) return false;
        Double km = distanceKm(d), seconds = num(d, "durationSeconds");
        Double pace = km != null && seconds != null && km > 0 ? seconds / km : null;
        Double speed = km != null && seconds != null && seconds > 0 ? km / seconds * 3600 : null;
        if (!range(q, "paceMinSecondsPerKm", "paceMaxSecondsPerKm", or(num(d, "paceMinSecondsPerKm"), pace), or(num(d, "paceMaxSecondsPerKm"), pace))) return false;
        if (!range(q, "speedMinKmh", "speedMaxKmh", or(num(d, "speedMinKmh"), speed), or(num(d, "speedMaxKmh"), speed))) return false;
        if (has(q, "dateFrom") || has(q, "dateTo")) {
            OffsetDateTime at = time(kind.equals("events") ? d.optString("startsAt") : entry.getString("createdAt"));
            if (has(q, "dateFrom") && at.isBefore(OffsetDateTime.parse(q.get("dateFrom")))) return false;
            if (has(q, "dateTo") && at.isAfter(OffsetDateTime.parse(q.get("dateTo")))) return false;
        }
        if (has(q, "hasFreePlaces") && kind.equals("events") && stub.communities.full(entry.getString("id"))) return false;
        if (has(q, "joinedCommunitiesOnly") && !joined(user, entry)) return false;
        if (has(q, "south")) return inBounds(q, kind, d);
        return true;
    }

    private static boolean inBounds(Map<String, String> q, String kind, JSONObject d) {
        double south = Double.parseDouble(q.get("south")), north = Double.parseDouble(q.get("north")),
                west = Double.parseDouble(q.get("west")), east = Double.parseDouble(q.get("east"));
        List<double[]> points = new ArrayList<>();
        String prefix = switch (kind) { case "lost" -> "lastSeen"; case "events" -> "start"; default -> ""; };
        String lat = prefix.isEmpty() ? "latitude" : prefix + "Latitude", lon = prefix.isEmpty() ? "longitude" : prefix + "Longitude";
        if (d.opt(lat) instanceof Number a && d.opt(lon) instanceof Number b) points.add(new double[]{a.doubleValue(), b.doubleValue()});
        JSONArray line = d.optJSONArray("points");
        if (line != null) for (int i = 0; i < line.length(); i++) {
            JSONArray p = line.optJSONArray(i);
            if (p != null && p.length() >= 2) points.add(new double[]{p.optDouble(0), p.optDouble(1)});
        }
        for (double[] p : points)
            if (p[0] >= south && p[0] <= north && (west <= east ? p[1] >= west && p[1] <= east : p[1] >= west || p[1] <= east)) return true;
        return false;
    }

    /** An ISO time with an offset, or "yyyy-MM-dd HH:mm:ss" in UTC. */
    private static OffsetDateTime time(String text) {
        return text.contains("T") ? OffsetDateTime.parse(text) : java.time.LocalDateTime.parse(text.replace(' ', 'T')).atOffset(ZoneOffset.UTC);
    }

    private static Double distanceKm(JSONObject d) {
        Double meters = num(d, "distanceMeters");
        return meters != null ? Double.valueOf(meters / 1000) : num(d, "distanceKm");
    }

    /** Whether the entry's range [low, high] meets the filter's range; an entry without the value passes no such filter. */
    private static boolean range(Map<String, String> q, String min, String max, Double low, Double high) {
        if (!has(q, min) && !has(q, max)) return true;
        if (low == null || high == null) return false;
        return (!has(q, min) || high >= Double.parseDouble(q.get(min))) && (!has(q, max) || low <= Double.parseDouble(q.get(max)));
    }

    private static Double num(JSONObject d, String key) { return d.opt(key) instanceof Number n ? Double.valueOf(n.doubleValue()) : null; }
    private static Double or(Double a, Double b) { return a != null ? a : b; }
    private static boolean has(Map<String, String> q, String key) { return q.get(key) != null && !q.get(key).isEmpty(); }

    private static int integer(String value, int fallback) {
        try { return value == null ? fallback : Integer.parseInt(value); } catch (NumberFormatException e) { return fallback; }
    }
}
