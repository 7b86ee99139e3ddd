package ru.valvafen.app.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class DiscussionDraftStore {
    private final SharedPreferences preferences;
    private final String scope;

    public DiscussionDraftStore(Context context, String accountId, String entryId) {
        // Drafts are kept per account and entry.
        this.scope = accountId + ':' + entryId;
        // One preferences file per account and entry, so clear() wipes only this draft.
        this.preferences = context.getSharedPreferences(AppConfig.Comments.DRAFT_PREFERENCES_PREFIX + accountId + '-' + entryId,
                Context.MODE_PRIVATE);
    }

    public DiscussionDraft read() {
        // The "body" key marks a stored draft. An empty body still counts as a draft.
        if (!preferences.contains("body")) return null;
        // Missing reply or edit keys read as "".
        return new DiscussionDraft(preferences.getString("body", ""), preferences.getString("replyToId", ""),
                preferences.getString("editingId", ""));
    }

    public void save(DiscussionDraft draft) {
        // commit() writes synchronously so a failed write can be reported.
        boolean saved = preferences.edit().putString("body", draft.body()).putString("replyToId", draft.replyToId())
                .putString("editingId", draft.editingId()).commit();
        if (!saved) {
            throw new IllegalStateException("Cannot persist comment draft scope=" + scope + " draft=" + draft);
        }
    }

    /** Clears the store only if it still holds the given draft, so newer local edits survive. */
    public void clearAcknowledged(DiscussionDraft acknowledged) {
        // When no draft is stored, read() gives null and nothing is cleared. A null argument
        // throws.
        if (!acknowledged.equals(read())) {
            return;
        }
        boolean cleared = preferences.edit().clear().commit();
        if (!cleared) {
            throw new IllegalStateException("Cannot clear acknowledged comment draft scope=" + scope);
        }
    }
}
