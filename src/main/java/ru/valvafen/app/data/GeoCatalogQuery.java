/*
 * Builds the relative path and query string for a paged catalog request of the given kind, limited
 * to a map box. Each call fixes a page size of 30 and the passed offset. It then adds only the
 * filters that hold a value and apply to this kind, and turns date filters into offset date-times
 * in the given zone.
 */
package ru.valvafen.app.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GeoCatalogQuery {
    private GeoCatalogQuery() {}

    public static String buildPath(
            String kind,
            GeoBounds bounds,
            CatalogFilters filters,
            String ownerId,
            String timeZone,
            int offset
    ) {
        // Insertion order is kept, so parameters always appear as limit, offset, the four bounds,
        // then the filters in the order added below.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("limit", "30");
        values.put("offset", Integer.toString(offset));
        values.put("south", Double.toString(bounds.south()));
        values.put("north", Double.toString(bounds.north()));
        values.put("west", Double.toString(bounds.west()));
        values.put("east", Double.toString(bounds.east()));

        add(values, "query", filters.query());
        add(values, "sport", filters.sport());
        // ownerId is sent only when the mine flag is set; otherwise the empty string makes add
        // skip it.
        add(values, "ownerId", filters.mine() ? ownerId : "");
        // joinedCommunitiesOnly applies only to posts, events and activities, and hasFreePlaces
        // only to events; for other kinds a set flag is silently left out.
        if (
                filters.joinedCommunitiesOnly()
                        && (kind.equals("posts") || kind.equals("events") || kind.equals("activities"))
        ) {
            add(values, "joinedCommunitiesOnly", true);
        }
        if (filters.hasFreePlaces() && kind.equals("events")) {
            add(values, "hasFreePlaces", true);
        }
        add(values, "distanceMinKm", filters.distanceMinKm());
        add(values, "distanceMaxKm", filters.distanceMaxKm());
        add(values, "surface", filters.surface());
        add(values, "difficulty", filters.difficulty());
        add(values, "category", filters.category());
        add(values, "status", filters.status());
        add(values, "paceMinSecondsPerKm", filters.paceMinSecondsPerKm());
        add(values, "paceMaxSecondsPerKm", filters.paceMaxSecondsPerKm());
        add(values, "speedMinKmh", filters.speedMinKmh());
        add(values, "speedMaxKmh", filters.speedMaxKmh());

        // ZoneId.of runs even when both dates are empty, so an invalid zone id throws on every
        // call.
        ZoneId zone = ZoneId.of(timeZone);
        if (!filters.dateFrom().isEmpty()) {
            add(
                    values,
                    "dateFrom",
                    LocalDate.parse(filters.dateFrom()).atStartOfDay(zone).toOffsetDateTime()
            );
        }
        // dateFrom uses 00:00 of its day and dateTo uses 23:59:59 of its day, both in the given
        // zone. With a +03:00 zone this gives 00:00+03:00 and 23:59:59+03:00, so the range spans
        // whole local days.
        if (!filters.dateTo().isEmpty()) {
            add(
                    values,
                    "dateTo",
                    LocalDate.parse(filters.dateTo()).atTime(23, 59, 59).atZone(zone).toOffsetDateTime()
            );
        }
        StringBuilder builder = new StringBuilder("/" + kind + "?");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Only the first pair sees the trailing '?', so '&' goes before every later pair.
            // Encoded keys and values cannot end in a bare '?', because URLEncoder writes it as
            // %3F.
            if (builder.charAt(builder.length() - 1) != '?') builder.append('&');
            builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 encoder unavailable", exception);
        }
    }

    private static void add(Map<String, String> values, String key, Object value) {
        // Null values and values whose toString is empty are left out, so unset text and numeric
        // filters add nothing.
        if (value != null && !value.toString().isEmpty()) values.put(key, value.toString());
    }
}
