/*
 * Keeps the latest GPS signal state of a single track in a SharedPreferences file named after the
 * user. begin resets it to searching, saveAccepted and saveWeak update it as fixes arrive, and
 * find reads it back only for the track currently stored.
 */
package ru.valvafen.app.recording;

import android.content.Context;
import android.content.SharedPreferences;

public final class RecordingTelemetryStore {
    private final SharedPreferences preferences;

    public RecordingTelemetryStore(Context context, String userId) {
        preferences = context.getSharedPreferences("recording-signal-" + userId, Context.MODE_PRIVATE);
    }

    public void begin(String trackId) {
        // Clearing removes the previous track's speed, accuracy and timestamp.
        preferences.edit().clear().putString("trackId", trackId).putString("signal", "searching").apply();
    }

    public void saveAccepted(String trackId, long acceptedAtNanos, Double speed, float accuracy) {
        SharedPreferences.Editor editor = preferences.edit()
                .putString("trackId", trackId)
                .putString("signal", "ready")
                .putLong("acceptedAtNanos", acceptedAtNanos)
                .putFloat("accuracyMeters", accuracy)
                .putBoolean("hasSpeed", speed != null);
        // SharedPreferences has no double type, so speed is stored as raw long bits; hasSpeed
        // tells a missing speed from zero.
        if (speed != null) editor.putLong("speedBits", Double.doubleToLongBits(speed));
        else editor.remove("speedBits");
        editor.apply();
    }

    public void saveWeak(String trackId, Float accuracy) {
        // A weak fix for a different track resets the state first, so values from two tracks never
        // mix.
        if (!trackId.equals(preferences.getString("trackId", "")))
            begin(trackId);
        SharedPreferences.Editor editor = preferences.edit().putString("signal", "weak");
        // A fix without accuracy keeps the accuracy stored earlier.
        if (accuracy != null)
            editor.putFloat("accuracyMeters", accuracy);
        editor.apply();
    }

    public RecordingTelemetry find(String trackId) {
        // Telemetry of any other track is not returned.
        if (!trackId.equals(preferences.getString("trackId", "")))
            return null;
        return new RecordingTelemetry(
                trackId,
                preferences.getString("signal", "searching"),
                preferences.getLong("acceptedAtNanos", 0),
                preferences.getBoolean("hasSpeed", false)
                        ? Double.longBitsToDouble(preferences.getLong("speedBits", 0)) : null,
                preferences.contains("accuracyMeters")
                        ? preferences.getFloat("accuracyMeters", 0) : null
        );
    }
}
