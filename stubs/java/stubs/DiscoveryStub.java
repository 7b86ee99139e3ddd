// Stand-in for the app's backend, for tests and the local start: public entries, search, reactions, engagement, saved entries, reports and lost notices.
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.BackendStub.ApiError;
import stubs.BackendStub.Call;

import static stubs.BackendStub.obj;
import static stubs.BackendStub.ok;

final class DiscoveryStub {
    private static final String ID = "([a-f0-9]{32})";
    private static final List<String> SAVABLE = List.of("routes", "places", "listings");
    private final BackendStub stub;
    /** Reactions by entry, then by user: -1, 1. */
    private final Map<String, Map<String, Integer>> reactions = new HashMap<>();
    private final Map<String, Set<String>> viewers = new HashMap<>();
    /** Saved entry ids by user, oldest first. */
    private final Map<String, LinkedHashMap<String, Long>> saved = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();

    DiscoveryStub(BackendStub stub) {
        this.stub = stub;
        stub.route("GET", "/public/entries/" + ID, c -> ok(publicEntry(c.group(1))));
        stub.route("GET", "/search", this::search);
        stub.route("GET", "/entries/" + ID + "/reaction", c -> ok(reaction(visibleEntry(c, c.group(1)), c.user())));
        stub.route("POST", "/entries/" + ID + "/reaction", this::react);
        stub.route("GET", "/entries/" + ID + "/engagement", c -> ok(engagement(visibleEntry(c, c.group(1)), c.user())));
        stub.route("POST", "/entries/" + ID + "/engagement", c -> {
            JSONObject entry = visibleEntry(c, c.group(1));
            if (viewers.computeIfAbsent(entry.optString("id"), k -> new HashSet<>()).add(c.user())) stub.log("view " + entry.optString("id") + " " + c.user());
            return ok(engagement(entry, c.user()));
        });
        stub.route("GET", "/me/saved", this::savedList);
        stub.route("GET", "/me/saved/" + ID, c -> ok(obj("saved", mySaved(c).containsKey(c.group(1)))));
        stub.route("PUT", "/me/saved/" + ID, c -> {
            JSONObject entry = visibleEntry(c, c.group(1));
            if (!SAVABLE.contains(entry.optString("kind"))) throw new ApiError(400, "not_savable", "Сохранять можно маршруты, места и объявления");
            mySaved(c).putIfAbsent(c.group(1), System.nanoTime());
            return ok(obj("saved", true));
        });
        stub.route("DELETE", "/me/saved/" + ID, c -> { mySaved(c).remove(c.group(1)); return ok(obj("saved", false)); });
        stub.route("POST", "/reports", this::report);
    }

    private JSONObject visibleEntry(Call c, String id) {
        JSONObject entry = stub.entries.get(id);
        if (entry == null || !stub.entriesStub.visible(c.user(), entry)) throw new ApiError(404, "not_found", "Запись недоступна");
        return entry;
    }

    private JSONObject publicEntry(String id) throws Exception {
        JSONObject entry = stub.entries.get(id);
        if (entry == null || !"public".equals(entry.optString("audience"))) throw new ApiError(404, "not_found", "Запись недоступна");
        JSONObject out = new JSONObject(entry.toString());
        out.remove("permissions");
        return out;
    }

    private JSONObject reaction(JSONObject entry, String user) {
        Map<String, Integer> votes = reactions.getOrDefault(entry.optString("id"), Map.of());
        int positive = 0, negative = 0;
        for (int vote : votes.values()) if (vote > 0) positive++; else negative++;
        return obj("value", votes.getOrDefault(user, 0), "positiveCount", positive, "negativeCount", negative);
    }

