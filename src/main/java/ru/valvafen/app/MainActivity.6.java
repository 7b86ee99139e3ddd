package ru.valvafen.app;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.valvafen.app.auth.TelegramAuthCoordinator;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.data.EntryDraft;
import ru.valvafen.app.data.EntryDraftCatalog;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.notifications.NotificationDeliveryJobService;
import ru.valvafen.app.recording.TrackStore;
import ru.valvafen.app.ui.AuthMethodsView;
import ru.valvafen.app.ui.CommunityInvitationsView;
import ru.valvafen.app.ui.EntryEditorView;
import ru.valvafen.app.ui.GpxImportView;
import ru.valvafen.app.ui.ImageAttachmentsView;
import ru.valvafen.app.ui.LostNoticeView;
import ru.valvafen.app.ui.NotificationSettingsView;
import ru.valvafen.app.ui.ProfileFieldsView;
import ru.valvafen.app.ui.Ui;

public final class MainActivity extends AppCompatActivity {
    private static final String DEFAULT_CITY = "554234";
    private ApiClient api;
    private CityCatalog cities;
    private Ui ui;
    private LinearLayout content;
    private EntryEditorView editorView;
    private String selected = "activities", cityId = DEFAULT_CITY;
    private String activeEditorKind, activeEditorCommunityId = "";
    private JSONObject editorEntry;
    private ImageAttachmentsView imageTarget;
    private int screenVersion;
    private TelegramAuthCoordinator telegramAuth;
    private TrackStore tracks;

