/*
 * Toggle button for whether one entry is saved under the current session. On attach it GETs
 * /me/saved/{entryId}; once the state is known, a tap sends DELETE when saved or PUT otherwise,
 * and each successful response's saved flag sets the label. A busy flag blocks overlapping
 * requests, and isCurrent drops responses after detachment or a session change.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;

public final class SavedEntryButtonView extends LinearLayout {
  private final ApiClient api;
  private final String entryId;
  private final Runnable requireLogin;
  private final ApiClient.Session owner;
  private final Button button;
  private final TextView status;
  private boolean loaded;
  private boolean saved;
  private boolean busy;

  public SavedEntryButtonView(Activity activity, Ui ui, ApiClient api, String entryId, Runnable requireLogin) {
    super(activity);
    this.api = api;
    this.entryId = entryId;
    this.requireLogin = requireLogin;
    owner = api.captureSession();
    setOrientation(VERTICAL);
    button = ui.button("Сохранённое…", Color.WHITE, this::act);
    status = ui.text("", 13, Ui.MUTED, false);
    status.setVisibility(GONE);
    addView(button);
    addView(status);
  }

  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); load(); }
  private boolean isCurrent() { return isAttachedToWindow() && owner.equals(api.captureSession()); }
  private void load() { send("GET"); }
  private void act() {
    // Until a status has loaded, including after a failure, a tap re-fetches it instead of
    // toggling blindly.
    if (!loaded) { load(); return; }
    send(saved ? "DELETE" : "PUT");
  }

  private void send(String method) {
    if (busy || !isCurrent()) return;
    busy = true;
    button.setEnabled(false);
    status.setText("");
    status.setVisibility(GONE);
    api.request(method, "/me/saved/" + entryId, null, new ApiClient.Callback() {
      @Override public void complete(JSONObject response) {
        // busy is cleared before the staleness check so a dropped response still frees later
        // sends.
        busy = false;
        if (!isCurrent()) return;
        loaded = true;
        saved = response.optBoolean("saved");
        button.setText(saved ? "Убрать из сохранённого" : "В сохранённое");
        button.setEnabled(true);
      }
      @Override public void fail(String message) {
        busy = false;
        if (!isCurrent()) return;
        status.setText(message);
        status.setVisibility(VISIBLE);
        button.setText("Повторить");
        button.setEnabled(true);
        // Marks the state unknown so the retry tap goes through load instead of PUT or DELETE.
        loaded = false;
      }
      @Override public void fail(ApiClient.ApiException error) {
        // An expired session is cleared and the login callback runs; other errors reuse the
        // message path, which clears busy and shows a retry.
        if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) { api.clearSession(); requireLogin.run(); return; }
        fail(error.getMessage());
      }
    });
  }
}
