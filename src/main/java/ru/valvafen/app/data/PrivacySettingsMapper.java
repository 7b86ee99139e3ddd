/*
 * Converts PrivacySettings to and from JSON using the keys activityAudience, hideEndpointsMeters,
 * privacyZones, showProfileCity and showProfileBio, and supplies defaults from AppConfig.Privacy.
 * parse is strict: every key is required and checked against AppConfig bounds. Any problem
 * surfaces as JSONException rather than a partial result. serialize writes the same keys, so parse
 * accepts its output again whenever the values are within bounds.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrivacySettingsMapper {
    private PrivacySettingsMapper() {}

    public static PrivacySettings createDefaults() {
        return new PrivacySettings(AppConfig.Privacy.DEFAULT_ACTIVITY_AUDIENCE, AppConfig.Privacy.DEFAULT_ENDPOINT_METERS,
                Collections.emptyList(), AppConfig.Privacy.DEFAULT_SHOW_PROFILE_CITY, AppConfig.Privacy.DEFAULT_SHOW_PROFILE_BIO);
    }

    public static PrivacySettings parse(JSONObject source) throws JSONException {
        String audience = source.getString("activityAudience");
        double hiddenMeters = source.getDouble("hideEndpointsMeters");
        // Only "followers" and "private" are accepted; anything else, including other
        // capitalizations, throws.
        if (!audience.equals("followers")
                && !audience.equals("private")) {
            throw new JSONException("Unsupported default activity audience=" + audience);
        }
        // The range is inclusive, so 0 and MAX_ENDPOINT_METERS both pass; NaN fails the isFinite
        // test.
        if (!Double.isFinite(hiddenMeters)
                || hiddenMeters < 0.0
                || hiddenMeters > AppConfig.Privacy.MAX_ENDPOINT_METERS) {
            throw new JSONException("Endpoint privacy outside API bounds=" + hiddenMeters);
        }
        return new PrivacySettings(audience, hiddenMeters, parseZones(source.getJSONArray("privacyZones")),
                source.getBoolean("showProfileCity"), source.getBoolean("showProfileBio"));
    }

    public static List<PrivacyZone> parseZones(JSONArray source) throws JSONException {
        // Size is checked before any element is read, so an oversized array fails without parsing
        // its zones.
        if (source.length() > AppConfig.Privacy.MAX_ZONES) {
            throw new JSONException("Too many privacy zones=" + source.length());
        }
        List<PrivacyZone> zones = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject zone = source.getJSONObject(index);
            double latitude = zone.getDouble("latitude");
            double longitude = zone.getDouble("longitude");
            double radiusMeters = zone.getDouble("radiusMeters");
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || !Double.isFinite(radiusMeters)
                    || Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0
                    || radiusMeters < AppConfig.Privacy.MIN_ZONE_METERS
                    || radiusMeters > AppConfig.Privacy.MAX_ZONE_METERS) {
                // The first invalid zone aborts the whole parse and is named by its index.
                throw new JSONException("Invalid privacy zone index=" + index + " value=" + zone);
            }
            zones.add(new PrivacyZone(latitude, longitude, radiusMeters));
        }
        // Returns an unmodifiable copy, so a parsed PrivacySettings cannot have its zones changed
        // through this list.
        return List.copyOf(zones);
    }

    public static JSONObject serialize(PrivacySettings settings) throws JSONException {
        // org.json put rejects NaN or infinite doubles with JSONException.
        return new JSONObject()
                .put("activityAudience", settings.activityAudience())
                .put("hideEndpointsMeters", settings.hideEndpointsMeters())
                .put("privacyZones", serializeZones(settings.privacyZones()))
                .put("showProfileCity", settings.showProfileCity())
                .put("showProfileBio", settings.showProfileBio());
    }

    public static JSONArray serializeZones(List<PrivacyZone> zones) throws JSONException {
        JSONArray serialized = new JSONArray();
        // Zone order is kept, so serializeZones followed by parseZones round-trips the list.
        for (PrivacyZone zone : zones) {
            serialized.put(new JSONObject()
                    .put("latitude", zone.latitude())
                    .put("longitude", zone.longitude())
                    .put("radiusMeters", zone.radiusMeters()));
        }
        return serialized;
    }
}
