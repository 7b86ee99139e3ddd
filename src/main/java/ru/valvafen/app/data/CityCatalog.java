/*
 * Loads a city list from the bundled cities.json asset, then answers lookups by id and case- and
 * accent-insensitive text searches. The constructor parses the whole file once. Each row is a
 * positional array whose region and time-zone slots are indexes into shared string tables, and
 * these are resolved into City records at load time. Every search and lookup scans the list
 * linearly.
 */
package ru.valvafen.app.data;

import android.content.Context;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CityCatalog {
    private final List<City> cities = new ArrayList<>();

    public CityCatalog(Context context) throws Exception {
        try (InputStream stream = context.getAssets().open("cities.json")) {
            JSONObject root = new JSONObject(StreamReader.readUtf8(stream, 1_000_000));
            JSONArray rows = root.getJSONArray("cities");
            JSONArray regions = root.getJSONArray("regions");
            JSONArray zones = root.getJSONArray("zones");
            for (int index = 0; index < rows.length(); index++) {
                JSONArray row = rows.getJSONArray(index);
                // Row layout: 0 is the id, 1 the name, 2 the region index, 3 latitude, 4 longitude
                // and 5 the zone index. A bad index throws JSONException and aborts the whole
                // load.
                cities.add(new City(row.getString(0), row.getString(1), regions.getString(row.getInt(2)),
                        row.getDouble(3), row.getDouble(4), zones.getString(row.getInt(5))));
            }
        }
    }

    public List<City> search(String value) {
        String normalized = normalize(value);
        List<City> matches = new ArrayList<>();
        for (City city : cities) {
            // The query is matched as a substring of the normalized name and region joined by a
            // space, so a query can span both. An empty query matches every city.
            if (normalize(city.name() + ' ' + city.region()).contains(normalized)) {
                matches.add(city);
            }
        }
        return matches;
    }

    public City findById(String id) {
        for (City city : cities) {
            if (city.id().equals(id)) return city;
        }
        // Returns null when no city has the id.
        return null;
    }

    public String getName(String cityId) {
        for (City city : cities) {
            if (city.id().equals(cityId)) {
                return city.name();
            }
        }
        // Fixed fallback label returned for an unknown id.
        return "Выбрать город";
    }

    /**
     * Lower-cases the text, folds ё to е, then drops the combining marks that NFD splits off, so
     * "Орёл" becomes "орел". NFD also splits й into и plus a mark, so й and и compare equal.
     */
    private String normalize(String value) {
        String lower = value.toLowerCase(Locale.ROOT).replace('ё', 'е');
        String decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "");
    }

    public record City(String id, String name, String region, double latitude, double longitude, String timeZone) {
        @Override
        public String toString() {
            return name + " · " + region;
        }
    }
}
