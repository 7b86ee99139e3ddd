package ru.valvafen.app;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.data.PrivacyPreferences;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.ui.AppSettingsView;
import ru.valvafen.app.ui.AvatarView;
import ru.valvafen.app.ui.BlockedUsersView;
import ru.valvafen.app.ui.ChatThreadView;
import ru.valvafen.app.ui.CommunityContentView;
import ru.valvafen.app.ui.CommunityManagementView;
import ru.valvafen.app.ui.DiscussionView;
import ru.valvafen.app.ui.ImageAttachmentsView;
import ru.valvafen.app.ui.PrivacySettingsView;
import ru.valvafen.app.ui.SavedEntriesView;
import ru.valvafen.app.ui.Ui;

public final class MainActivity extends AppCompatActivity {
    private ApiClient api;
    private Ui ui;
    private CityCatalog cities;
    private String cityId = "554234";
    private String selected = "activities";
    private LinearLayout root, content;
    private ImageAttachmentsView imageTarget;
    private String peer = "";
    private String contextId = "";

    private int screenVersion;

    private void addCommunityActions(LinearLayout card, JSONObject entry) {
        // The version is captured before the request so a membership reply for a screen the user
        // has left is dropped. The actions column is attached now and filled when the reply
        // arrives.
        int version = screenVersion; String id = entry.optString("id"); LinearLayout actions = ui.column(); card.addView(actions);
        api.request("GET", "/communities/" + id + "/membership", null, callback(response -> {
            if (version != screenVersion) return;
            boolean joined = response.optBoolean("joined");
            String status = response.optString("status");
            if (joined) {
                actions.addView(ui.button("Чат сообщества", Ui.BLUE, () -> showDiscussion(id, true)));
                actions.addView(ui.button("Публикации и встречи", -1, () -> showCommunityContent(id)));
                // The label depends on any one of the three management permissions. The same
                // screen opens either way.
                actions.addView(ui.button(response.optBoolean("canManageMembers") || response.optBoolean("canReviewRequests") || response.optBoolean("canTransferOwnership") ? "Управление сообществом" : "Участники", -1, () -> showCommunityManagement(id)));
                // Owners get no leave button. Leaving and withdrawing a pending request both send
                // DELETE to the same join path. Each redraws the detail only if this screen is
                // still current.
                if (!response.optString("role").equals("owner")) actions.addView(ui.button("Покинуть сообщество", -1, () -> new AlertDialog.Builder(this).setMessage("Покинуть сообщество?").setNegativeButton("Отмена", null).setPositiveButton("Покинуть", (dialog, button) -> api.request("DELETE", "/communities/" + id + "/join", null, callback(data -> { if (version == screenVersion) showDetail(entry, "communities"); }))).show()));
            } else if (status.equals("pending")) {
                actions.addView(ui.text("Заявка на вступление отправлена", 15, Ui.MUTED, false));
                actions.addView(ui.button("Отозвать заявку", -1, () -> api.request("DELETE", "/communities/" + id + "/join", null, callback(data -> { if (version == screenVersion) showDetail(entry, "communities"); }))));
            } else if (status.equals("excluded")) {
                actions.addView(ui.text("Вы исключены из сообщества", 15, Ui.MUTED, false));
            } else actions.addView(ui.button(response.optString("joinPolicy").equals("approval") ? "Подать заявку" : "Вступить", Ui.BLUE, () -> api.request("POST", "/communities/" + id + "/join", object(), callback(data -> { if (version == screenVersion) showDetail(entry, "communities"); }))));
        }));
    }

    private void showCommunityManagement(String id) {
        rememberScreen("members:" + id, () -> showCommunityManagement(id));
        page("Участники сообщества", false);
        int version = screenVersion;
        api.request("GET", "/communities/" + id + "/membership", null, callback(membership -> {
            if (version != screenVersion) return;
            // After a change inside the view, this reloads only while a session exists. Otherwise
            // it resets the tab to activities and shows login.
            content.addView(new CommunityManagementView(this, ui, api, id, membership, () -> { if (api.hasSession()) showCommunityManagement(id); else { selected = "activities"; renderLogin(); } }));
        }));
    }

