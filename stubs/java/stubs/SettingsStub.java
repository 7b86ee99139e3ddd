// Stand-in for the app's backend, for tests and the local start: privacy and notification settings, mutes and notifications.
// Other route files call notify(...) when an account acts on another's things, and shownActivity/shownProfile for what others get.
package stubs;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.BackendStub.Account;
import stubs.BackendStub.ApiError;
import stubs.BackendStub.Call;

import static stubs.BackendStub.obj;
import static stubs.BackendStub.ok;

public final class SettingsStub {
    static final List<String> CATEGORIES = List.of("messages", "reactions", "comments", "follows", "communities", "events", "event_reminders", "lost");
    private final BackendStub stub;
    private final Map<String, JSONObject> privacy = new HashMap<>(), notificationSettings = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> mutes = new HashMap<>();
    private final Map<String, List<JSONObject>> notifications = new HashMap<>();

    SettingsStub(BackendStub stub) {
        this.stub = stub;
        stub.settings = this;
        stub.route("GET", "/me/privacy-settings", c -> ok(privacy(c.user())));
        stub.route("PATCH", "/me/privacy-settings", this::patchPrivacy);
        stub.route("GET", "/me/notification-settings", c -> ok(fullSettings(c.user())));
        stub.route("PATCH", "/me/notification-settings", this::patchNotificationSettings);
        stub.route("PUT", "/me/notification-mutes/(event|community|user)/([a-f0-9]{32})", c -> {
            JSONObject mute = obj("scopeKind", c.group(1), "scopeId", c.group(2), "inApp", bool(c.body(), "inApp"), "push", bool(c.body(), "push"));
            mutes.computeIfAbsent(c.user(), k -> new LinkedHashMap<>()).put(c.group(1) + "/" + c.group(2), mute);
            return ok(mute);
        });
        stub.route("DELETE", "/me/notification-mutes/(event|community|user)/([a-f0-9]{32})", c ->
                ok(obj("removed", mutes.computeIfAbsent(c.user(), k -> new LinkedHashMap<>()).remove(c.group(1) + "/" + c.group(2)) != null)));
        stub.route("GET", "/notifications", c -> {
            JSONArray items = new JSONArray();
            List<JSONObject> own = list(c.user());
            for (int i = own.size() - 1; i >= 0; i--) if (own.get(i).optBoolean("inApp")) items.put(view(own.get(i)));
            return ok(obj("items", items));
        });
        stub.route("POST", "/notifications", c -> {
            int seen = 0;
            for (JSONObject n : list(c.user())) if (!n.optBoolean("seen")) { n.put("seen", true); seen++; }
            return ok(obj("seen", seen));
        });
        stub.route("GET", "/notifications/pending", c -> {
            JSONArray items = new JSONArray();
            for (JSONObject n : list(c.user())) if (n.optBoolean("push") && !n.optBoolean("delivered")) items.put(view(n));
            return ok(obj("items", items));
        });
        stub.route("POST", "/notifications/([a-f0-9]{32})/delivered", c -> {
            for (JSONObject n : list(c.user())) if (n.getString("id").equals(c.group(1))) { n.put("delivered", true); return ok(obj("id", c.group(1), "delivered", true)); }
            throw new ApiError(404, "not_found", "Уведомление не найдено");
        });
    }

    /**
     * Makes a notification for userId about actorId's action, as the settings of userId's category and the mute of
     * the item's scope allow. item: body, targetKind, targetId, and optionally commentId, scopeKind, scopeId,
     * canOpenTarget. Returns the notification, or null when none is made (own action, unknown user, switched off).
     */
    public JSONObject notify(String userId, String actorId, String category, JSONObject item) throws Exception {
        synchronized (stub) { return make(userId, actorId, category, item); }
    }

