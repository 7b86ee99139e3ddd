/*
 * Keeps one account's privacy settings in a private SharedPreferences file as a JSON string plus a
 * "confirmed" flag, and reloads them from the server. A per-account CacheRevision, shared through
 * a static map by every instance for the same package and user, acts both as the lock and as a
 * counter. save, invalidateConfirmation and refresh each bump it. A refresh response is written
 * only if no other bump happened while the request was in flight. read falls back to mapper
 * defaults when nothing valid is stored.
 */
package ru.valvafen.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import ru.valvafen.app.diagnostics.Log;

public final class PrivacyPreferences {
    /**
     * Process-wide map, so separate instances for the same account share one revision object and
     * thus one lock.
     */
    private static final Map<String, CacheRevision> REVISIONS = new ConcurrentHashMap<>();

    private final SharedPreferences preferences;
    private final String accountId;
    private final CacheRevision revision;

    public PrivacyPreferences(Context context, String userId) {
        // Only letters, digits, _ and - are accepted, up to 128 characters; the id also becomes
        // part of the preferences file name. An empty id passes.
        if (userId == null || !userId.matches("[A-Za-z0-9_-]{0,128}")) {
            throw new IllegalArgumentException("Invalid privacy preferences account=" + userId);
        }
        accountId = userId;
        preferences = context.getSharedPreferences("privacy-settings-" + userId, Context.MODE_PRIVATE);
        String scope = context.getApplicationContext().getPackageName() + ":" + userId;
        // computeIfAbsent creates the revision at most once per scope, even under concurrent
        // construction.
        revision = REVISIONS.computeIfAbsent(scope, ignored -> new CacheRevision());
    }

    public PrivacySettings read() {
        String serialized = preferences.getString("settings", "");
        if (serialized.isEmpty()) {
            return PrivacySettingsMapper.createDefaults();
        }
        try {
            return PrivacySettingsMapper.parse(new JSONObject(serialized));
        } catch (Exception error) {
            Log.e("VmestePrivacy", "Cannot read confirmed privacy cache account=" + accountId
                    + " settings=" + serialized, error);
            return PrivacySettingsMapper.createDefaults();
        }
    }

    public boolean hasConfirmedSettings() {
        String serialized = preferences.getString("settings", "");
        // A missing "confirmed" key counts as true, so only an explicit false written by
        // invalidateConfirmation makes this return false.
        if (serialized.isEmpty() || !preferences.getBoolean("confirmed", true)) {
            return false;
        }
        try {
            PrivacySettingsMapper.parse(new JSONObject(serialized));
            return true;
        } catch (Exception error) {
            Log.e("VmestePrivacy", "Cannot validate confirmed privacy cache account=" + accountId
                    + " settings=" + serialized, error);
            return false;
        }
    }

    public void save(PrivacySettings settings) throws Exception {
        synchronized (revision) {
            // Bumping first makes any refresh still in flight discard its response instead of
            // overwriting this save.
            revision.value += 1L;
            persist(settings);
        }
    }

    public void invalidateConfirmation() {
        synchronized (revision) {
            // The bump also stops a pending refresh from writing and setting confirmed back to
            // true.
            revision.value += 1L;
            if (!preferences.edit().putBoolean("confirmed", false).commit()) {
                throw new IllegalStateException("Cannot invalidate pending privacy confirmation account=" + accountId);
            }
        }
    }

    private void persist(PrivacySettings settings) throws Exception {
        JSONObject serialized = PrivacySettingsMapper.serialize(settings);
        // Parsing the serialized form rejects values the mapper would not read back, such as an
        // unsupported audience, before anything is written.
        PrivacySettingsMapper.parse(serialized);
        // commit writes synchronously and reports failure, which is turned into an exception
        // below.
        boolean committed = preferences.edit()
                .putString("settings", serialized.toString())
                .putBoolean("confirmed", true)
                .putLong("updatedAt", System.currentTimeMillis())
                .commit();
        if (!committed) {
            throw new IllegalStateException("Cannot persist confirmed privacy cache account=" + accountId
                    + " settings=" + serialized);
        }
    }

    public void refresh(ApiClient api, ApiClient.Callback callback) {
        ApiClient.Session session = api.captureSession();
        // Requires a signed-in session for this same account.
        if (!session.userId().equals(accountId) || session.token().isEmpty()) {
            callback.fail("Войдите, чтобы загрузить настройки приватности");
            return;
        }
        final long requestedRevision;
        synchronized (revision) {
            requestedRevision = ++revision.value;
        }
        api.request("GET", "/me/privacy-settings", null, new ApiClient.Callback() {
            @Override
            public void complete(JSONObject result) {
                // If the session changed while the request ran, the response is dropped and
                // neither callback method is called.
                if (!session.equals(api.captureSession())) {
                    return;
                }
                try {
                    PrivacySettings settings = PrivacySettingsMapper.parse(result);
                    synchronized (revision) {
                        // A newer save, invalidation or refresh happened meanwhile, so this
                        // response is dropped, again without calling the callback.
                        if (revision.value != requestedRevision) {
                            return;
                        }
                        persist(settings);
                    }
                } catch (Exception error) {
                    Log.e("VmestePrivacy", "Cannot store privacy response account=" + accountId
                            + " response=" + result, error);
                    callback.fail("Не удалось сохранить настройки на телефоне");
                    return;
                }
                // The caller receives the raw server JSON only after it has been parsed and
                // stored.
                callback.complete(result);
            }

            @Override
            public void fail(ApiClient.ApiException error) {
                callback.fail(error);
            }

            @Override
            public void fail(String error) {
                callback.fail(error);
            }
        });
    }

    /**
     * Mutable counter guarded by synchronizing on the instance itself; value is read and written
     * only inside such blocks.
     */
    private static final class CacheRevision {
        private long value;
    }
}