    private void showCommunityContent(String id) {
        rememberScreen("community-content:" + id, () -> showCommunityContent(id)); page("В сообществе", false);
        content.addView(new CommunityContentView(this, ui, api, id, new CommunityContentView.Host() {
            // The page is switched before the entry loads. The kind used to render it comes from
            // the response, not from the list.
            @Override public void openEntry(String entryId) { page("Публикация", false); api.request("GET", "/entries/" + entryId, null, callback(entryValue -> showDetail(entryValue, entryValue.optString("kind")))); }
            @Override public void create(String kind, String communityId) { showEditor(kind, null, communityId); }
            @Override public void requireLogin() { MainActivity.this.renderLogin(); }
        }));
    }

    private void showDiscussion(String id, boolean community) { showDiscussion(id, community, ""); }

    /**
     * A nested id is kept only if it is exactly 32 lowercase hex characters. Null or anything else
     * becomes empty. The remembered key uses the cleaned value, so restoring the screen reuses it.
     */
    private void showDiscussion(String id, boolean community, String selectedNested) { selectedNested = selectedNested != null && selectedNested.matches("[a-f0-9]{32}") ? selectedNested : ""; String nested = selectedNested; rememberScreen("discussion:" + id + ":" + community + ":" + nested, () -> showDiscussion(id, community, nested));
        // A community discussion opens as a chat thread with an empty context instead of a comment
        // list.
        if (community) { showThread(id, "", true); return; }
        page("Комментарии", false);
        DiscussionView view = new DiscussionView(this, ui, api, id, nested, this::renderLogin);
        // The composer is pinned to root rather than content, so it stays visible while comments
        // scroll.
        content.setPadding(0, 0, 0, ui.dp(12)); content.setBackgroundColor(Ui.SURFACE); content.addView(view); view.pinComposerTo(root);
    }

