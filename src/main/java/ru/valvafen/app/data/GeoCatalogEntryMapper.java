/*
 * Builds map markers and route geometry from catalog JSON entries, branching on the source name.
 * createMarker reads coordinates from source-specific keys in the details object. For routes, it
 * places the marker on the first route point that falls inside any of the given viewports, falling
 * back to the first point. It returns null when details or valid coordinates are missing.
 * getGeometry returns the points array for routes and for event route snapshots, and an empty
 * array in every other case. number accepts only JSON numeric values.
 */
package ru.valvafen.app.data;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeoCatalogEntryMapper {
    private GeoCatalogEntryMapper() {}

    public static MapMarker createMarker(
            JSONObject item, String source, List<GeoBounds> viewports) {
        JSONObject details = item.optJSONObject("details");
        // An entry without a details object yields no marker.
        if (details == null) return null;
        Double latitude = null;
        Double longitude = null;
        // This ARGB colour applies to places. Unknown sources also keep it, but they leave the
        // coordinates null and so return no marker.
        int color = 0xff005bff;
        if (source.equals("places")) {
            latitude = number(details, "latitude");
            longitude = number(details, "longitude");
        } else if (source.equals("lost")) {
            latitude = number(details, "lastSeenLatitude");
            longitude = number(details, "lastSeenLongitude");
            // Recovered lost items get the grey colour, and any other status gets the red one.
            color =
                    details.optString("status").equals("recovered")
                            ? 0xff697585
                            : 0xffc32d34;
        } else if (source.equals("events")) {
            latitude = number(details, "startLatitude");
            longitude = number(details, "startLongitude");
            color = 0xfffc5200;
        } else if (source.equals("routes")) {
            // The marker goes on the first point visible in any viewport. With no viewports, or no
            // visible point, it stays on the first point. An empty route leaves chosen null.
            List<MapPoint> points = MapPointCodec.decode(details.optJSONArray("points"));
            MapPoint chosen = points.isEmpty() ? null : points.get(0);
            for (MapPoint point : points) {
                boolean visible = false;
                for (GeoBounds viewport : viewports) {
                    // The OR accumulates across all viewports, so one matching viewport is enough
                    // for the point to count as visible.
                    visible |=
                            MapViewportBounds.contains(
                                    viewport, point.latitude(), point.longitude());
                }
                if (visible) {
                    chosen = point;
                    break;
                }
            }
            if (chosen != null) {
                latitude = chosen.latitude();
                longitude = chosen.longitude();
            }
        }
        // Rejects NaN, infinities and out-of-range values, so a latitude of 91 or a longitude of
        // -181 gives null.
        if (latitude == null
                || longitude == null
                || !Double.isFinite(latitude)
                || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90
                || Math.abs(longitude) > 180) {
            return null;
        }
        // A missing id or title becomes an empty string through optString.
        return new MapMarker(
                item.optString("id"), latitude, longitude, item.optString("title"), color);
    }

    /**
     * The returned array is the same instance held inside the item's JSON, not a copy.
     */
    public static JSONArray getGeometry(JSONObject item, String source) {
        JSONObject details = item.optJSONObject("details");
        if (details == null) return new JSONArray();
        if (source.equals("routes")) {
            JSONArray points = details.optJSONArray("points");
            return points == null ? new JSONArray() : points;
        }
        if (source.equals("events")) {
            JSONObject snapshot = details.optJSONObject("routeSnapshot");
            JSONObject route = snapshot == null ? null : snapshot.optJSONObject("details");
            JSONArray points = route == null ? null : route.optJSONArray("points");
            return points == null ? new JSONArray() : points;
        }
        return new JSONArray();
    }

    private static Double number(JSONObject object, String name) {
        Object value = object.opt(name);
        // A numeric string such as "55.7" is not a Number, so it yields null.
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }
}
