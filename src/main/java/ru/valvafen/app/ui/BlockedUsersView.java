/*
 * Shows the signed-in account's blocked users as a paged list, with an unblock button on each row.
 * reload starts a new revision, and load fetches pages of /me/blocks by offset, appending rows
 * plus a "more" button whenever the reply carries nextOffset. unblock sends a DELETE and reloads
 * on success. Callbacks check isCurrent and the revision captured for their request, so replies
 * are dropped after detach, after the activity finishes, after a session change or after a newer
 * reload. Attaching reloads while requested is false, and detaching clears it.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;

public final class BlockedUsersView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final Runnable requireLogin;
    /**
     * Session captured at construction; isCurrent compares the live session to it, so replies are
     * ignored once a different session, or none, is active.
     */
    private final ApiClient.Session owner;
    private final TextView status;
    private final LinearLayout rows;
    /**
     * Set once a reload has actually started. It is reset when reload runs while the view is not
     * current, and on detach, as replies that arrive while detached are dropped, so the next attach
     * tries again.
     */
    private boolean requested;
    // Bumped on every reload so that responses to older requests are ignored.
    private int revision;

    public BlockedUsersView(Activity activity, Ui ui, ApiClient api, Runnable requireLogin) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.requireLogin = requireLogin;
        this.owner = api.captureSession();
        setOrientation(VERTICAL);
        LinearLayout card = ui.card();
        addView(card);
        card.addView(ui.text("Заблокированные", 23, Ui.INK, true));
        status = ui.text("", 14, Ui.MUTED, false);
        card.addView(status);
        rows = ui.column();
        card.addView(rows);
    }

    public void reload() {
        // Clearing requested here means the next attach tries again instead of treating this call
        // as a load that happened.
        if (!isCurrent()) {
            requested = false;
            return;
        }
        requested = true;
        // Every page of this listing and every unblock button built from it share this revision,
        // so one later reload makes all of them stale.
        final int requestRevision = ++revision;
        load(0, requestRevision);
    }

    private void load(int offset, int requestRevision) {
        // Only the first page clears the rows; a later offset appends below the rows already
        // shown.
        if (offset == 0) rows.removeAllViews();
        status.setText("Загрузка…");
        api.request("GET", "/me/blocks?offset=" + offset, null, new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                // A reply for an older revision is discarded even while the view is still current,
                // so an overlapping reload cannot mix two listings.
                if (!isCurrent() || requestRevision != revision) return;
                JSONArray items = response.optJSONArray("items");
                status.setText("");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    final String id = item.optString("id");
                    LinearLayout row = ui.row();
                    row.addView(ui.text(item.optString("name", "Участник"), 16, Ui.INK, true),
                            new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    // The button is built with an empty action and the real listener is set next,
                    // because the listener has to pass the button itself to unblock so it can be
                    // disabled.
                    Button unblock = ui.button("Разблокировать", Color.WHITE, () -> {});
                    unblock.setOnClickListener(view -> BlockedUsersView.this.unblock(id, unblock, requestRevision));
                    row.addView(unblock, new LayoutParams(LayoutParams.WRAP_CONTENT, ui.dp(48)));
                    rows.addView(row);
                }
                // This counts all rows, not just this page's, because the "more" button was
                // removed before this page loaded, so the message appears only when nothing is
                // listed at all.
                if (rows.getChildCount() == 0) {
                    status.setText("Вы никого не заблокировали");
                }
                // JSONObject.isNull is true both for a missing key and for JSON null, so either
                // one ends paging.
                if (!response.isNull("nextOffset")) {
                    Button more = ui.button("Показать ещё", Color.WHITE, () -> {});
                    more.setOnClickListener(view -> {
                        // The button removes itself first so the next page's rows, and any new
                        // "more" button, are added at the end.
                        rows.removeView(more);
                        load(response.optInt("nextOffset"), requestRevision);
                    });
                    rows.addView(more);
                }
            }

            @Override
            public void fail(ApiClient.ApiException error) {
                if (!isCurrent() || requestRevision != revision) return;
                // An expired session clears the stored session and hands over to login instead of
                // showing an error.
                if (AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    requireLogin.run();
                    return;
                }
                fail(error.getMessage());
            }

            @Override
            public void fail(String message) {
                if (!isCurrent() || requestRevision != revision) return;
                status.setText(message);
                // Retry goes through reload, so it takes a new revision and starts again from
                // offset 0.
                rows.addView(ui.button("Повторить загрузку", Color.WHITE, () -> reload()));
            }
        });
    }

    private void unblock(String userId, Button button, int requestRevision) {
        // A click on a button from an outdated listing does nothing.
        if (!isCurrent() || requestRevision != revision) return;
        // Disabled while the DELETE is pending, so further clicks on this row send nothing more
        // until the request fails.
        button.setEnabled(false);
        api.request("DELETE", "/users/" + userId + "/block", null, new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                // On success the whole list is fetched again from offset 0 rather than removing
                // just this row.
                if (isCurrent() && requestRevision == revision) reload();
            }

            @Override
            public void fail(ApiClient.ApiException error) {
                // This expiry check needs only isCurrent, not a matching revision, so it also runs
                // after a newer reload; other errors go to fail(String), which requires both.
                if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    requireLogin.run();
                    return;
                }
                fail(error.getMessage());
            }

            @Override
            public void fail(String message) {
                if (isCurrent() && requestRevision == revision) {
                    status.setText(message);
                    // The button is enabled again only while its listing is current.
                    button.setEnabled(true);
                }
            }
        });
    }

    // True while the view is shown and the session it was created for is still active.
    private boolean isCurrent() {
        return isAttachedToWindow()
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && api.captureSession().equals(owner);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads on the first attach, and again after a detach.
        if (!requested) reload();
    }

    @Override
    protected void onDetachedFromWindow() {
        requested = false;
        super.onDetachedFromWindow();
    }
}