    private BackendStub.Reply react(Call c) throws Exception {
        JSONObject entry = visibleEntry(c, c.group(1));
        Object value = c.body().opt("value");
        if (!(value instanceof Integer) || Math.abs((Integer) value) > 1) throw new ApiError(400, "invalid_reaction", "Оценка: -1, 0 или 1");
        Map<String, Integer> votes = reactions.computeIfAbsent(entry.optString("id"), k -> new HashMap<>());
        if ((Integer) value == 0) votes.remove(c.user()); else votes.put(c.user(), (Integer) value);
        stub.log("reaction " + entry.optString("id") + " " + c.user() + " " + value);
        if ((Integer) value != 0) stub.settings.notify(entry.optString("ownerId"), c.user(), "reactions", obj("body", c.account().name + ": оценка «" + entry.optString("title") + "»",
                "targetKind", "entry", "targetId", entry.optString("id"), "scopeKind", entry.optString("kind").equals("events") ? "event" : "entry", "scopeId", entry.optString("id")));
        return ok(reaction(entry, c.user()));
    }

    private JSONObject engagement(JSONObject entry, String user) {
        JSONObject counts = reaction(entry, user);
        return obj("liked", counts.optInt("value") == 1, "likeCount", counts.optInt("positiveCount"),
                "commentCount", entry.optInt("commentCount"), "viewCount", viewers.getOrDefault(entry.optString("id"), Set.of()).size());
    }

    private static int number(Call c, String name, int fallback, int max) {
        try { return c.query(name) == null ? fallback : Math.max(0, Math.min(max, Integer.parseInt(c.query(name)))); }
        catch (NumberFormatException e) { throw new ApiError(400, "invalid_request", "Некорректный параметр " + name); }
    }

    private BackendStub.Reply search(Call c) {
        String user = c.user(), query = c.query("query") == null ? "" : c.query("query").trim().toLowerCase(Locale.ROOT);
        int offset = number(c, "offset", 0, Integer.MAX_VALUE), limit = number(c, "limit", 30, 50);
        JSONArray people = new JSONArray();
        List<JSONObject> found = new ArrayList<>();
        if (!query.isEmpty()) {
            if (offset == 0) for (BackendStub.Account a : stub.accounts.values())
                if (a.name.toLowerCase(Locale.ROOT).contains(query)) people.put(obj("id", a.id, "name", a.name, "avatarMediaId", a.avatarMediaId));
            for (JSONObject e : stub.entries.values())
                if (stub.entriesStub.visible(user, e) && e.optString("title").toLowerCase(Locale.ROOT).contains(query)) found.add(0, e);
        }
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) items.put(found.get(i));
        return ok(obj("people", people, "items", items, "nextOffset", offset + limit < found.size() ? offset + limit : null));
    }

    private LinkedHashMap<String, Long> mySaved(Call c) { return saved.computeIfAbsent(c.user(), k -> new LinkedHashMap<>()); }

    private BackendStub.Reply savedList(Call c) {
        String kind = c.query("kind") == null ? "all" : c.query("kind");
        if (!kind.equals("all") && !SAVABLE.contains(kind)) throw new ApiError(400, "invalid_kind", "Неизвестный раздел");
        int offset = number(c, "offset", 0, Integer.MAX_VALUE), limit = number(c, "limit", 20, 50);
        List<JSONObject> rows = new ArrayList<>();
        for (String id : mySaved(c).keySet()) {
            JSONObject entry = stub.entries.get(id);
            if (entry != null && !stub.entriesStub.visible(c.user(), entry)) entry = null;
            if (kind.equals("all") || entry != null && kind.equals(entry.optString("kind"))) rows.add(0, obj("entryId", id, "entry", entry));
        }
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) items.put(rows.get(i));
        return ok(obj("items", items, "nextOffset", offset + limit < rows.size() ? offset + limit : null));
    }

    private BackendStub.Reply report(Call c) {
        String user = c.user(), target = c.str("targetId"), reason = c.str("reason").trim();
        JSONObject entry = stub.entries.get(target);
        if (entry == null || !stub.entriesStub.visible(user, entry)) throw new ApiError(404, "not_found", "Запись недоступна");
        if (reason.isEmpty()) throw new ApiError(400, "invalid_reason", "Опишите причину жалобы");
        JSONObject report = obj("id", BackendStub.hex(16), "targetId", target, "reporterId", user, "reason", reason);
        reports.add(report);
        stub.log("report " + target + " " + user + " " + reason);
        return ok(report);
    }
}
