package ru.valvafen.app;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.EntryLink;
import ru.valvafen.app.data.EntryLinkStore;
import ru.valvafen.app.data.GpxActivityDto;
import ru.valvafen.app.data.GpxCodec;
import ru.valvafen.app.data.GpxDraftStore;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.recording.TrackStore;
import ru.valvafen.app.ui.EntryEditorView;
import ru.valvafen.app.ui.GpxImportView;
import ru.valvafen.app.ui.ImageAttachmentsView;
import ru.valvafen.app.ui.Ui;

public final class MainActivity extends AppCompatActivity {
    private static final List<String> MAIN_SCREENS =
            List.of("profile", "record", "discover");

    private LinearLayout content;
    private Ui ui;
    private ApiClient api;
    private EntryLinkStore entryLinks;
    private TrackStore tracks;
    private EntryEditorView editorView;
    private ImageAttachmentsView imageTarget;
    private JSONObject profile = new JSONObject();
    private String selected = "activities";
    private String cityId = "554234";
    private String activeEditorKind;
    private JSONObject editorEntry;
    private String activeEditorCommunityId = "";
    private boolean restoringScreen;
    private boolean publicEntryVisible;
    private int screenVersion;
    private Screen currentScreen;
    private final Deque<Screen> history = new ArrayDeque<>();
    private final ExecutorService gpxReader = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void readGpxFile(Uri uri, boolean activityImport) {
        if (!api.hasSession()) {
            renderLogin();
            return;
        }
        // Session and city are captured before going off the main thread, so the draft is stored
        // for the account that picked the file even if the user switches account meanwhile.
        ApiClient.Session account = api.captureSession();
        String selectedCity = cityId;
        if (activityImport) {
            rememberScreen("gpx-import", this::restoreGpxImport);
            page("Читаем GPX…", false);
            var progress = ui.card();
            progress.addView(ui.text("До 8 МБ и 50 000 точек", 15, Ui.MUTED, false));
            content.addView(progress);
        } else {
            toast("Читаем GPX…");
        }
        int version = screenVersion;
        // Runs on the single-thread gpxReader, so GPX reads and exports never overlap. Each UI
        // callback below applies only if screenVersion, the session and the activity are
        // unchanged, so a late result cannot draw over a newer screen or another account.
        gpxReader.execute(() -> {
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                if (stream == null) {
                    throw new IOException("File provider returned no stream uri=" + uri);
                }
                if (activityImport) {
                    var imported = new GpxCodec().parseActivity(stream);
                    // The draft is saved before the UI check, so a parsed import survives a screen
                    // change and can be resumed with restoreGpxImport.
                    new GpxDraftStore(this, account.userId()).saveSource(imported, selectedCity);
                    runOnUiThread(() -> {
                        if (version == screenVersion
                                && account.equals(api.captureSession())
                                && !isDestroyed()) {
                            try {
                                showGpxImport(imported);
                            } catch (Exception error) {
                                showGpxReadFailure(uri, activityImport, error);
                            }
                        }
                    });
                    return;
                }
                var points = new GpxCodec().parse(stream);
                runOnUiThread(() -> {
                    if (version == screenVersion && account.equals(api.captureSession())
                            && editorView != null && !isDestroyed()) {
                        editorView.addGpx(points);
                    }
                });
            } catch (Exception error) {
                Log.e("Vmeste",
                        "Cannot import GPX uri=" + uri
                                + " activity=" + activityImport
                                + " owner=" + account.userId(), error);
                runOnUiThread(() -> {
                    if (version == screenVersion && account.equals(api.captureSession())
                            && !isDestroyed()) {
                        showGpxReadFailure(uri, activityImport, error);
                    }
                });
            }
        });
    }

    private void showGpxReadFailure(Uri uri, boolean activityImport, Exception error) {
        Log.e("Vmeste", "Cannot open GPX import uri=" + uri
                + " activity=" + activityImport, error);
        toast("Не удалось прочитать GPX. Проверьте файл или выберите другой.");
        if (activityImport) {
            var card = ui.card();
            card.addView(ui.text("Файл не удалось открыть", 20, Ui.INK, true));
            card.addView(ui.button(
                    "Выбрать другой файл", Ui.BLUE,
                    () -> startActivityForResult(
                            new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                                    .setType("*/*")
                                    .addCategory(android.content.Intent.CATEGORY_OPENABLE),
                            45)));
            if (GpxImportView.hasDraft(this, api)) {
                card.addView(ui.button(
                        "Продолжить предыдущий импорт", -1,
                        this::restoreGpxImport));
            }
            content.addView(card);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent intent) {
        super.onActivityResult(request, result, intent);
        if (result == RESULT_OK && intent != null && intent.getData() != null) {
            // 41 picks a GPX file for the editor, 45 picks one for an activity import
            if (request != 41 && request != 45) {
                try {
                    // 44: avatar picture
                    if (request == 44) {
                        SharedPreferences pending = getSharedPreferences("avatar-picker", MODE_PRIVATE);
                        String expectedAccount = pending.getString("accountId", "");
                        // The picker stored the account that opened it; a result arriving after an
                        // account switch is ignored.
                        if (api.hasSession() && api.getUserId().equals(expectedAccount)) {
                            toast("Фото загружается…");
                            int avatarVersion = screenVersion;
                            api.uploadImage(this, intent.getData(), avatarCallback(uploaded -> {
                                // Checked again after upload, since the session may change while
                                // the image is uploading.
                                if (!api.getUserId().equals(expectedAccount)) return;
                                api.request("PATCH", "/me", object("avatarMediaId", uploaded.optString("id")),
                                        avatarCallback(user -> {
                                            profile = user;
                                            cacheProfile();
                                            // If the user navigated away during the upload, the
                                            // profile is still cached but only a toast is shown,
                                            // so the current screen is not replaced.
                                            if (isFinishing() || isDestroyed() || screenVersion != avatarVersion) {
                                                if (!isFinishing() && !isDestroyed()) {
                                                    toast("Фото профиля обновлено");
                                                }
                                                return;
                                            }
                                            selected = "profile";
                                            showProfile();
                                        }));
                            }));
                        }
                    }
                    // 43: images for the pending attachments
                    if (request == 43) {
                        // With no explicit target, images go to the open editor's pending
                        // attachments; with neither, the pick is dropped.
                        if (imageTarget == null && editorView != null) {
                            imageTarget = editorView.getPendingImageAttachments();
                        }
                        if (imageTarget != null) imageTarget.add(intent.getData());
                    }
                    // 42: destination of a GPX export
                    if (request == 42) {
                        exportGpx(intent.getData());
                    }
                } catch (Exception error) {
                    Log.e("Vmeste", "Cannot handle document result request=" + request
                            + " uri=" + intent.getData() + " account=" + api.getUserId(), error);
                    toast("Не удалось обработать файл. Откройте его ещё раз.");
                }
                return;
            }
            readGpxFile(intent.getData(), request == 45);
        }
    }

    // Callback that drops the session and returns to login when it has expired
    private ApiClient.Callback avatarCallback(Consumer<JSONObject> completed) {
        return new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                completed.accept(response);
            }

            @Override
            public void fail(String message) {
                if (!isFinishing() && !isDestroyed()) toast(message);
            }

            @Override
            public void fail(ApiClient.ApiException error) {
                if (AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    if (!isFinishing() && !isDestroyed()) renderLogin();
                    return;
                }
                fail(error.getMessage());
            }
        };
    }

    private void exportGpx(Uri destination) {
        var owner = api.captureSession();
        var recorder = getSharedPreferences("gpx-export", MODE_PRIVATE);
        String entryId = recorder.getString("entryId", "");
        // The export target is taken from "gpx-export" prefs and must belong to the current
        // account and be a 32-char lowercase hex id; otherwise nothing is requested.
        if (owner.token().isEmpty()
                || !owner.userId().equals(recorder.getString("accountId", ""))
                || !entryId.matches("[a-f0-9]{32}")) {
            toast("Откройте запись и повторите экспорт");
            return;
        }
        gpxReader.execute(() -> {
            try {
                JSONObject entry = api.requestBlocking("GET", "/entries/" + entryId, null, owner);
                JSONObject details = entry.optJSONObject("details");
                JSONArray points = details == null ? null : details.optJSONArray("points");
                // Only activities and routes with a points array are written; anything else throws
                // and ends in the failure toast.
                if (points == null || !List.of("activities", "routes")
                        .contains(entry.optString("kind"))) {
                    throw new IllegalStateException("Export source contains no permitted geometry entry=" + entryId);
                }
                String gpx = new GpxCodec().export(points);
                // The session is rechecked after the network call so a file is not written after
                // an account switch.
                if (!owner.equals(api.captureSession()) || Thread.currentThread().isInterrupted()) return;
                // Mode "wt" truncates the document, so an existing file is fully replaced rather
                // than partly overwritten.
                try (OutputStream stream = getContentResolver().openOutputStream(destination, "wt")) {
                    if (stream == null) throw new IOException("Document provider returned no output stream uri=" + destination);
                    stream.write(gpx.getBytes(StandardCharsets.UTF_8));
                }
                // Prefs are cleared only if they still name this entry and account, so a newer
                // export request made meanwhile is kept.
                if (entryId.equals(recorder.getString("entryId", ""))
                        && owner.userId().equals(recorder.getString("accountId", ""))) {
                    recorder.edit().clear().apply();
                }
                // Toasts are posted to the main thread and skipped once the activity is gone or
                // the session changed.
                handler.post(() -> {
                    if (isFinishing() || isDestroyed() || !owner.equals(api.captureSession())) return;
                    toast("GPX сохранён");
                });
            } catch (Exception error) {
                Log.e("VmesteGpx", "Cannot export current allowed geometry account=" + owner.userId()
                        + " entry=" + entryId + " destination=" + destination, error);
                handler.post(() -> {
                    if (!isFinishing() && !isDestroyed() && owner.equals(api.captureSession())) {
                        toast("Не удалось экспортировать GPX. Проверьте доступ к записи и повторите.");
                    }
                });
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("tab", selected);
        if (currentScreen != null) {
            state.putString("screen", currentScreen.key());
        }
        ArrayList<String> keys = new ArrayList<>();
        // History entries are saved as "tab|key"; restore Runnables cannot be saved.
        for (Screen screen : history) keys.add(screen.tab() + "|" + screen.key());
        state.putStringArrayList("history", keys);
        if (editorView != null && activeEditorKind != null) {
            editorView.saveDraft();
            state.putString("editorKind", activeEditorKind);
            state.putString("editorCommunityId", activeEditorCommunityId);
            // Editor meta goes to per-account prefs; "{}" stands for a new, unsaved entry.
            getSharedPreferences("drafts-" + api.getUserId(), MODE_PRIVATE).edit()
                    .putString("editorMeta", editorEntry == null ? "{}" : editorEntry.toString())
                    .apply();
        }
    }

    @Override
    public void onBackPressed() {
        if (!api.hasSession()) {
            // Without a session a pending entry link is handled in two steps: first back shows the
            // public entry, the next clears the link and shows login.
            EntryLink link = entryLinks.read();
            if (link != null && !publicEntryVisible) showPublicEntry(link);
            else if (link != null) {
                entryLinks.clear(link);
                renderLogin();
            } else super.onBackPressed();
            return;
        }
        Screen previous = history.pollLast();
        if (previous != null) {
            currentScreen = previous;
            selected = previous.tab();
            // Keeps rememberScreen from pushing the screen being left, which would make back loop
            // between two screens; reset in finally even if restore throws.
            restoringScreen = true;
            try {
                previous.restore().run();
            } finally {
                restoringScreen = false;
            }
            return;
        }
        // Empty history always falls back to the activities tab.
        currentScreen = null;
        selected = "activities";
        showSelected();
    }

    private void rememberScreen(String key, Runnable restore) {
        // Re-rendering the same key does not add a history entry.
        if (!restoringScreen && currentScreen != null && !currentScreen.key().equals(key)) {
            history.addLast(currentScreen);
            // History is capped at 24; the oldest screen is dropped first.
            if (history.size() > 24) history.removeFirst();
        }
        currentScreen = new Screen(key, selected, restore);
    }

    private boolean isMainScreen() {
        // && binds tighter than ||: the last term means key equals selected and selected is one of
        // MAIN_SCREENS.
        return currentScreen == null
                || currentScreen.key().equals("collection:" + selected + ":false")
                || currentScreen.key().equals(selected) && MAIN_SCREENS.contains(selected);
    }

    private void restoreScreen(String key) {
        // Limit -1 keeps trailing empty parts, so "editor:kind:" yields an empty id and opens a
        // new editor. A key with too few parts throws, is logged and falls back to the selected
        // tab.
        String[] parts = key.split(":", -1);
        try {
            switch (parts[0]) {
                case "collection" -> showCollection(parts[1], Boolean.parseBoolean(parts[2]));
                case "discover" -> showDiscover();
                case "search" -> showGlobalSearch();
                case "city" -> chooseCity();
                case "profile" -> showProfile();
                case "edit-profile" -> showProfileEditor();
                case "record" -> renderRecorder();
                case "people" -> showPeople();
                case "person" -> showPerson(parts[1], "Профиль");
                case "person-activities" -> showPersonActivities(parts[1]);
                // Entry keys are "entry:kind:id"; the placeholder title is shown until details
                // load.
                case "entry" -> showDetail(object("id", parts[2], "title", "Публикация"), parts[1]);
                case "chat" -> showChats(parts[1], parts[2]);
                case "discussion" -> showDiscussion(parts[1], Boolean.parseBoolean(parts[2]),
                        parts.length > 3 ? parts[3] : "");
                case "members" -> showCommunityManagement(parts[1]);
                case "community-content" -> showCommunityContent(parts[1]);
                case "notification-settings" -> showNotificationSettings();
                case "privacy-settings" -> showPrivacySettings();
                case "app-settings" -> showAppSettings();
                case "blocks" -> showBlockedUsers();
                case "saved" -> showSavedEntries();
                case "drafts" -> showDrafts();
                case "notifications" -> showNotifications();
                case "auth-methods" -> showAuthMethods();
                case "invitations" -> showInvitations();
                case "publish" -> showPublishTrack(tracks.findById(parts[1]));
                case "gpx-import" -> restoreGpxImport();
                case "editor" -> {
                    if (parts[2].isEmpty()) showEditor(parts[1], null);
                    else {
                        page("Редактирование", false);
                        api.request("GET", "/" + parts[1] + "/" + parts[2], null,
                                callback(entry -> showEditor(parts[1], entry)));
                    }
                }
                case "community-editor" -> showEditor(parts[1], null, parts[2]);
                case "lost-form" -> {
                    page("Объявление", false);
                    api.request("GET", "/bikes/" + parts[1], null, callback(entry -> showLostForm(entry)));
                }
                default -> showSelected();
            }
        } catch (Exception error) {
            Log.e("Vmeste", "Cannot restore screen key=" + key, error);
            currentScreen = null;
            showSelected();
        }
    }

    /**
     * key identifies the screen for history and state saving; tab restores selected on back.
     */
    private record Screen(String key, String tab, Runnable restore) {}

    private interface Result {
        void accept(JSONObject value);
    }
}