    private void showDrafts() { rememberScreen("drafts", this::showDrafts); page("Черновики и отправки", false);
        EntryDraftCatalog drafts = new EntryDraftCatalog(this, api.getUserId());
        List<EntryDraft> pending = drafts.list();
        List<TrackStore.Track> localRecordings = tracks.listLocalRecords();
        boolean gpxDraft = GpxImportView.hasDraft(this, api), profileDraft = ProfileFieldsView.hasDraft(this, api);
        // The placeholder appears only when all four sources are empty.
        if (pending.isEmpty() && localRecordings.isEmpty() && !gpxDraft && !profileDraft) {
            content.addView(ui.text("Здесь появятся черновики и тренировки, сохранённые на телефоне", 17, Ui.MUTED, false));
        }
        for (TrackStore.Track track : localRecordings) {
            LinearLayout card = ui.card(); content.addView(card);
            card.addView(ui.text(getLocalTrackTitle(track), 20, Ui.INK, true));
            // A queued track shows a different label while its privacy change is pending. Unknown
            // states fall back to "saved on phone".
            String state = switch (track.state()) { case "paused" -> "На паузе"; case "queued" -> tracks.isPrivacyPending(track.id())
                    ? "Применяем «Только я»…" : "Ожидает отправки"; case "recording" -> "Идёт запись"; case "upload_blocked" -> "Требуется ваше действие"; default -> "Сохранена на телефоне"; };
            card.addView(ui.text(state + " · " + formatDuration(track.elapsedMillis()), 14, Ui.MUTED, false));
            // Only a "ready" track opens the publish screen; every other state returns to the
            // recorder.
            card.addView(ui.button("Открыть", -1, () -> { selected = "record"; if (track.state().equals("ready")) showPublishTrack(track); else renderRecorder(); }));
        }
        if (gpxDraft) {
        LinearLayout card = ui.card(); content.addView(card); card.addView(ui.text("Тренировка из GPX", 20, Ui.INK, true));
        card.addView(ui.button("Продолжить", -1, this::restoreGpxImport));
        }
        if (profileDraft) { LinearLayout card = ui.card(); content.addView(card); card.addView(ui.text("Изменения профиля", 20, Ui.INK, true));
        card.addView(ui.button("Продолжить", -1, this::showProfile)); }
        for (EntryDraft draft : pending) {
        LinearLayout card = ui.card(); content.addView(card); card.addView(ui.text(draft.title(), 20, Ui.INK, true));
        card.addView(ui.text(EntryDraftCatalog.label(draft.kind()) + (draft.pending()
                ? " · Проверяем отправку" : " · Черновик"), 14, Ui.MUTED, false));
        card.addView(ui.button("Продолжить", -1, () -> resumeDraft(draft)));
        // Drafts with a pending submission cannot be deleted from this screen.
        if (!draft.pending()) card.addView(ui.button("Удалить черновик", -1, () -> new AlertDialog.Builder(this)
                .setTitle("Удалить черновик?").setMessage("Несохранённые изменения исчезнут с этого телефона.")
                .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (dialog, ignored) -> {
                    // Re-renders after removal so the list matches storage. On failure the screen
                    // stays as it is and the draft key is logged.
                    try { drafts.remove(draft); showDrafts(); } catch (Exception delete) {
                        Log.e("VmesteDrafts", "Cannot remove draft key=" + draft.key(), delete);
                        toast("Не удалось удалить черновик"); }}).show()));
        }
    }

    private void resumeDraft(EntryDraft draft) {
        // A community id takes precedence over the kind and objectId checks below.
        if (!draft.communityId().isEmpty()) {
            // Community drafts reopen in the editor of their community.
            showEditor(draft.kind(), null, draft.communityId());
            return;
        }
        if (draft.kind().equals("lost")) {
            // A locally saved bike copy wins. Without one, the bike is loaded from the server.
            JSONObject local = LostNoticeView.readDraftBike(this, api, draft.objectId());
            if (local != null) showLostForm(local);
            else { page("Поиск велосипеда", false); api.request("GET", "/bikes/" + draft.objectId(), null, callback(this::showLostForm)); }
        } else if (draft.objectId().isEmpty()) {
            showEditor(draft.kind(), null);
        } else {
            // Prefer the saved entry snapshot; otherwise load the entry from the server.
            try { if (!draft.sourceEntryJson().isEmpty()) {
                showEditor(draft.kind(), new JSONObject(draft.sourceEntryJson())); return; } }
            catch (JSONException unreadable) { Log.e("VmesteDrafts", "Cannot restore owner snapshot key=" + draft.key(), unreadable); }
            page("Черновик", false); api.request("GET", "/" + draft.kind() + "/" + draft.objectId(), null, callback(entry -> showEditor(draft.kind(), entry)));
        }
    }

    private void showNotificationSettings() {
        rememberScreen("notification-settings", this::showNotificationSettings);
        page("Уведомления", false);
        CityCatalog.City city = cities.findById(cityId);
        content.addView(new NotificationSettingsView(this, ui, api, cities, cityId,
                city == null ? 54.7104d : city.latitude(), city == null ? 20.5101d : city.longitude(),
                this::renderLogin, this::requestNotificationsPermission, () -> NotificationDeliveryJobService.schedule(this)));
    }

    private void showAuthMethods() { rememberScreen("auth-methods", this::showAuthMethods); page("Способы входа", false); content.addView(new AuthMethodsView(this, ui, api, telegramAuth, this::renderLogin)); }

    private void showInvitations() { rememberScreen("invitations", this::showInvitations); page("Приглашения", false);
        content.addView(new CommunityInvitationsView(this, ui, api, "", this::renderLogin, () -> {})); }

    private void requestNotificationsPermission() {
        // Before Android 13, POST_NOTIFICATIONS is not a runtime permission, so delivery is
        // scheduled at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            NotificationDeliveryJobService.schedule(this);
        } else {
            // The permission result arrives with request code 31 and must be handled under that
            // code.
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 31);
        }
    }

    private void showNotifications() { rememberScreen("notifications", this::showNotifications); page("Уведомления", false);
        int version = screenVersion;
        api.request("GET", "/notifications", null, callback(response -> {
            // Drops the reply if screenVersion changed after the request was sent, so a late
            // response never draws into a newer screen.
            if (version != screenVersion) return;
            JSONArray notifications = response.optJSONArray("items");
            if (notifications == null || notifications.length() == 0) { LinearLayout empty = ui.card(); empty.addView(ui.text("Пока нет уведомлений", 22, Ui.INK, true)); content.addView(empty); }
            for (int i = 0; notifications != null && i < notifications.length(); i++) {
                JSONObject n = notifications.optJSONObject(i); LinearLayout card = ui.card(); card.addView(ui.text(n.optString("body"), 16, Ui.INK, false));
                // Moderation notices and items with canOpenTarget false get no button; a missing
                // canOpenTarget counts as true. A null commentId is passed as "" rather than the
                // text "null".
                if (!n.optString("category").equals("moderation") && n.optBoolean("canOpenTarget", true)) card.addView(ui.button("Открыть", -1, () -> { if (n.optString("category").equals("comments") && n.optString("targetKind").equals("entry")) showDiscussion(n.optString("targetId"), false, n.isNull("commentId") ? "" : n.optString("commentId")); else if (n.optString("targetKind").equals("user")) showChats(n.optString("targetId"), ""); else api.request("GET", "/entries/" + n.optString("targetId"), null, callback(entry -> showDetail(entry, entry.optString("kind")))); }));
                content.addView(card);
            }
            // Sent only after the list was drawn for the still-current screen; its response is
            // ignored.
            api.request("POST", "/notifications", object(), callback(ignored -> {}));
        }));
    }

    private android.widget.Spinner spinner(LinearLayout parent, String label, String[] values) { parent.addView(ui.text(label, 13, Ui.MUTED, false)); android.widget.Spinner spinner = new android.widget.Spinner(this);
        spinner.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values)); parent.addView(spinner, new LinearLayout.LayoutParams(-1, ui.dp(48))); return spinner; }

    private void showEditor(String kind) {
        // Activities are created through the recorder, not the editor. Lost notices start from a
        // bike, so the user is sent to the bikes list instead.
        if (kind.equals("activities")) { selected = "record"; renderRecorder(); return; }
        if (kind.equals("lost")) { showCollection("bikes"); toast("Откройте свой велосипед и выберите «Сообщить о пропаже»"); return; }
        showEditor(kind, null);
    }

    private void showEditor(String kind, JSONObject entry) { showEditor(kind, entry, ""); }

    private void showEditor(String kind, JSONObject entry, String creationCommunityId) {
        // A saved "<kind>:new" key in the user's "drafts-<userId>" preferences means a new-entry
        // draft exists.
        boolean hasDraft = getSharedPreferences("drafts-" + api.getUserId(), MODE_PRIVATE).contains(kind + ":new");
        // The privacy check gates only new activities without a draft; once privacy is ready, the
        // callback re-enters showEditor with the same arguments.
        if (kind.equals("activities") && entry == null && !hasDraft && !ensurePrivacyReady(() -> showEditor(kind, null))) return;
        String id = entry == null ? "" : entry.optString("id");
        // New community entries are keyed by community, e.g. kind "events", community "12" gives
        // "community-editor:events:12". All others use the entry id, which is empty for a new
        // entry ("editor:events:").
        String editorKey = entry == null && !creationCommunityId.isEmpty() ? "community-editor:" + kind + ":" + creationCommunityId : "editor:" + kind + ":" + id;
        // Restoring an existing entry fetches it again from the server instead of reusing the
        // entry object held here.
        rememberScreen(editorKey, () -> { if (id.isEmpty()) showEditor(kind, null, creationCommunityId);
            else { page("Редактирование", false); api.request("GET", "/" + kind + "/" + id, null, callback(fresh -> showEditor(kind, fresh))); } });
        page(entry == null ? "Создать" : "Редактировать", false); activeEditorKind = kind;
        activeEditorCommunityId = creationCommunityId; editorEntry = entry; int editorVersion = screenVersion;
        LinearLayout card = ui.card(); content.addView(card);
        editorView = new EntryEditorView(this, ui, api, kind, cityId, entry, creationCommunityId, new EntryEditorView.Host() {
            // imageTarget is kept so the picked document can be routed back to this attachment
            // view; image picks use request code 43, GPX picks 41.
            @Override public void chooseImage(ImageAttachmentsView target) { imageTarget = target;
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(target.getPendingMimeType()).addCategory(Intent.CATEGORY_OPENABLE), 43); }
            @Override public void chooseGpx() {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 41); }
            @Override public void completed(JSONObject response) {
                // Ignores completion from an editor whose screen was replaced, and clears the
                // editor state before showing the result.
                if (editorVersion != screenVersion) return; editorView = null; activeEditorKind = null; showPublicationResult(response, kind); }
        });
        // Uses the entry's own cityId, or the current cityId when the entry has none or is new. An
        // unknown city leaves the map centre unset.
        CityCatalog.City editorCity = cities.findById(entry == null ? cityId : entry.optString("cityId", cityId));
        if (editorCity != null) editorView.setMapCenter(editorCity.latitude(), editorCity.longitude());
        card.addView(editorView);
    }

    private void showLostForm(JSONObject bike) {
        String id = bike.optString("id");
        rememberScreen("lost-form:" + id, () -> api.request("GET", "/bikes/" + id, null, callback(this::showLostForm)));
        page("Сообщить о пропаже", false);
        CityCatalog.City lostCity = cities.findById(cityId);
        content.addView(new LostNoticeView(this, ui, api, bike, cityId,
                lostCity == null ? 54.7104d : lostCity.latitude(), lostCity == null ? 20.5101d : lostCity.longitude(),
                response -> showPublicationResult(response, "lost"), this::renderLogin));
    }

}
