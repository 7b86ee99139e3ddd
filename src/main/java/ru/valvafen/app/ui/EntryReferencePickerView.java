/*
 * Shows and edits a list of references to entries of one `kind`, resolved and searched through
 * `ApiClient`. The constructor fills `selected` with placeholder entries from `initialIds` and
 * starts one `loadSelected` per id; each response replaces the matching placeholder with the
 * decoded entry or with `unavailableLabel`. `redraw` rebuilds all child views from `selected`, so
 * every change to the list is followed by a `redraw` and a `changed.run()`. `choose` opens a
 * search dialog whose debounced queries go to `loadChoices`, which pages through results 30 at a
 * time; a shared revision counter makes late responses from older queries or a closed dialog do
 * nothing. Picking a result goes through `select`, and the getters read the current selection.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;

public final class EntryReferencePickerView extends LinearLayout {
    /**
     * `latitude` and `longitude` are null when the entry has no such values in its details.
     */
    public record Reference(String id, String title, Double latitude, Double longitude) {}

    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String kind;
    private final String label;
    private final boolean multiple;
    private final boolean ownOnly;
    private final Runnable changed;
    private final List<Reference> selected = new ArrayList<>();
    /**
     * Read inside the failure callback, not at construction, so a value set right after
     * construction still applies to loads that fail later.
     */
    private String unavailableLabel = "Объект недоступен — уберите ссылку";
    /**
     * Optional; when null, `select` notifies nobody beyond `changed`.
     */
    private Consumer<Reference> selectedListener;

    public EntryReferencePickerView(Activity activity, Ui ui, ApiClient api, String kind, String label,
                                    JSONArray initialIds, boolean multiple, boolean ownOnly,
                                    Runnable changed) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.kind = kind;
        this.label = label;
        this.multiple = multiple;
        this.ownOnly = ownOnly;
        this.changed = changed;
        setOrientation(VERTICAL);
        // A null `initialIds` gives an empty selection, and empty ids are skipped.
        for (int index = 0; initialIds != null && index < initialIds.length(); index++) {
            String id = initialIds.optString(index);
            if (!id.isEmpty()) {
                // Placeholder title shown until `loadSelected` resolves this id.
                selected.add(new Reference(id, "Выбранный объект", null, null));
                loadSelected(id);
            }
        }
        redraw();
    }

    public void setUnavailableLabel(String value) {
        unavailableLabel = value;
    }

    public void setOnSelectedListener(Consumer<Reference> listener) {
        selectedListener = listener;
    }

    /**
     * Ids come out in selection order, including entries still showing the placeholder or the
     * unavailable label.
     */
    public JSONArray getIds() {
        JSONArray ids = new JSONArray();
        for (Reference item : selected) ids.put(item.id());
        return ids;
    }

    public String getFirstId() {
        // Returns an empty string when nothing is selected.
        return selected.isEmpty() ? "" : selected.get(0).id();
    }

    public String getSummary() {
        List<String> titles = new ArrayList<>();
        for (Reference item : selected) titles.add(item.title());
        // Joins the current titles with ", ", so placeholders and unavailable labels appear as
        // they stand, and an empty selection gives an empty string.
        return String.join(", ", titles);
    }

    /**
     * Fetches `/kind/id` and replaces every entry with this id; if the user removed it meanwhile,
     * nothing is replaced but the view is still redrawn.
     */
    private void loadSelected(String id) {
        api.request("GET", "/" + kind + "/" + id, null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                Reference resolved = decode(response);
                for (int index = 0; index < selected.size(); index++) {
                    if (selected.get(index).id().equals(id)) selected.set(index, resolved);
                }
                redraw();
            }

            @Override public void fail(String message) {
                for (int index = 0; index < selected.size(); index++) {
                    if (selected.get(index).id().equals(id)) {
                        selected.set(index, new Reference(id, unavailableLabel, null, null));
                    }
                }
                redraw();
            }
        });
    }

    /**
     * Clears and rebuilds every child view from `selected`: the label, one remove button per
     * entry, then the action button.
     */
    private void redraw() {
        removeAllViews();
        addView(ui.text(label, 13, Ui.MUTED, false));
        for (Reference item : selected) {
            addView(ui.button(item.title() + " · убрать", Color.WHITE, () -> {
                // Record equality compares all four components, so this removes the first entry
                // equal to the one drawn on this button.
                selected.remove(item);
                redraw();
                changed.run();
            }));
        }
        // Label depends on state: an empty list shows the first label, a list in multiple mode the
        // add label, and a single choice the replace label.
        String action = selected.isEmpty() ? "Выбрать" : multiple ? "Добавить место" : "Заменить";
        addView(ui.button(action, Color.WHITE, this::choose));
    }

    private void choose() {
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        EditText search = ui.field("Поиск по названию", "");
        content.addView(search);
        LinearLayout results = ui.column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(results);
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(320)));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(label)
                .setView(content).setNegativeButton("Закрыть", null).create();
        // Main-looper handler used only to delay and cancel the queued search.
        Handler handler = new Handler(Looper.getMainLooper());
        // Each new search bumps the revision so responses to older queries are ignored.
        int[] revision = new int[] {0};
        // Every run starts a fresh search at offset 0 with a new revision, which makes all earlier
        // pending responses stale.
        Runnable queued = () -> loadChoices(search.getText().toString(), 0, ++revision[0], revision, results, dialog);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Debounce: each keystroke cancels the pending search and schedules a new one, so
                // a search starts only after 300 ms without typing.
                handler.removeCallbacks(queued);
                handler.postDelayed(queued, 300);
            }

            @Override public void afterTextChanged(Editable value) {}
        });
        // Closing the dialog bumps the revision so in-flight responses are dropped, and cancels a
        // search that has not started yet.
        dialog.setOnDismissListener(ignored -> {
            revision[0]++;
            handler.removeCallbacks(queued);
        });
        dialog.show();
        // Runs the first search immediately with the empty query, before any typing.
        queued.run();
    }

    /**
     * Loads one page of search results into `results`; `requestRevision` is the revision this
     * search started with, and `revision` holds the current one shared with `choose`.
     */
    private void loadChoices(String query, int offset, int requestRevision, int[] revision,
                             LinearLayout results, AlertDialog dialog) {
        // Only the first page clears the list and shows the loading text; later pages append below
        // the earlier results.
        if (offset == 0) {
            results.removeAllViews();
            results.addView(ui.text("Ищем…", 14, Ui.MUTED, false));
        }
        // The query is URL-encoded; in own-only mode the current user id is added as `ownerId`.
        String path = "/" + kind + "?limit=30&offset=" + offset + "&query=" + Uri.encode(query)
                + (ownOnly ? "&ownerId=" + api.getUserId() : "");
        api.request("GET", path, null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                // Drops the response if a newer search has started or the dialog is closed.
                if (revision[0] != requestRevision || !dialog.isShowing()) return;
                if (offset == 0) results.removeAllViews();
                JSONArray items = response.optJSONArray("items");
                // A missing `items` array counts as zero results.
                int count = items == null ? 0 : items.length();
                for (int index = 0; index < count; index++) {
                    Reference item = decode(items.optJSONObject(index));
                    results.addView(ui.button(item.title(), Color.WHITE, () -> select(item, dialog)));
                }
                if (count == 0 && offset == 0) {
                    results.addView(ui.text("Ничего не найдено", 14, Ui.MUTED, false));
                }
                // A full page of 30 may mean more exist: with 30 results, "more" loads offset 30,
                // and a page of 12 ends the list. If exactly 30 exist, the next page returns 0 and
                // shows nothing, because the empty message is only for offset 0.
                if (count == 30) {
                    // The click action is set afterwards because it has to refer to the button
                    // itself in order to remove it.
                    Button more = ui.button("Показать ещё", Color.WHITE, () -> {});
                    more.setOnClickListener(ignored -> {
                        results.removeView(more);
                        // Keeps the same revision, so typing a new query still makes this page's
                        // response stale.
                        loadChoices(query, offset + count, requestRevision, revision, results, dialog);
                    });
                    results.addView(more);
                }
            }

            @Override public void fail(String message) {
                if (revision[0] != requestRevision || !dialog.isShowing()) return;
                // A failed later page keeps the pages above; its message and retry button go
                // when the retry starts.
                if (offset == 0) results.removeAllViews();
                TextView error = ui.text(message, 14, Ui.MUTED, false);
                Button retry = ui.button("Повторить", Color.WHITE, () -> {});
                retry.setOnClickListener(ignored -> {
                    results.removeView(error);
                    results.removeView(retry);
                    // Retries the same offset and revision; for offset 0 the list is cleared again
                    // on load.
                    loadChoices(query, offset, requestRevision, revision, results, dialog);
                });
                results.addView(error);
                results.addView(retry);
            }
        });
    }

    /**
     * Applies a picked search result to the selection and closes the dialog.
     */
    private void select(Reference item, AlertDialog dialog) {
        // The limit of 10 is checked before the duplicate test, so at 10 entries even re-picking
        // an existing one shows the message.
        if (multiple && selected.size() >= 10) {
            new AlertDialog.Builder(activity).setMessage("Можно добавить до 10 мест")
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        // In single mode the list is cleared first, so the pick replaces the old entry.
        if (!multiple) selected.clear();
        boolean alreadySelected = false;
        // A duplicate is not added again, and the listener is told only about new items.
        for (Reference existing : selected) alreadySelected |= existing.id().equals(item.id());
        if (!alreadySelected) selected.add(item);
        redraw();
        changed.run();
        // Dismissing runs the dismiss listener from `choose`, which bumps the revision and drops
        // any pending page.
        dialog.dismiss();
        if (!alreadySelected && selectedListener != null) selectedListener.accept(item);
    }

    /**
     * A null item gives an empty id and the default title. Coordinates are only read when the key
     * exists; `optDouble` yields NaN for a value that is not a number.
     */
    private static Reference decode(JSONObject item) {
        JSONObject details = item == null ? null : item.optJSONObject("details");
        Double latitude = details != null && details.has("latitude") ? details.optDouble("latitude") : null;
        Double longitude = details != null && details.has("longitude") ? details.optDouble("longitude") : null;
        return new Reference(item == null ? "" : item.optString("id"),
                item == null ? "Без названия" : item.optString("title", "Без названия"),
                latitude, longitude);
    }
}
