/*
 * Validates one JSON entry from a nearby-places response and turns it into a NearbyPlaceCandidate
 * when the place matches the searched category and lies within the search radius of the query
 * point. Malformed entries throw JSONException. Well-formed entries that simply do not match
 * return null, so callers must treat null as a skip.
 */
package ru.valvafen.app.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyPlaceMapper {
    private NearbyPlaceMapper() {
        // Static utility.
    }

    public static NearbyPlaceCandidate parse(
            JSONObject entry,
            String selectedCategory,
            double latitude,
            double longitude,
            double radiusMeters) throws JSONException {
        // Requires kind "places" and an id of exactly 32 lowercase hex characters. getString also
        // throws JSONException when either key is missing.
        if (!entry.getString("kind").equals("places") || !entry.getString("id").matches("[a-f0-9]{32}")) {
            throw new JSONException("Unexpected nearby place response=" + entry);
        }
        JSONObject details = entry.getJSONObject("details");
        double placeLatitude = details.getDouble("latitude");
        double placeLongitude = details.getDouble("longitude");
        if (!Double.isFinite(placeLatitude)
                || !Double.isFinite(placeLongitude)
                || Math.abs(placeLatitude) > 90.0
                || Math.abs(placeLongitude) > 180.0) {
            throw new JSONException("Invalid nearby place coordinates response=" + entry);
        }
        // Comparison is trimmed and case-insensitive. optString yields an empty string for a
        // missing category, which matches only a blank selectedCategory.
        boolean matchesCategory = details.optString("category").trim().equalsIgnoreCase(selectedCategory.trim());
        boolean withinRadius = NearbyPlaceSearch.isWithinRadius(
                latitude,
                longitude,
                placeLatitude,
                placeLongitude,
                radiusMeters);
        if (!matchesCategory || !withinRadius) {
            return null;
        }
        // A place exactly at the radius is kept, because isWithinRadius compares with <=.
        double distance = MapProjection.distance(
                new MapPoint(latitude, longitude, 0.0, 0),
                new MapPoint(placeLatitude, placeLongitude, 0.0, 0));
        // The title falls back to "Место" when absent.
        return new NearbyPlaceCandidate(entry.getString("id"), entry.optString("title", "Место"), distance);
    }
}
