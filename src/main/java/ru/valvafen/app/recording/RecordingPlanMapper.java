/*
 * Converts between a route JSON object and RecordingPlan. readRoute checks the id, title, version,
 * sport and point count, then re-encodes the points into a JSON string. writeRoute rebuilds the
 * same id/title/sport/details shape that readRoute expects.
 */
package ru.valvafen.app.recording;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.MapPoint;
import ru.valvafen.app.data.MapPointCodec;

public final class RecordingPlanMapper {
    private RecordingPlanMapper() {
    }

    public static RecordingPlan readRoute(JSONObject json) throws JSONException {
        JSONObject details = json.getJSONObject("details");
        String routeId = json.getString("id");
        String title = json.getString("title");
        String sport = json.getString("sport");
        int version = details.getInt("version");
        // Missing keys or wrong types throw JSONException from the getters before any of the
        // checks below run.
        List<MapPoint> points = MapPointCodec.decode(details.getJSONArray("points"));
        // The id must be 32 lowercase hex characters, and the route needs at least two points.
        // Every failed check raises the same generic error.
        if (!routeId.matches("[a-f0-9]{32}")
                || title.isBlank()
                || version < 1
                || !(sport.equals("run") || sport.equals("ride") || sport.equals("all"))
                || points.size() < 2) {
            throw new IllegalArgumentException("Маршрут не подходит для записи тренировки");
        }

        // Points are rebuilt with the third field set to 0.0, so the stored JSON depends only on
        // latitude, longitude and segment.
        List<MapPoint> canonicalPoints = new ArrayList<>();
        for (MapPoint point : points) {
            canonicalPoints.add(new MapPoint(
                    point.latitude(), point.longitude(), 0.0, point.segment()));
        }
        return new RecordingPlan(
                routeId, title, sport, version, MapPointCodec.encode(canonicalPoints).toString());
    }

    public static JSONObject writeRoute(RecordingPlan plan) throws JSONException {
        JSONObject details = new JSONObject();
        details.put("version", plan.version());
        // pointsJson is parsed back into an array, so details holds nested JSON rather than a
        // quoted string.
        details.put("points", new JSONArray(plan.pointsJson()));

        JSONObject route = new JSONObject();
        route.put("id", plan.routeId());
        route.put("title", plan.title());
        route.put("sport", plan.sport());
        route.put("details", details);
        return route;
    }
}
