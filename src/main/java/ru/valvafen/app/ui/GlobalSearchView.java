/*
 * Provides a paged global search screen that lists matching people as cards and passes every other
 * result to the host for rendering. The last query is kept in per-user preferences and re-run when
 * the view is attached. Every new search increments `revision`; each request carries the revision
 * it started with and is dropped by `isCurrent` once a newer search, detachment, activity shutdown
 * or a changed session makes it stale. The "more" button loads the next page, or retries a failed
 * page, under the current revision.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;

public final class GlobalSearchView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final Host host;
    private final EditText query;
    private final TextView status;
    private final LinearLayout results;
    private final Button more;
    private final ApiClient.Session account;
    private final SharedPreferences preferences;
    /**
     * Holds the ids of rendered items so that an item returned again on a later page is not shown
     * twice; people are not checked against it.
     */
    private final Set<String> seen = new HashSet<>();
    private String activeQuery;
    /**
     * A null value means there is no further page; after a failure it holds the offset that
     * failed, so the button can retry it.
     */
    private Integer nextOffset;
    private boolean loading;
    /**
     * Incremented for each new search; a callback whose captured value no longer matches is
     * ignored.
     */
    private long revision;

    public interface Host {
        void renderEntry(LinearLayout parent, JSONObject entry);

        void openPerson(String id, String name);

        void requireLogin();
    }

    public GlobalSearchView(Activity activity, Ui ui, ApiClient api, Host host) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.host = host;
        this.account = api.captureSession();
        // The preferences file is named after the user id, so each account keeps its own saved
        // query.
        preferences = activity.getSharedPreferences("search-" + account.userId(), Activity.MODE_PRIVATE);
        activeQuery = preferences.getString("query", "");
        setOrientation(VERTICAL);
        query = ui.field("Люди, тренировки, маршруты…", activeQuery);
        LinearLayout searchPanel = ui.createSearchRow(query, "Искать", this::search);
        LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchLayout.setMargins(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(8));
        searchPanel.setLayoutParams(searchLayout);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        addView(searchPanel);
        status = ui.text("", 14, Ui.MUTED, false);
        status.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        addView(status);
        results = ui.column();
        addView(results);
        more = ui.button("Показать ещё", Color.WHITE, () -> {
            // Uses the current revision, so the request is dropped if another search has started
            // in the meantime.
            if (nextOffset != null) load(nextOffset, revision);
        });
        more.setVisibility(GONE);
        addView(more);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-runs a restored non-empty query whenever the view is attached.
        if (!activeQuery.isEmpty()) search();
    }

    /**
     * The session comparison discards responses that arrive after the user has logged out or
     * switched accounts.
     */
    private boolean isCurrent(long requestVersion) {
        return revision == requestVersion
                && isAttachedToWindow()
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && account.equals(api.captureSession());
    }

    private void search() {
        activeQuery = query.getText().toString().trim();
        preferences.edit().putString("query", activeQuery).apply();
        // Bumping the revision and clearing `loading` lets the new search start at once, while the
        // in-flight request's callback is ignored.
        revision += 1;
        loading = false;
        results.removeAllViews();
        seen.clear();
        more.setVisibility(GONE);
        if (activeQuery.isEmpty()) {
            status.setText("Введите имя или название");
            return;
        }
        load(0, revision);
    }

    private void load(int offset, long requestVersion) {
        // Blocks overlapping page loads and requests for a search that is no longer current.
        if (loading || !isCurrent(requestVersion)) return;
        loading = true;
        status.setText("Ищем…");
        more.setEnabled(false);
        api.request("GET", "/search?limit=30&offset=" + offset + "&query="
                + Uri.encode(activeQuery), null, new ApiClient.Callback() {
            @Override
            public void complete(JSONObject value) {
                if (!isCurrent(requestVersion)) return;
                loading = false;
                JSONArray people = value.optJSONArray("people");
                // People are rendered as new cards on every page without checking `seen`.
                for (int index = 0; people != null && index < people.length(); index++) {
                    JSONObject person = people.optJSONObject(index);
                    LinearLayout row = ui.card();
                    String personId = person.optString("id");
                    String personName = person.optString("name");
                    LinearLayout top = ui.row();
                    top.addView(new AvatarView(activity, ui, api, personName,
                            person.optString("avatarMediaId"), 48));
                    LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    top.addView(ui.button(personName, Color.WHITE, () -> host.openPerson(personId, personName)), wide);
                    row.addView(top);
                    results.addView(row);
                }
                JSONArray items = value.optJSONArray("items");
                for (int index = 0; items != null && index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    // `seen.add` returns false for an id already shown, so that entry is skipped.
                    if (seen.add(item.optString("id"))) host.renderEntry(results, item);
                }
                // A missing or null `nextOffset` hides the button.
                nextOffset = value.has("nextOffset") && !value.isNull("nextOffset")
                        ? value.optInt("nextOffset") : null;
                more.setVisibility(nextOffset == null ? GONE : VISIBLE);
                more.setEnabled(true);
                more.setText("Показать ещё");
                // "Ничего не найдено" is shown only when nothing at all has been rendered,
                // including earlier pages.
                status.setText(results.getChildCount() == 0 ? "Ничего не найдено" : "");
            }

            @Override
            public void fail(ApiClient.ApiException exception) {
                // Only a 401 for the current request clears the session and asks for login. Any
                // other error, or a 401 for a stale request, goes to `fail(String)`, which also
                // discards stale requests.
                if (isCurrent(requestVersion) && exception.status == 401) {
                    api.clearSession();
                    host.requireLogin();
                } else {
                    fail(exception.getMessage());
                }
            }

            @Override
            public void fail(String message) {
                if (!isCurrent(requestVersion)) return;
                loading = false;
                // Setting `nextOffset` to the failed offset makes the button, relabelled
                // "Повторить", reload that same page.
                nextOffset = offset;
                status.setText(message);
                more.setVisibility(VISIBLE);
                more.setEnabled(true);
                more.setText("Повторить");
            }
        });
    }
}
