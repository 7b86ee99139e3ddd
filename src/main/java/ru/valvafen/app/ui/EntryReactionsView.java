/*
 * Shows like and dislike buttons for one entry, loads the current reaction and counts when
 * attached to a window, and sends votes that come back as a new state. Every request and response
 * goes through request(), which allows only one call at a time. request() drops results if the
 * view was detached or the API session changed since construction. Expired sessions send the user
 * to login, and a 404 reports the entry as unavailable.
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
import ru.valvafen.app.data.CatalogFilterMapper;

public final class EntryReactionsView extends LinearLayout {
    private final Button positive;
    private final Button negative;
    private final TextView status;
    private final Button retry;
    private final ApiClient api;
    private final String entryId;
    private final Runnable requireLogin;
    private final Runnable unavailable;
    /**
     * This is the session captured at construction, and isCurrent() compares it against the live
     * session so that responses meant for a previous login are ignored.
     */
    private final ApiClient.Session owner;
    /**
     * Set while a call is in flight, and request() refuses to start another until it is cleared.
     */
    private boolean busy;
    /**
     * The user's current reaction as returned by the server: 1 for like, -1 for dislike, 0 for
     * none.
     */
    private int value;

    public EntryReactionsView(Activity activity, Ui ui, ApiClient api, String entryId, boolean allowNegative, Runnable requireLogin, Runnable unavailable) {
        super(activity);
        this.api = api;
        this.entryId = entryId;
        this.requireLogin = requireLogin;
        this.unavailable = unavailable;
        this.owner = api.captureSession();
        setOrientation(VERTICAL);
        // Both buttons toggle: tapping like while value is 1 sends 0 to clear the reaction, and
        // otherwise sends 1. Both stay disabled until the first load succeeds.
        positive = ui.button("Нравится", Color.WHITE, () -> vote(value == 1 ? 0 : 1));
        positive.setEnabled(false);
        addView(positive);
        negative = ui.button("Не нравится", Color.WHITE, () -> vote(value == -1 ? 0 : -1));
        negative.setEnabled(false);
        negative.setVisibility(allowNegative ? VISIBLE : GONE);
        addView(negative);
        status = ui.text("", 13, Ui.MUTED, false);
        status.setVisibility(GONE);
        addView(status);
        // Retry repeats only the GET of the current state and does not resend a failed vote.
        retry = ui.button("Повторить", Color.WHITE, this::load);
        retry.setVisibility(GONE);
        addView(retry);
    }

    @Override
    protected void onAttachedToWindow() { super.onAttachedToWindow(); load(); }

    private boolean isCurrent() { return isAttachedToWindow() && owner.equals(api.captureSession()); }

    private void load() { request("GET", null); }

    private void vote(int newValue) {
        JSONObject payload = new JSONObject();
        CatalogFilterMapper.put(payload, "value", newValue);
        request("POST", payload);
    }

    private void request(String method, JSONObject payload) {
        // Buttons are disabled and old errors are hidden before the call, so the user cannot fire
        // a second vote while one is pending.
        if (!isCurrent() || busy) return;
        busy = true;
        positive.setEnabled(false);
        negative.setEnabled(false);
        retry.setVisibility(GONE);
        status.setText("");
        status.setVisibility(GONE);
        api.request(method, "/entries/" + entryId + "/reaction", payload, new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                busy = false;
                if (!isCurrent()) return;
                // The server response replaces the local value and both counts, and a check mark
                // marks the active choice.
                value = response.optInt("value");
                positive.setText("Нравится · " + response.optInt("positiveCount") + (value == 1 ? " ✓" : ""));
                negative.setText("Не нравится · " + response.optInt("negativeCount") + (value == -1 ? " ✓" : ""));
                positive.setEnabled(true);
                negative.setEnabled(true);
            }
            @Override
            public void fail(String message) {
                busy = false;
                if (!isCurrent()) return;
                status.setText(message);
                status.setVisibility(VISIBLE);
                retry.setVisibility(VISIBLE);
            }
            @Override
            public void fail(ApiClient.ApiException error) {
                // An expired session clears it and asks for login, a 404 means the entry is gone,
                // and any other error falls through to the message-and-retry path.
                if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) { api.clearSession(); requireLogin.run(); }
                else if (isCurrent() && error.status == 404) unavailable.run();
                else fail(error.getMessage());
            }
        });
    }
}