    private JSONObject make(String userId, String actorId, String category, JSONObject item) throws Exception {
        if (userId == null || userId.equals(actorId) || !stub.accounts.containsKey(userId)) return null;
        JSONObject setting = categorySetting(userId, category);
        JSONObject mute = mutes.getOrDefault(userId, Map.of()).get(item.optString("scopeKind") + "/" + item.optString("scopeId"));
        boolean inApp = setting.optBoolean("inApp", true) && (mute == null || mute.optBoolean("inApp"));
        boolean push = setting.optBoolean("push", true) && (mute == null || mute.optBoolean("push"));
        if (!inApp && !push) { stub.log("notification-skipped " + userId + " " + category); return null; }
        JSONObject n = obj("id", BackendStub.hex(16), "category", category, "body", item.optString("body"),
                "targetKind", item.optString("targetKind"), "targetId", item.optString("targetId"),
                "commentId", item.isNull("commentId") ? null : item.optString("commentId"),
                "scopeKind", item.optString("scopeKind"), "scopeId", item.optString("scopeId"),
                "canOpenTarget", item.optBoolean("canOpenTarget", true), "actorId", actorId,
                "createdAt", OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                "inApp", inApp, "push", push, "seen", false, "delivered", false);
        list(userId).add(n);
        stub.log("notification " + userId + " " + category + " " + n.getString("id"));
        return n;
    }

    /** The activity as viewerId gets it: null when its audience hides it, else without the owner's hidden places. */
    public JSONObject shownActivity(JSONObject entry, String viewerId) throws Exception {
        String owner = entry.optString("ownerId");
        if (owner.equals(viewerId)) return entry;
        if (!stub.entriesStub.visible(viewerId, entry)) return null;
        JSONObject copy = new JSONObject(entry.toString());
        JSONObject details = copy.optJSONObject("details");
        JSONArray points = details == null ? null : details.optJSONArray("points");
        if (points == null || points.length() == 0) return copy;
        JSONObject settings = privacy(owner);
        double hide = details.optDouble("hideEndpointsMeters", settings.getDouble("hideEndpointsMeters"));
        JSONArray zones = details.has("privacyZones") ? details.getJSONArray("privacyZones") : settings.getJSONArray("privacyZones");
        JSONArray start = points.getJSONArray(0), end = points.getJSONArray(points.length() - 1), kept = new JSONArray();
        for (int i = 0; i < points.length(); i++) {
            JSONArray p = points.getJSONArray(i);
            boolean hidden = hide > 0 && (meters(p, start.getDouble(0), start.getDouble(1)) < hide || meters(p, end.getDouble(0), end.getDouble(1)) < hide);
            for (int z = 0; z < zones.length() && !hidden; z++) {
                JSONObject zone = zones.getJSONObject(z);
                hidden = meters(p, zone.getDouble("latitude"), zone.getDouble("longitude")) < zone.getDouble("radiusMeters");
            }
            if (!hidden) kept.put(p);
        }
        details.put("points", kept);
        details.remove("privacyZones");
        return copy;
    }

    /** A profile (id, cityId, bio, ...) as viewerId gets it: city and bio only where its owner shows them. */
    public JSONObject shownProfile(JSONObject profile, String viewerId) throws Exception {
        if (profile.optString("id").equals(viewerId)) return profile;
        JSONObject settings = privacy(profile.optString("id"));
        if (!settings.getBoolean("showProfileCity")) profile.remove("cityId");
        if (!settings.getBoolean("showProfileBio")) profile.put("bio", "");
        return profile;
    }

    private static double meters(JSONArray point, double latitude, double longitude) throws Exception {
        double dLat = Math.toRadians(point.getDouble(0) - latitude), dLon = Math.toRadians(point.getDouble(1) - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(point.getDouble(0))) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private List<JSONObject> list(String userId) { return notifications.computeIfAbsent(userId, k -> new ArrayList<>()); }

    private static JSONObject view(JSONObject n) throws Exception {
        JSONObject out = new JSONObject(n.toString());
        for (String key : new String[] {"inApp", "push", "delivered", "actorId"}) out.remove(key);
        return out;
    }

    private JSONObject privacy(String userId) {
        return privacy.computeIfAbsent(userId, k -> obj("activityAudience", "followers", "hideEndpointsMeters", 200,
                "privacyZones", new JSONArray(), "showProfileCity", true, "showProfileBio", true));
    }

    private BackendStub.Reply patchPrivacy(Call c) throws Exception {
        JSONObject settings = privacy(c.user()), body = c.body(), next = new JSONObject(settings.toString());
        for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = body.get(key);
            switch (key) {
                case "activityAudience" -> { if (!"followers".equals(value) && !"private".equals(value)) throw invalid("Аудитория: подписчики или только я"); }
                case "hideEndpointsMeters" -> { if (!(value instanceof Number n) || !(n.doubleValue() >= 0 && n.doubleValue() <= 10000)) throw invalid("Скрытие старта и финиша: от 0 до 10000 м"); }
                case "privacyZones" -> checkZones(value);
                case "showProfileCity", "showProfileBio" -> { if (!(value instanceof Boolean)) throw invalid("Ожидается да или нет: " + key); }
                default -> throw invalid("Неизвестная настройка: " + key);
            }
            next.put(key, value);
        }
        privacy.put(c.user(), next);
        stub.log("privacy " + c.user() + " " + next);
        return ok(next);
    }