    /**
     * The reason is sent as typed, including an empty string.
     */
    private void report(String target){ EditText reason=ui.field("Причина жалобы", ""); new AlertDialog.Builder(this).setTitle("Пожаловаться").setView(reason).setNegativeButton("Отмена", null).setPositiveButton("Отправить", (d,w)->api.request("POST","/reports",object("targetId",target,"reason",reason.getText().toString()),callback(r->toast("Жалоба отправлена")))).show(); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    private void showChats(String peer, String context) {
        // Peer and context are stored on the activity before any drawing. An empty peer means the
        // conversation list.
        rememberScreen("chat:" + peer + ":" + context, () -> showChats(peer, context)); this.peer = peer; this.contextId = context; page(peer.isEmpty() ? "Сообщения" : "Переписка", false);
        int version = screenVersion; if (!peer.isEmpty()) { showThread(peer, context, false); return; }
        api.request("GET", "/messages", null, callback(data -> {
            // A null or empty list shows the hint card. The loop below also guards against null.
            if (screenVersion != version) return; JSONArray items = data.optJSONArray("items"); if (items == null || items.length() == 0) { LinearLayout hint = ui.card(); hint.addView(ui.text("Пока нет сообщений", 22, Ui.INK, true)); hint.addView(ui.button("Найти друзей", Ui.BLUE, MainActivity.this::showPeople)); content.addView(hint); }
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); LinearLayout card = ui.card(); LinearLayout line = ui.row();
                line.addView(new AvatarView(this, ui, api, item.optString("name"), item.optString("avatarMediaId"), 48));
                // The unread suffix appears only when the count is above zero, e.g. 3 gives "Name
                // ·  3 новых".
                TextView open = ui.text(item.optString("name") + (item.optInt("unreadCount") > 0 ? "  ·  " + item.optInt("unreadCount") + " новых" : ""), 16, Ui.INK, true); open.setMinHeight(ui.dp(48)); open.setGravity(Gravity.CENTER_VERTICAL); line.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                ui.separateRow(line); card.setOnClickListener(v -> showChats(item.optString("id"), "")); card.setFocusable(true); card.addView(line); content.addView(card);
            }
        }));
    }

    private void showThread(String peer, String context, boolean community) {
        // If cityId is not in the catalog, the fixed fallback coordinates below are passed
        // instead.
        CityCatalog.City city = cities.findById(cityId);
        ChatThreadView thread = new ChatThreadView(this, ui, api, peer, context, community, city == null ? 54.7104 : city.latitude(), city == null ? 20.5101 : city.longitude(), new ChatThreadView.Host() {
            // imageTarget records which attachment list receives the picked document under request
            // code 43. The MIME filter comes from that list.
            @Override public void chooseImage(ImageAttachmentsView attachments) { imageTarget = attachments; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(attachments.getPendingMimeType()).addCategory(Intent.CATEGORY_OPENABLE), 43); }
            @Override public void openEntry(String entryId) { api.request("GET", "/entries/" + entryId, null, callback(entry -> showDetail(entry, entry.optString("kind")))); }
            @Override public void openPerson(String personId, String personName) { MainActivity.this.showPerson(personId, personName); }
            // Without a session, closing goes to login instead of back navigation.
            @Override public void close() { if (!api.hasSession()) renderLogin(); else onBackPressed(); }
        });
        // This replaces root's second child, so root must already have at least two. Height 0 with
        // weight 1 lets the thread fill the remaining space.
        root.removeViewAt(1); imageTarget = thread.getAttachments(); root.addView(thread, 1, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private void showBlockedUsers() {
        rememberScreen("blocks", this::showBlockedUsers);
        page("Заблокированные", false);
        content.addView(new BlockedUsersView(this, ui, api, this::renderLogin));
    }

    private void showSavedEntries() {
        rememberScreen("saved", this::showSavedEntries);
        page("Сохранённое", false);
        content.addView(new SavedEntriesView(this, ui, api, new SavedEntriesView.Host() {
            @Override public void renderEntry(LinearLayout item, JSONObject entry) { MainActivity.this.addEntryCardTo(item, entry, entry.optString("kind")); }
            @Override public void requireLogin() { MainActivity.this.renderLogin(); }
        }));
    }

    private void refreshPrivacyPreferences() {
        // A success needs no handling here. A failure is only logged and the cached preferences
        // stay as they are.
        new PrivacyPreferences(this, api.getUserId()).refresh(api, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) { }
            @Override public void fail(String message) {
                Log.w("VmestePrivacy", "Privacy refresh unavailable; preserving confirmed account cache: " + message);
            }
        });
    }

    private void showAppSettings() {
        rememberScreen("app-settings", this::showAppSettings);
        page("Оформление и единицы", false);
        // The activity is recreated so the changed appearance and unit settings take effect.
        content.addView(new AppSettingsView(this, ui, () -> recreate()));
    }

    private void showPrivacySettings() {
        rememberScreen("privacy-settings", this::showPrivacySettings);
        page("Приватность", false);
        content.addView(new PrivacySettingsView(this, ui, api, cities.findById(cityId), new PrivacySettingsView.Host() {
            @Override public void requireLogin() { renderLogin(); }
            @Override public void saved() { toast("Настройки сохранены"); }
        }));
    }

    /**
     * This returns true when confirmed settings are cached, and the caller then opens the form
     * itself. Otherwise it shows a loading page, returns false and runs openForm on a successful
     * refresh.
     */
    private boolean ensurePrivacyReady(Runnable openForm) {
        PrivacyPreferences privacy = new PrivacyPreferences(this, api.getUserId());
        if (privacy.hasConfirmedSettings()) return true;
        page("Настройки публикации", false);
        int version = screenVersion;
        content.addView(ui.text("Загружаем ваш выбор приватности", 17, Ui.MUTED, false));
        privacy.refresh(api, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) { if (version == screenVersion) openForm.run(); }
            @Override public void fail(String message) {
                if (version != screenVersion) return; content.removeAllViews();
                content.addView(ui.text("Не удалось загрузить настройки приватности. Запись на телефоне сохранена.", 17, Ui.MUTED, false));
                // Retry calls this again. The form opens directly only if settings became
                // confirmed meanwhile.
                content.addView(ui.button("Повторить", Ui.BLUE, () -> { if (ensurePrivacyReady(openForm)) openForm.run(); }));
            }
            @Override public void fail(ApiClient.ApiException exception) {
                // An expired session clears the session and shows login, but only on the current
                // screen. Every other error falls through to the message handler, which checks the
                // version again.
                if (version == screenVersion && AuthSessionGuard.isExpiredSession(exception)) { api.clearSession(); renderLogin(); return; }
                fail(exception.getMessage());
            }
        });
        return false;
    }

}
