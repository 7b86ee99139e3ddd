/*
 * Filters travel between a JSONObject and the CatalogFilters record, and buildPath turns them,
 * together with the city, profile and time zone, into a relative path with a query string. Absent
 * or null text fields become empty strings and absent or null numbers become null, so an empty
 * string or null means no filter throughout. validate checks ranges and dates with user-facing
 * messages; buildPath does not call it.
 */
package ru.valvafen.app.data;

import android.net.Uri;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Converts catalog filters to and from JSON and builds list query paths from them. */
public final class CatalogFilterMapper {
    private CatalogFilterMapper() { }

    /**
     * Missing booleans read as false, and optString gives an empty string for missing text keys.
     */
    public static CatalogFilters parse(JSONObject object) {
        return new CatalogFilters(
                object.optString("query"), object.optString("sport"), object.optBoolean("mine"),
                text(object, "dateFrom"), text(object, "dateTo"), number(object, "distanceMinKm"),
                number(object, "distanceMaxKm"), number(object, "priceMin"), number(object, "priceMax"),
                object.optString("condition"), object.optString("category"), object.optString("surface"),
                object.optString("difficulty"), integer(object, "paceMinSecondsPerKm"),
                integer(object, "paceMaxSecondsPerKm"), number(object, "speedMinKmh"), number(object, "speedMaxKmh"),
                object.optString("status"), object.optBoolean("joinedCommunitiesOnly"),
                object.optBoolean("hasFreePlaces"));
    }

    /**
     * Every field is written, nulls as JSONObject.NULL, so parse restores absent numbers as null;
     * a NaN or infinite number makes put throw.
     */
    public static JSONObject serialize(CatalogFilters filters) {
        JSONObject json = new JSONObject();
        put(json, "query", filters.query()); put(json, "sport", filters.sport()); put(json, "mine", filters.mine());
        put(json, "dateFrom", filters.dateFrom()); put(json, "dateTo", filters.dateTo());
        put(json, "distanceMinKm", filters.distanceMinKm()); put(json, "distanceMaxKm", filters.distanceMaxKm());
        put(json, "priceMin", filters.priceMin()); put(json, "priceMax", filters.priceMax());
        put(json, "condition", filters.condition()); put(json, "category", filters.category());
        put(json, "surface", filters.surface()); put(json, "difficulty", filters.difficulty());
        put(json, "paceMinSecondsPerKm", filters.paceMinSecondsPerKm());
        put(json, "paceMaxSecondsPerKm", filters.paceMaxSecondsPerKm());
        put(json, "speedMinKmh", filters.speedMinKmh()); put(json, "speedMaxKmh", filters.speedMaxKmh());
        put(json, "status", filters.status());
        put(json, "joinedCommunitiesOnly", filters.joinedCommunitiesOnly());
        put(json, "hasFreePlaces", filters.hasFreePlaces());
        return json;
    }