    private static void checkZones(Object value) {
        if (!(value instanceof JSONArray zones) || zones.length() > 10) throw invalid("Не больше 10 скрытых мест");
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.optJSONObject(i);
            double lat = zone == null ? Double.NaN : zone.optDouble("latitude"), lon = zone == null ? Double.NaN : zone.optDouble("longitude"),
                    radius = zone == null ? Double.NaN : zone.optDouble("radiusMeters");
            if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && radius >= 50 && radius <= 10000))
                throw invalid("Скрытое место " + (i + 1) + ": радиус от 50 до 10000 м");
        }
    }

    private JSONObject notificationSettings(String userId) {
        return notificationSettings.computeIfAbsent(userId, k -> {
            JSONArray categories = new JSONArray();
            for (String code : CATEGORIES) categories.put(obj("category", code, "inApp", true, "push", true));
            Account account = stub.accounts.get(userId);
            return obj("categories", categories, "lostSearch", obj("enabled", false, "radiusKm", 10,
                    "cityId", account == null ? null : account.cityId, "latitude", null, "longitude", null));
        });
    }

    private JSONObject categorySetting(String userId, String category) throws Exception {
        JSONArray categories = notificationSettings(userId).getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) if (categories.getJSONObject(i).getString("category").equals(category)) return categories.getJSONObject(i);
        return new JSONObject();
    }

    private BackendStub.Reply patchNotificationSettings(Call c) throws Exception {
        JSONObject current = notificationSettings(c.user()), body = c.body();
        JSONArray categories = new JSONArray(current.getJSONArray("categories").toString());
        if (body.has("categories")) {
            JSONArray given = body.optJSONArray("categories");
            if (given == null) throw invalid("Ожидается список категорий");
            for (int i = 0; i < given.length(); i++) {
                JSONObject item = given.optJSONObject(i);
                int index = item == null ? -1 : CATEGORIES.indexOf(item.optString("category"));
                if (index < 0) throw invalid("Неизвестная категория уведомлений");
                categories.put(index, obj("category", CATEGORIES.get(index), "inApp", bool(item, "inApp"), "push", bool(item, "push")));
            }
        }
        JSONObject lost = current.getJSONObject("lostSearch");
        if (body.has("lostSearch")) {
            JSONObject given = body.optJSONObject("lostSearch");
            if (given == null) throw invalid("Ожидается область розыска");
            double radius = given.optDouble("radiusKm");
            boolean point = !given.isNull("latitude") || !given.isNull("longitude");
            if (!(radius >= 1 && radius <= 200)) throw invalid("Укажите радиус от 1 до 200 км");
            if (point && !(Math.abs(given.optDouble("latitude")) <= 90 && Math.abs(given.optDouble("longitude")) <= 180)) throw invalid("Неверный центр области");
            lost = obj("enabled", bool(given, "enabled"), "radiusKm", radius, "cityId", given.isNull("cityId") ? null : given.optString("cityId"),
                    "latitude", point ? given.getDouble("latitude") : null, "longitude", point ? given.getDouble("longitude") : null);
        }
        JSONObject next = obj("categories", categories, "lostSearch", lost);
        notificationSettings.put(c.user(), next);
        stub.log("notification-settings " + c.user() + " " + next);
        return ok(fullSettings(c.user()));
    }

    private JSONObject fullSettings(String userId) throws Exception {
        return new JSONObject(notificationSettings(userId).toString()).put("mutes", new JSONArray(mutes.getOrDefault(userId, Map.of()).values()));
    }

    private static boolean bool(JSONObject body, String key) {
        if (!(body.opt(key) instanceof Boolean value)) throw invalid("Ожидается да или нет: " + key);
        return value;
    }

    private static ApiError invalid(String message) { return new ApiError(400, "invalid_settings", message); }
}
