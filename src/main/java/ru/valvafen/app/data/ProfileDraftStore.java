/*
 * Keeps an account's in-progress profile edit in SharedPreferences and tracks one profile update
 * request at a time. save stores a draft with a fresh revision, or removes it when nothing changed
 * and no request is running. beginRequest records a request id both in preferences and in a
 * process-wide map keyed to the session token. complete or fail then records the outcome, clears
 * the stored request marker and drops the id from the map. complete also caches the server's
 * profile and rebases any draft edited while the request ran, and registered listeners see each of
 * these preference writes.
 */
package ru.valvafen.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.diagnostics.Log;

public final class ProfileDraftStore {
    /**
     * Shared by all instances: maps request id to session token. A request id stored in
     * preferences counts as running only while this process holds it for the same token, so an id
     * left over from an earlier process or another session counts as stale.
     */
    private static final Map<String, String> ACTIVE_REQUESTS = new ConcurrentHashMap<>();
    private final String accountId;
    private final String sessionToken;
    private final SharedPreferences preferences;
    private final SharedPreferences profileCache;

    public ProfileDraftStore(Context context, String accountId) {
        // The token comes from the "account" preferences, or is empty when none is stored.
        this(context, accountId, context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("token", ""));
    }

    public ProfileDraftStore(Context context, String accountId, String sessionToken) {
        this.accountId = accountId;
        this.sessionToken = sessionToken;
        preferences = context.getSharedPreferences("profile-edit-" + accountId, Context.MODE_PRIVATE);
        profileCache = context.getSharedPreferences("profile-" + accountId, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no draft is stored, and throws JSONException if the stored text is
     * malformed.
     */
    public ProfileFieldDraft read() throws JSONException {
        String value = preferences.getString("draft", "");
        if (value.isEmpty()) return null;
        JSONObject draft = new JSONObject(value);
        return new ProfileFieldDraft(draft.getString("revision"),
                ProfileFieldsMapper.parse(draft.getJSONObject("source")),
                ProfileFieldsMapper.parse(draft.getJSONObject("fields")));
    }

    public ProfileFieldDraft save(ProfileFields source, ProfileFields fields)
            throws JSONException, IOException {
        // The draft is removed only when the fields equal the source and no request is running.
        // During a request even an unchanged edit is stored under a new revision, so complete sees
        // that it differs from what was sent.
        ProfileFieldDraft draft = source.equals(fields) && !isRequestActive()
                ? null
                : new ProfileFieldDraft(UUID.randomUUID().toString(), source, fields);
        SharedPreferences.Editor editor = preferences.edit();
        writeDraft(editor, draft);
        commit(editor, "save-profile-draft", fields.toString());
        return draft;
    }

    public String beginRequest() throws IOException {
        String previous = preferences.getString("request", "");
        // Refuses only when the stored id is live in the map for this token; a stale id is simply
        // overwritten.
        if (sessionToken.equals(ACTIVE_REQUESTS.get(previous))) {
            throw new IOException("Profile update already running account=" + accountId + " request=" + previous);
        }
        String id = UUID.randomUUID().toString();
        // The id enters the map before the commit and is taken out again if the commit fails, so
        // the map never claims a request that was not persisted.
        ACTIVE_REQUESTS.put(id, sessionToken);
        try {
            commit(preferences.edit().putString("request", id).remove("error"),
                    "begin-profile-update", id);
            return id;
        } catch (IOException exception) {
            ACTIVE_REQUESTS.remove(id);
            throw exception;
        }
    }

    public boolean isRequestActive() {
        return sessionToken.equals(ACTIVE_REQUESTS.get(preferences.getString("request", "")));
    }

    public void complete(String requestId, ProfileFieldDraft sent, JSONObject response)
            throws JSONException, IOException {
        // Rejects the response before anything is written if it names another account.
        if (!response.getString("id").equals(accountId)) {
            throw new JSONException("Profile response belongs to another account expected=" + accountId
                    + " response=" + response);
        }
        ProfileFields confirmed = ProfileFieldsMapper.parse(response);
        // The cache gets its own commit first, so it already holds the response even if the later
        // draft commit fails.
        commit(profileCache.edit().putString("json", response.toString()),
                "cache-profile-update", response.toString());
        ProfileFieldDraft current = read();
        ProfileFieldDraft rebased = null;
        // Rebases only a draft saved after the request was sent (different revision). Example:
        // sent name "A"→"B", then the user edits bio; the result takes the confirmed name and
        // keeps the bio edit. A draft with the sent revision is removed.
        if (current != null && !current.revision().equals(sent.revision())) {
            ProfileFields fields = ProfileFieldsMapper.rebase(sent.fields(), current.fields(), confirmed);
            // A rebased draft that equals the confirmed profile has nothing left to send and is
            // dropped.
            if (!fields.equals(confirmed))
                rebased = new ProfileFieldDraft(current.revision(), confirmed, fields);
        }
        SharedPreferences.Editor editor = preferences.edit();
        writeDraft(editor, rebased);
        editor.putString("result", response.toString()).putString("resultRequest", requestId).remove("error");
        // Clears the marker only if it still names this request, so an id written by a newer
        // beginRequest survives.
        if (preferences.getString("request", "").equals(requestId)) editor.remove("request");
        try {
            commit(editor, "complete-profile-update", response.toString());
        } finally {
            ACTIVE_REQUESTS.remove(requestId);
        }
    }

    public void fail(String requestId, String error) throws IOException {
        SharedPreferences.Editor editor = preferences.edit().putString("error", error);
        if (preferences.getString("request", "").equals(requestId)) editor.remove("request");
        try {
            commit(editor, "fail-profile-update", error);
        } finally {
            ACTIVE_REQUESTS.remove(requestId);
        }
    }

    public String getResultRequest() { return preferences.getString("resultRequest", ""); }
    public JSONObject readResult() throws JSONException {
        // Returns an empty object when no result has been stored.
        return new JSONObject(preferences.getString("result", "{}"));
    }
    public String getError() { return preferences.getString("error", ""); }

    public void register(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregister(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private void writeDraft(SharedPreferences.Editor editor, ProfileFieldDraft draft)
            throws JSONException {
        if (draft == null) {
            editor.remove("draft");
            return;
        }
        editor.putString("draft", new JSONObject()
                .put("revision", draft.revision())
                .put("source", ProfileFieldsMapper.serialize(draft.source()))
                .put("fields", ProfileFieldsMapper.serialize(draft.fields()))
                .toString());
    }

    /**
     * commit is synchronous. On failure the operation and its input, which can hold profile
     * fields, are logged and thrown as IOException.
     */
    private void commit(SharedPreferences.Editor editor, String operation, String input)
            throws IOException {
        if (!editor.commit()) {
            IOException exception = new IOException("Cannot persist profile fields account=" + accountId
                    + " operation=" + operation + " input=" + input);
            Log.e("VmesteProfile", exception.getMessage(), exception);
            throw exception;
        }
    }
}
