/*
 * Lists the user's saved routes, places and listings, filtered by a kind picked in a spinner and
 * fetched page by page from /me/saved. Each reload bumps a revision counter and clears the rows;
 * every load callback checks that revision and isCurrent, so responses for an older filter, a
 * detached view or another session are dropped. A footer button loads the next offset or retries a
 * failed page, and each row gets a remove button that deletes the entry and reloads from the
 * start. Entry rendering and the login prompt are delegated to Host.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;

public final class SavedEntriesView extends LinearLayout {
  public interface Host {
    void renderEntry(LinearLayout wrapper, JSONObject entry);
    void requireLogin();
  }

  /**
   * Indexed by spinner position, so its order must match the label list given to the adapter.
   */
  private static final List<String> KINDS = List.of("all", "routes", "places", "listings");
  private final Activity activity;
  private final Ui ui;
  private final ApiClient api;
  private final Host host;
  private final TextView status;
  private final LinearLayout rows;
  private final Button more;
  /**
   * Session captured at construction; isCurrent compares against it so a request started under one
   * session never updates the view under another.
   */
  private final ApiClient.Session owner;
  private String kind = "all";
  private int nextOffset;
  private boolean loading;
  private int revision;

  public SavedEntriesView(Activity activity, Ui ui, ApiClient api, Host host) {
    super(activity);
    this.activity = activity;
    this.ui = ui;
    this.api = api;
    this.host = host;
    owner = api.captureSession();
    setOrientation(VERTICAL);
    Spinner selector = new Spinner(activity);
    selector.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, List.of("Всё сохранённое", "Маршруты", "Места", "Барахолка")));
    addView(selector);
    status = ui.text("", 14, Ui.MUTED, false);
    addView(status);
    rows = ui.column();
    addView(rows);
    more = ui.button("Показать ещё", Color.WHITE, () -> load(nextOffset));
    addView(more);
    selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        kind = KINDS.get(position);
        reload();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
  }

  /**
   * Loading starts on attach because isCurrent is false until the view is in a window.
   */
  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); reload(); }
  private boolean isCurrent() { return isAttachedToWindow() && owner.equals(api.captureSession()); }

  private void reload() {
    revision++;
    // Clears loading so a new request can start while an older one is still in flight; the older
    // response then fails the revision check.
    loading = false;
    rows.removeAllViews();
    load(0);
  }

  private void load(int offset) {
    if (!isCurrent() || loading) return;
    int requestRevision = revision;
    loading = true;
    status.setText("Загрузка…");
    more.setEnabled(false);
    api.request("GET", "/me/saved?kind=" + kind + "&offset=" + offset + "&limit=" + AppConfig.Library.PAGE_SIZE, null, new ApiClient.Callback() {
      @Override public void complete(JSONObject response) {
        if (!isCurrent() || requestRevision != revision) return;
        loading = false;
        JSONArray items = response.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
          JSONObject item = items.optJSONObject(i);
          if (item == null) continue;
          LinearLayout wrapper = ui.column();
          rows.addView(wrapper);
          JSONObject entry = item.optJSONObject("entry");
          if (entry == null) wrapper.addView(ui.text("Запись недоступна", 18, Ui.MUTED, true));
          else host.renderEntry(wrapper, entry);
          // The remove action uses the item's entryId, not a field of the nested entry object.
          wrapper.addView(ui.button("Убрать из сохранённого", Color.WHITE, () -> remove(item.optString("entryId"))));
        }
        // The empty-state text depends on all rows loaded so far, not only this response.
        status.setText(rows.getChildCount() == 0 ? "Здесь появятся сохранённые маршруты, места и объявления" : "");
        // A null or missing nextOffset becomes -1, hiding the footer; e.g. nextOffset 20 shows it
        // and the next click requests offset=20.
        nextOffset = response.isNull("nextOffset") ? -1 : response.optInt("nextOffset", -1);
        more.setText("Показать ещё");
        more.setVisibility(nextOffset < 0 ? GONE : VISIBLE);
        more.setEnabled(true);
      }
      @Override public void fail(String message) {
        if (!isCurrent() || requestRevision != revision) return;
        loading = false;
        status.setText(message);
        // Pointing nextOffset at the failed page makes the retry button request that same offset
        // again.
        nextOffset = offset;
        more.setText("Повторить");
        more.setVisibility(VISIBLE);
        more.setEnabled(true);
      }
      @Override public void fail(ApiClient.ApiException error) {
        if (!isCurrent() || requestRevision != revision) return;
        // Non-expired errors go through the message callback above, which repeats the staleness
        // check.
        if (AuthSessionGuard.isExpiredSession(error)) { api.clearSession(); host.requireLogin(); }
        else fail(error.getMessage());
      }
    });
  }

  /**
   * Removal ignores revision; on success the whole list reloads from offset 0 so later page
   * offsets stay aligned.
   */
  private void remove(String entryId) {
    api.request("DELETE", "/me/saved/" + entryId, null, new ApiClient.Callback() {
      @Override public void complete(JSONObject response) { if (isCurrent()) reload(); }
      @Override public void fail(String message) { if (isCurrent()) status.setText(message); }
      @Override public void fail(ApiClient.ApiException error) {
        if (!isCurrent()) return;
        if (AuthSessionGuard.isExpiredSession(error)) { api.clearSession(); host.requireLogin(); }
        else fail(error.getMessage());
      }
    });
  }
}
