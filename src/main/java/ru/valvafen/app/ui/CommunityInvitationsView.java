/*
 * Lists community invitations in one of two modes chosen by communityId. When it is empty, it
 * shows invitations the signed-in user received, with accept buttons; otherwise it shows one
 * community's sent invitations with revoke buttons, plus a member search that sends new
 * invitations. Every request goes through callback, which runs its completion only while isCurrent
 * holds for the revision captured for it, and load, search and detach each bump that revision.
 * showDialog hosts the view in a scrolling AlertDialog and keeps that dialog so a 401 can close it
 * before login. Each attach starts a load.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CatalogFilterMapper;

public final class CommunityInvitationsView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String communityId;
    private final Runnable requireLogin;
    private final Runnable changed;
    private final TextView status;
    private final LinearLayout list;
    // Bumped by each load and search and on detach so that stale responses are ignored.
    private long revision;
    /**
     * Session at construction; replies are ignored once a different session is active.
     */
    private final ApiClient.Session account;
    /**
     * Set only by showDialog; when the view is hosted elsewhere it stays null and a 401 just
     * empties the list.
     */
    private AlertDialog hostingDialog;

    public CommunityInvitationsView(Activity activity, Ui ui, ApiClient api, String communityId,
                                    Runnable requireLogin, Runnable changed) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.communityId = communityId;
        this.requireLogin = requireLogin;
        this.changed = changed;
        this.account = api.captureSession();
        setOrientation(VERTICAL);
        status = ui.text("", 14, Ui.MUTED, false);
        status.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        addView(status);
        // The member search exists only in community mode, since inviting needs a community id.
        if (!communityId.isEmpty()) {
            LinearLayout search = ui.card();
            EditText name = ui.field("Имя участника", "");
            search.addView(name);
            LinearLayout results = ui.column();
            search.addView(ui.button("Найти участника", Ui.BLUE, () -> {
                // Search and load share one revision counter, so starting a search drops a pending
                // invitation load, and a later load drops a pending search.
                final long expectedRevision = ++revision;
                results.removeAllViews();
                // The query is trimmed and URI-encoded; an empty query is still sent.
                api.request("GET", "/users?query=" + Uri.encode(name.getText().toString().trim()), null,
                        callback(expectedRevision, response -> {
                            JSONArray items = response.optJSONArray("items");
                            for (int i = 0; items != null && i < items.length(); i++) {
                                JSONObject user = items.optJSONObject(i);
                                // The signed-in user is skipped from the results; if they were the
                                // only match, the "nobody found" text is shown.
                                if (user.optString("id").equals(account.userId())) continue;
                                results.addView(ui.button("Пригласить · " + user.optString("name"), Color.WHITE,
                                        () -> invite(user.optString("id"))));
                            }
                            if (results.getChildCount() == 0) {
                                results.addView(ui.text("Никого не нашли", 15, Ui.MUTED, false));
                            }
                        }));
            }));
            search.addView(results);
            addView(search);
        }
        list = ui.column();
        addView(list);
        addView(ui.button("Обновить приглашения", Color.WHITE, this::load));
    }

    public static void showDialog(Activity activity, Ui ui, ApiClient api, String communityId,
                                  Runnable requireLogin, Runnable changed) {
        CommunityInvitationsView view = new CommunityInvitationsView(activity, ui, api, communityId,
                requireLogin, changed);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        view.hostingDialog = new AlertDialog.Builder(activity)
                .setTitle("Приглашения")
                .setView(scroll)
                .setNegativeButton("Закрыть", null)
                .show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading on every attach pairs with the bump on detach: replies from before the detach
        // are stale, so a reattach must fetch again.
        load();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any request issued before detach now fails isCurrent, even if the view is attached again
        // later.
        revision++;
        super.onDetachedFromWindow();
    }

    private boolean isCurrent(long expectedRevision) {
        return isAttachedToWindow() && !activity.isFinishing() && !activity.isDestroyed()
                && expectedRevision == revision && account.equals(api.captureSession());
    }

    private void load() {
        final long expectedRevision = ++revision;
        api.request("GET", communityId.isEmpty()
                        ? "/me/community-invitations"
                        : "/communities/" + communityId + "/invitations",
                null, callback(expectedRevision, response -> {
                    // The list is cleared only when a reply arrives, so old entries stay visible
                    // while loading and after a failure.
                    list.removeAllViews();
                    JSONArray items = response.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject invitation = items.optJSONObject(i);
                        LinearLayout card = ui.card();
                        // Received mode labels the card with the community name, community mode
                        // with the recipient name.
                        card.addView(ui.text(invitation.optString(communityId.isEmpty()
                                ? "communityName" : "recipientName"), 19, Ui.INK, true));
                        card.addView(ui.text(statusLabel(invitation.optString("status")), 14,
                                Ui.MUTED, false));
                        // Only pending invitations get an action button; other states show just
                        // their label.
                        if (invitation.optString("status").equals("pending")) {
                            card.addView(ui.button(communityId.isEmpty() ? "Принять приглашение" : "Отозвать приглашение",
                                    communityId.isEmpty() ? Ui.BLUE : Color.WHITE, () -> {
                                        String path = communityId.isEmpty()
                                                ? "/community-invitations/" + invitation.optString("id") + "/accept"
                                                : "/communities/" + communityId + "/invitations/" + invitation.optString("id");
                                        api.request(communityId.isEmpty() ? "POST" : "DELETE", path,
                                                communityId.isEmpty() ? new JSONObject() : null,
                                                callback(revision, done -> {
                                                    status.setText(communityId.isEmpty()
                                                            ? "Вы вступили в сообщество"
                                                            : "Приглашение отозвано");
                                                    changed.run();
                                                    load();
                                                }));
                                    }));
                        }
                        list.addView(card);
                    }
                    // Shown both when items is empty and when the key is absent.
                    if (list.getChildCount() == 0) {
                        LinearLayout card = ui.card();
                        card.addView(ui.text("Приглашений пока нет", 18, Ui.MUTED, false));
                        list.addView(card);
                    }
                }));
    }

    private void invite(String userId) {
        JSONObject body = new JSONObject();
        CatalogFilterMapper.put(body, "userId", userId);
        api.request("POST", "/communities/" + communityId + "/invitations", body,
                callback(revision, response -> {
                    status.setText("Приглашение отправлено");
                    load();
                }));
    }

    private ApiClient.Callback callback(long expectedRevision, Completed completed) {
        return new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                if (isCurrent(expectedRevision)) completed.run(response);
            }

            @Override
            public void fail(ApiClient.ApiException error) {
                // A 401 is acted on only while current: it clears the session, empties the list,
                // closes the hosting dialog if any, then asks for login. Other errors, and stale
                // 401s, fall through to fail(String), whose own isCurrent check stays silent for
                // stale replies.
                if (isCurrent(expectedRevision) && error.status == 401) {
                    api.clearSession();
                    list.removeAllViews();
                    if (hostingDialog != null) hostingDialog.dismiss();
                    requireLogin.run();
                    return;
                }
                fail(error.getMessage());
            }

            @Override
            public void fail(String message) {
                if (isCurrent(expectedRevision)) status.setText(message);
            }
        };
    }

    /**
     * Lets each request supply only its success handling while callback handles staleness and
     * errors.
     */
    private interface Completed { void run(JSONObject response); }

    /**
     * Known invitation states get a display label; any other value is shown as it came from the
     * server.
     */
    private static String statusLabel(String status) {
        switch (status) {
            case "pending": return "Ожидает ответа";
            case "accepted": return "Принято";
            case "revoked": return "Отозвано";
            case "expired": return "Срок истёк";
            default: return status;
        }
    }
}
