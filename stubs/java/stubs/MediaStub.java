// Stand-in for the app's backend, for tests and the local start: media uploads and downloads, and road routing.
// Videos are kept as sent (no transcoding); a video's poster is a plain placeholder image. No road graph is had:
// /routing draws a line through the waypoints along the meridian and then the parallel, like a street grid.
package stubs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.BackendStub.ApiError;
import stubs.BackendStub.Call;
import stubs.BackendStub.Reply;

import static stubs.BackendStub.obj;
import static stubs.BackendStub.ok;

/**
 * Registers its handlers on the shared BackendStub in the constructor and keeps every upload in
 * one in-memory map under a random 32-hex id. A second map lets a repeated video upload with the
 * same owner and client id return the first item, while a different body under that key gives 409.
 * Downloads through an entry look the entry up in the stub's entries and serve a media id only if
 * that entry's details.mediaIds lists it.
 */
final class MediaStub {
    private static final String ID = "([a-f0-9]{32})", PART = "(|/poster|/metadata)";
    private static final byte[] POSTER = TileStub.png(320, 180, 0xFF2B3340);
    private record Media(String id, String kind, String type, byte[] bytes) {}

    private final BackendStub stub;
    private final Map<String, Media> media = new HashMap<>();
    /** Video uploads by owner and X-Client-Id: the same id again is the same upload. */
    private final Map<String, Media> videos = new HashMap<>();

    MediaStub(BackendStub stub) {
        this.stub = stub;
        stub.route("POST", "/media", c -> {
            c.user();
            byte[] bytes = c.raw();
            if (bytes.length > 8_000_000) throw new ApiError(413, "too_large", "Фото больше 8 МБ");
            if (bytes.length < 3 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xD8 || (bytes[2] & 0xFF) != 0xFF)
                throw new ApiError(415, "unsupported_media", "Файл не является изображением JPEG");
            return ok(metadata(store(new Media(BackendStub.hex(16), "image", "image/jpeg", bytes))));
        });
        stub.route("POST", "/media/videos", c -> {
            String key = c.user() + " " + c.header("X-Client-Id"), type = String.valueOf(c.header("Content-Type"));
            if (!key.matches(".* [a-fA-F0-9-]{36}")) throw new ApiError(400, "invalid_client_id", "Нет идентификатора загрузки");
            if (!type.startsWith("video/")) throw new ApiError(415, "unsupported_media", "Файл не является видео");
            if (c.raw().length == 0 || c.raw().length > 50_000_000) throw new ApiError(413, "too_large", "Выберите видео размером до 50 МБ");
            Media known = videos.get(key);
            if (known != null && !Arrays.equals(known.bytes, c.raw()))
                throw new ApiError(409, "idempotency_conflict", "Под этим идентификатором уже загружено другое видео");
            if (known == null) videos.put(key, known = store(new Media(BackendStub.hex(16), "video", type, c.raw())));
            return ok(metadata(known));
        });
        stub.route("GET", "/media/" + ID + PART, c -> { c.user(); return send(find(c.group(1)), c.group(2)); });
        stub.route("GET", "/public/entries/" + ID + "/media/" + ID + PART, c -> {
            JSONObject entry = stub.entries.get(c.group(1));
            if (entry == null || !"public".equals(entry.optString("audience"))) throw notFound();
            return send(attached(entry, c.group(2)), c.group(3));
        });
        stub.route("GET", "/communities/" + ID + "/submissions/" + ID + "/media/" + ID + PART, c -> {
            c.user();
            JSONObject entry = stub.entries.get(c.group(2));
            if (entry == null) throw notFound();
            return send(attached(entry, c.group(3)), c.group(4));
        });
        stub.route("POST", "/routing", this::route);
    }

    private Media store(Media item) {
        media.put(item.id, item);
        stub.log("media " + item.kind + " " + item.id + " " + item.bytes.length);
        return item;
    }

    private Media find(String id) {
        Media item = media.get(id);
        if (item == null) throw notFound();
        return item;
    }

    private Media attached(JSONObject entry, String id) {
        JSONObject details = entry.optJSONObject("details");
        JSONArray ids = details == null ? null : details.optJSONArray("mediaIds");
        for (int i = 0; ids != null && i < ids.length(); i++) if (id.equals(ids.optString(i))) return find(id);
        throw notFound();
    }

    private static ApiError notFound() { return new ApiError(404, "not_found", "Вложение не найдено"); }

    private static JSONObject metadata(Media item) { return obj("id", item.id, "kind", item.kind, "status", "ready"); }

    private static Reply send(Media item, String part) {
        if (part.equals("/metadata")) return ok(metadata(item));
        if (part.equals("/poster") && item.kind.equals("video")) return BackendStub.bytes(200, "image/png", POSTER);
        return BackendStub.bytes(200, item.type, item.bytes);
    }

    private Reply route(Call c) throws Exception {
        c.user();
        String sport = c.body().optString("sport");
        JSONArray waypoints = c.body().optJSONArray("waypoints");
        if (!sport.equals("run") && !sport.equals("ride")) throw new ApiError(400, "invalid_sport", "Неизвестный вид спорта");
        if (waypoints == null || waypoints.length() < 2 || waypoints.length() > 25)
            throw new ApiError(400, "invalid_waypoints", "Нужно от 2 до 25 опорных точек");
        double[][] at = new double[waypoints.length()][];
        for (int i = 0; i < at.length; i++) {
            JSONArray point = waypoints.optJSONArray(i);
            Object lat = point == null ? null : point.opt(0), lon = point == null ? null : point.opt(1);
            if (point == null || point.length() != 2 || !(lat instanceof Number) || !(lon instanceof Number)
                    || Math.abs(((Number) lat).doubleValue()) > 90 || Math.abs(((Number) lon).doubleValue()) > 180)
                throw new ApiError(400, "invalid_waypoints", "Некорректная опорная точка " + (i + 1));
            at[i] = new double[] {((Number) lat).doubleValue(), ((Number) lon).doubleValue()};
        }
        JSONArray line = new JSONArray().put(new JSONArray().put(at[0][0]).put(at[0][1]));
        double meters = 0;
        for (int i = 1; i < at.length; i++) {
            double[] corner = {at[i][0], at[i - 1][1]};
            meters += leg(line, at[i - 1], corner) + leg(line, corner, at[i]);
        }
        return ok(obj("sport", sport, "points", line, "distanceMeters", Math.round(meters)));
    }

    /** Appends the points of a straight leg, one about every 50 m, and gives its length in metres. */
    private static double leg(JSONArray line, double[] from, double[] to) throws Exception {
        double north = (to[0] - from[0]) * 111_195, east = (to[1] - from[1]) * 111_195 * Math.cos(Math.toRadians(from[0]));
        double meters = Math.hypot(north, east);
        int steps = (int) Math.ceil(meters / 50);
        for (int s = 1; s <= steps; s++)
            line.put(new JSONArray().put(from[0] + (to[0] - from[0]) * s / steps).put(from[1] + (to[1] - from[1]) * s / steps));
        return meters;
    }
}
