/*
 * Persists one selected RecordingPlan per account in a private SharedPreferences file.
 * saveSelected stores the route JSON together with its SHA-256 hex fingerprint. getStartExtra
 * exposes that fingerprint, and getForStart takes it back and returns the plan only when both the
 * stored and a recomputed fingerprint equal it. findSelected restores the plan without any
 * fingerprint check, and every write uses commit and throws if the commit fails.
 */
package ru.valvafen.app.recording;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.diagnostics.Log;

public final class RecordingPlanPreferences {
    private final String owner;
    private final SharedPreferences preferences;

    public RecordingPlanPreferences(Context context, String ownerAccountId) {
        // The id becomes part of the preferences file name, so it is limited to 1–128 letters,
        // digits, underscores and hyphens.
        if (ownerAccountId == null || !ownerAccountId.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("Recording plan requires an account id");
        }
        owner = ownerAccountId;
        preferences = context.getSharedPreferences("recorder-plan-" + owner, Context.MODE_PRIVATE);
    }

    public RecordingPlan findSelected() {
        String encoded = preferences.getString("route", "");
        // No saved route returns null. A stored route that fails to parse or validate throws
        // instead, so the user is asked to choose again.
        if (encoded.isEmpty()) return null;
        try {
            return RecordingPlanMapper.readRoute(new JSONObject(encoded));
        } catch (Exception exception) {
            Log.e("VmestePlan", "Cannot restore selected plan owner=" + owner + " route=" + encoded, exception);
            throw new IllegalStateException(
                    "Не удалось восстановить выбранный маршрут. Выберите его заново.",
                    exception);
        }
    }

    public void saveSelected(RecordingPlan plan) {
        try {
            String encoded = RecordingPlanMapper.writeRoute(plan).toString();
            // The fingerprint covers the exact string being saved, so getForStart can hash the
            // same bytes it reads back.
            String fingerprint = calculateFingerprint(encoded);
            // Route and fingerprint share one editor and one synchronous commit, so they are
            // written together. A false result from commit becomes an exception.
            if (!preferences.edit()
                    .putString("route", encoded)
                    .putString("fingerprint", fingerprint)
                    .commit()) {
                throw new IllegalStateException("Cannot commit selected plan owner=" + owner);
            }
        } catch (JSONException exception) {
            throw new IllegalArgumentException(
                    "Не удалось сохранить выбранный маршрут",
                    exception);
        }
    }

    public void clearSelected() {
        // clear empties this owner's whole file, which removes both the route and the fingerprint.
        if (!preferences.edit().clear().commit()) {
            throw new IllegalStateException("Cannot clear selected plan owner=" + owner);
        }
    }

    public String getStartExtra() {
        // Returns an empty string when nothing was saved, which getForStart treats as no plan.
        return preferences.getString("fingerprint", "");
    }

    public RecordingPlan getForStart(String expectedFingerprint) {
        // A null or empty fingerprint means no plan was requested. Any other mismatch throws so
        // the caller makes the user reselect.
        if (expectedFingerprint == null || expectedFingerprint.isEmpty()) return null;
        String encoded = preferences.getString("route", "");
        // The stored route must still match both the saved and the freshly computed fingerprint.
        if (!expectedFingerprint.matches("[a-f0-9]{64}")
                || encoded.isEmpty()
                || !expectedFingerprint.equals(preferences.getString("fingerprint", ""))
                || !expectedFingerprint.equals(calculateFingerprint(encoded))) {
            throw new IllegalStateException("План записи изменился. Откройте запись и выберите маршрут заново.");
        }
        try {
            return RecordingPlanMapper.readRoute(new JSONObject(encoded));
        } catch (Exception exception) {
            throw new IllegalStateException("Не удалось прочитать план записи", exception);
        }
    }

    private static String calculateFingerprint(String encodedRoute) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(encodedRoute.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving the 64 characters that
            // getForStart requires. Locale.ROOT keeps the digits ASCII.
            for (byte current : digest) result.append(String.format(Locale.ROOT, "%02x", current));
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}
