/*
 * Compares two JSON snapshots of an event and returns display labels for the significant fields
 * whose values differ. describe walks SIGNIFICANT_FIELDS in order and asks areEqual about each
 * key. It adds a label only once, so keys that share a label, such as start latitude and
 * longitude, give one entry. areEqual treats JSON null and a missing key alike, compares any two
 * numbers by their double value, and compares startsAt as instants.
 */
package ru.valvafen.app.data;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.valvafen.app.diagnostics.Log;

public final class EventChangeMapper {
    /**
     * The list order fixes the order of the returned labels, and several keys deliberately map to
     * the same label.
     */
    private static final List<Field> SIGNIFICANT_FIELDS =
            List.of(
                    new Field("startsAt", "Дата и время"),
                    new Field("meetingPoint", "Место встречи"),
                    new Field("startLatitude", "Точка старта"),
                    new Field("startLongitude", "Точка старта"),
                    new Field("finishLatitude", "Точка финиша"),
                    new Field("finishLongitude", "Точка финиша"),
                    new Field("routeId", "Маршрут"),
                    new Field("routeVersion", "Версия маршрута"),
                    new Field("distanceKm", "Дистанция"),
                    new Field("paceMinSecondsPerKm", "Темп"),
                    new Field("paceMaxSecondsPerKm", "Темп"),
                    new Field("speedMinKmh", "Скорость"),
                    new Field("speedMaxKmh", "Скорость"),
                    new Field("capacity", "Ограничение мест"),
                    new Field("status", "Статус встречи"));

    private EventChangeMapper() {}

    public static List<String> describe(JSONObject baseline, JSONObject edited) {
        List<String> changes = new ArrayList<>();
        for (Field field : SIGNIFICANT_FIELDS) {
            // Missing keys come back from opt as null, so a key absent in both objects counts as
            // unchanged.
            if (!areEqual(
                            field.key(),
                            baseline.opt(field.key()),
                            edited.opt(field.key()))
                    && !changes.contains(field.label())) {
                changes.add(field.label());
            }
        }
        // The result is an unmodifiable copy, so callers cannot alter it.
        return List.copyOf(changes);
    }

    private static boolean areEqual(String key, Object baseline, Object edited) {
        if (baseline == JSONObject.NULL) {
            baseline = null;
        }
        if (edited == JSONObject.NULL) {
            edited = null;
        }
        // After normalising JSON null, one side null and the other set counts as a change, while
        // both null counts as equal.
        if (baseline == null || edited == null) {
            return baseline == edited;
        }
        if (baseline instanceof Number && edited instanceof Number) {
            // Integer 5 and double 5.0 compare as equal here, whereas plain equals would report
            // them as different.
            return Double.compare(((Number) baseline).doubleValue(), ((Number) edited).doubleValue()) == 0;
        }
        // startsAt strings with different offsets but the same instant, such as 10:00+03:00 and
        // 07:00Z, compare as equal.
        if (key.equals("startsAt")) {
            try {
                return OffsetDateTime.parse(baseline.toString())
                        .isEqual(OffsetDateTime.parse(edited.toString()));
            } catch (DateTimeParseException ex) {
                // A value that fails to parse is logged, and control falls through to the plain
                // string equals below.
                Log.e("VmesteEvent", "Cannot compare event time original=" + baseline + " edited=" + edited, ex);
            }
        }
        return baseline.equals(edited);
    }

    private record Field(String key, String label) {}
}
