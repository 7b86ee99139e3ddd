/*
 * Converts route points between JSON arrays and MapPoint lists. decode reads each entry as an
 * array of two to four numbers, sets a missing time and segment to 0, checks ranges, and reports
 * every failure as IllegalArgumentException. encode writes all four fields for each point.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class MapPointCodec {
    private MapPointCodec() {
    }

    // Each point is an array [latitude, longitude, time?, segment?].
    public static List<MapPoint> decode(JSONArray source) {
        var points = new ArrayList<MapPoint>();
        // A null array yields an empty list, not an error.
        if (source == null) {
            return points;
        }
        // The size limit is checked before any element is read.
        if (source.length() > 50_000) {
            throw new IllegalArgumentException("В маршруте больше 50000 точек");
        }
        try {
            for (var index = 0; index < source.length(); index++) {
                // An item that is not an array makes getJSONArray throw JSONException, which is
                // rethrown below as IllegalArgumentException.
                var item = source.getJSONArray(index);
                if (item.length() < 2 || item.length() > 4) {
                    throw new IllegalArgumentException("Некорректный формат точки " + index);
                }
                var latitude = item.getDouble(0);
                var longitude = item.getDouble(1);
                var time = item.length() > 2 ? item.getDouble(2) : 0.0;
                var segment = item.length() > 3 ? item.getInt(3) : 0;
                // Example: [91, 10] fails on latitude, and [10, 20, 5, -1] fails on its negative
                // segment.
                if (!Double.isFinite(latitude)
                        || !Double.isFinite(longitude)
                        || !Double.isFinite(time)
                        || Math.abs(latitude) > 90
                        || Math.abs(longitude) > 180
                        || time < 0
                        || segment < 0) {
                    throw new IllegalArgumentException("Некорректная точка маршрута " + index);
                }
                points.add(new MapPoint(latitude, longitude, time, segment));
            }
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Не удалось прочитать точки маршрута", exception);
        }
        return points;
    }

    /**
     * Writes every point as a four-element array, even when its time and segment are 0.
     */
    public static JSONArray encode(List<MapPoint> source) {
        var result = new JSONArray();
        try {
            for (var point : source) {
                result.put(new JSONArray()
                        .put(point.latitude())
                        .put(point.longitude())
                        .put(point.timeSeconds())
                        .put(point.segment()));
            }
            return result;
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Не удалось сохранить точки маршрута", exception);
        }
    }
}