    public static String buildPath(
            String entity, String cityId, String profileId, String zoneId,
            CatalogFilters filters, int offset) {
        Uri.Builder query = new Uri.Builder();
        query.appendQueryParameter("offset", String.valueOf(offset));
        // Example: entity activities, mine false and offset 20 start the query
        // offset=20&limit=10&feed=true and add no cityId.
        if (entity.equals("activities") || entity.equals("posts")) {
            query.appendQueryParameter("limit", String.valueOf(AppConfig.Feed.PAGE_SIZE));
        }
        if (entity.equals("activities") || entity.equals("posts")) {
            query.appendQueryParameter("feed", filters.mine() ? "false" : "true");
        } else if (entity.equals("bikes") || filters.mine()) {
            // Bikes and the user's own items are listed without a city filter.
        } else {
            query.appendQueryParameter("cityId", cityId);
        }
        // ownerId is added even for activities and posts, alongside feed=false.
        if (filters.mine()) query.appendQueryParameter("ownerId", profileId);
        if (filters.joinedCommunitiesOnly()
                && (entity.equals("posts") || entity.equals("events") || entity.equals("activities")))
            query.appendQueryParameter("joinedCommunitiesOnly", "true");
        if (filters.hasFreePlaces() && entity.equals("events"))
            query.appendQueryParameter("hasFreePlaces", "true");
        // Values are read back from the serialized JSON, so numbers are sent in their string form.
        // Null and empty values are skipped, and mine, the dates and the two flags are handled
        // separately.
        JSONObject json = serialize(filters);
        for (String name : List.of(
                "query", "sport", "distanceMinKm", "distanceMaxKm", "priceMin", "priceMax",
                "condition", "category", "surface", "difficulty", "paceMinSecondsPerKm",
                "paceMaxSecondsPerKm", "speedMinKmh", "speedMaxKmh", "status")) {
            if (!json.isNull(name) && !json.optString(name).isEmpty())
                query.appendQueryParameter(name, json.optString(name));
        }
        // ZoneId.of throws for an unknown zone id, and LocalDate.parse expects ISO year-month-day
        // text.
        ZoneId zone = ZoneId.of(zoneId);
        // dateFrom becomes midnight in that zone and dateTo becomes 23:59:59, both with the zone's
        // offset on that day, e.g. ending T00:00+03:00 and T23:59:59+03:00.
        if (!filters.dateFrom().isEmpty())
            query.appendQueryParameter("dateFrom", LocalDate.parse(filters.dateFrom())
                    .atStartOfDay(zone).toOffsetDateTime().toString());
        if (!filters.dateTo().isEmpty())
            query.appendQueryParameter("dateTo", LocalDate.parse(filters.dateTo())
                    .atTime(23, 59, 59).atZone(zone).toOffsetDateTime().toString());
        // offset is always present, so the query string is never empty.
        return "/" + entity + "?" + query.build().getEncodedQuery();
    }

    /**
     * Throws IllegalArgumentException with a Russian message for the first failed check, in the
     * order distance, price, speed, pace, dates; equal bounds and equal dates pass.
     */
    public static void validate(CatalogFilters filters) {
        validateRange(filters.distanceMinKm(), filters.distanceMaxKm(), "Дистанция");
        validateRange(filters.priceMin(), filters.priceMax(), "Цена");
        validateRange(filters.speedMinKmh(), filters.speedMaxKmh(), "Скорость");
        // Pace is compared only when both bounds are set.
        if (filters.paceMinSecondsPerKm() != null && filters.paceMaxSecondsPerKm() != null
                && filters.paceMinSecondsPerKm() > filters.paceMaxSecondsPerKm())
            throw new IllegalArgumentException("Темп: значение «от» не должно быть больше «до»");
        if (!filters.dateFrom().isEmpty() && !filters.dateTo().isEmpty()
                && LocalDate.parse(filters.dateFrom()).isAfter(LocalDate.parse(filters.dateTo())))
            throw new IllegalArgumentException("Начальная дата должна быть раньше конечной");
    }

    private static void validateRange(Double minimum, Double maximum, String name) {
        // Rejects NaN, infinities and negatives on either side, and a minimum above the maximum; a
        // null on one side leaves the other unchecked against it.
        if ((minimum != null && (!Double.isFinite(minimum) || minimum < 0))
                || (maximum != null && (!Double.isFinite(maximum) || maximum < 0))
                || (minimum != null && maximum != null && minimum > maximum))
            throw new IllegalArgumentException(name + ": проверьте диапазон");
    }

    private static String text(JSONObject object, String name) {
        // isNull is true for a missing key as well as JSON null, and both give an empty string.
        return object.isNull(name) ? "" : object.optString(name);
    }

    private static Double number(JSONObject object, String name) {
        // has is checked along with isNull; a non-numeric value still yields NaN from optDouble,
        // which validate rejects.
        return object.has(name) && !object.isNull(name) ? object.optDouble(name) : null;
    }

    private static Integer integer(JSONObject object, String name) {
        // A non-numeric value yields 0 from optInt rather than null.
        return object.has(name) && !object.isNull(name) ? object.optInt(name) : null;
    }

    public static void put(JSONObject object, String name, Object value) {
        try {
            // org.json rejects NaN and infinite numbers here; the JSONException is rethrown
            // unchecked with the field name.
            object.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Cannot encode catalog field=" + name, error);
        }
    }
}
