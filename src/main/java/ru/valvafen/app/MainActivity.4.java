package ru.valvafen.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.valvafen.app.auth.TelegramAuthCoordinator;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.notifications.NotificationDeliveryJobService;
import ru.valvafen.app.recording.TrackStore;
import ru.valvafen.app.recording.TrackUploadJobService;
import ru.valvafen.app.ui.AvatarView;
import ru.valvafen.app.ui.EntryFactsView;
import ru.valvafen.app.ui.EntryReactionsView;
import ru.valvafen.app.ui.EventParticipationView;
import ru.valvafen.app.ui.GeographicMapView;
import ru.valvafen.app.ui.GpxImportView;
import ru.valvafen.app.ui.MediaGalleryView;
import ru.valvafen.app.ui.NotificationMuteDialog;
import ru.valvafen.app.ui.ProfileFieldsView;
import ru.valvafen.app.ui.ProfileOverviewView;
import ru.valvafen.app.ui.SavedEntryButtonView;
import ru.valvafen.app.ui.Ui;

public final class MainActivity extends AppCompatActivity {
    private Ui ui;
    private ApiClient api;
    private CityCatalog cities;
    private TrackStore tracks;
    private TelegramAuthCoordinator telegramAuth;
    private LinearLayout content;
    private LinearLayout pageHeader;
    private Screen currentScreen;
    private int screenVersion;
    private JSONObject profile = new JSONObject();
    private String selected = "activities";
    private String cityId = "554234";
    private final Deque<Screen> history = new ArrayDeque<>();

    private void showProfile() {
        // The cache is kept per account under "profile-" plus the user id. An empty string means
        // nothing is cached. If the JSON fails to parse, the previous profile and cityId stay in
        // place and only a log line is written.
        SharedPreferences saved = getSharedPreferences("profile-" + api.getUserId(), MODE_PRIVATE);
        String cached = saved.getString("json", "");
        if (!cached.isEmpty()) {
            try {
                profile = new JSONObject(cached);
                // A cached profile without "cityId" keeps the city already held in the field.
                cityId = profile.optString("cityId", cityId);
            } catch (JSONException exception) {
                Log.e("VmesteProfile", "Cannot read confirmed profile"
                        + " account=" + api.getUserId(), exception);
            }
        }
        rememberScreen("profile", this::showProfile);
        page("Профиль", true);
        content.addView(new ProfileOverviewView(this, ui, api, profile,
                cities.getName(cityId), this::openProfileAction));
        if (GpxImportView.hasDraft(this, api)) {
            LinearLayout card = ui.card();
            card.addView(ui.button("Продолжить импорт тренировки", -1, this::restoreGpxImport));
            content.addView(card);
        }
    }

    private void showProfileEditor() {
        rememberScreen("edit-profile", this::showProfileEditor);
        page("Изменить профиль", false);
        LinearLayout details = ui.card();
        content.addView(details);
        LinearLayout heading = ui.row();
        heading.addView(new AvatarView(this, ui, api, profile.optString("name"),
                profile.optString("avatarMediaId"), 72));
        TextView name = ui.text(profile.optString("name", "Участник"), 24, Ui.INK, true);
        name.setPadding(ui.dp(16), 0, 0, 0);
        heading.addView(name, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        details.addView(heading);
        details.addView(ui.button("Изменить фото профиля", -1, () -> {
            // The account that opened the picker is stored before the chooser starts. The image
            // comes back later under request code 44.
            getSharedPreferences("avatar-picker", MODE_PRIVATE).edit()
                    .putString("accountId", api.getUserId()).apply();
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 44);
        }));
        // The remove button appears only when avatarMediaId is present, not JSON null, and not
        // empty. The PATCH sends JSON null to clear it.
        if (!profile.isNull("avatarMediaId") && !profile.optString("avatarMediaId").isEmpty()) {
            details.addView(ui.button("Удалить фото профиля", -1, () -> api.request("PATCH",
                    "/me", object("avatarMediaId", JSONObject.NULL), callback(response -> {
                        profile = response;
                        cacheProfile();
                        showProfile();
                    }))));
        }
        // This snapshot is taken after page(). The saved() callback redraws the profile only while
        // screenVersion still equals it.
        int version = screenVersion;
        details.addView(new ProfileFieldsView(this, ui, api, profile,
                cities.getName(cityId), new ProfileFieldsView.Host() {
            @Override
            public void chooseCity() {
                MainActivity.this.chooseCity();
            }

            @Override
            public void requireLogin() {
                renderLogin();
            }

            @Override
            public void saved(JSONObject update) {
                // The profile and its cache are updated even when the user has left the editor.
                // Only the redraw is skipped.
                profile = update;
                cacheProfile();
                // Only return to the profile if the user is still on this editor screen
                if (version == screenVersion && !isFinishing() && !isDestroyed()) {
                    showProfile();
                }
            }
        }));
    }

    private void openProfileAction(String action) {
        switch (action) {
            case "edit" -> showProfileEditor();
            case "city" -> chooseCity();
            case "activities" -> showCollection("activities", true);
            case "routes" -> showCollection("routes", true);
            case "events" -> showCollection("events", true);
            case "listings" -> showCollection("listings", true);
            case "bikes" -> showCollection("bikes");
            case "saved" -> showSavedEntries();
            case "drafts" -> showDrafts();
            case "people" -> showPeople();
            case "notifications" -> showNotificationSettings();
            case "privacy" -> showPrivacySettings();
            case "appearance" -> showAppSettings();
            case "blocked" -> showBlockedUsers();
            case "auth" -> showAuthMethods();
            case "gpx" -> chooseGpxImport();
            case "invitations" -> showInvitations();
            case "logout" -> logout();
            // An action string with no case here is a programming error, so it throws instead of
            // being ignored.
            default -> throw new IllegalArgumentException("Unknown profile action=" + action);
        }
    }

    private void logout() {
        // Logout is refused only while the active track is in the "recording" state. Any other
        // state, or no active track, lets it proceed.
        if (tracks.findActive() != null && tracks.findActive().state().equals("recording")) {
            Toast.makeText(this, "Сначала завершите запись тренировки",
                    Toast.LENGTH_LONG).show();
            return;
        }
        api.request("POST", "/auth/logout", object(), callback(response -> {
            // Background jobs, the session and the pending Telegram login are cleared only inside
            // the response callback. They are not touched when the logout request is sent.
            TrackUploadJobService.cancel(this);
            NotificationDeliveryJobService.cancel(this);
            api.clearSession();
            telegramAuth.cancel();
            renderLogin();
        }));
    }

    private void chooseCity() {
        rememberScreen("city", this::chooseCity);
        page("Город", false);
        LinearLayout body = ui.card();
        content.addView(body);
        EditText query = ui.field("Поиск города", "");
        body.addView(query);
        LinearLayout list = ui.column();
        body.addView(list);
        Runnable refresh = () -> {
            list.removeAllViews();
            List<CityCatalog.City> matches = cities.search(query.getText().toString());
            // At most 40 matches are shown. The list is rebuilt from scratch on every text change.
            for (int index = 0; index < Math.min(40, matches.size()); index++) {
                CityCatalog.City city = matches.get(index);
                list.addView(ui.button(city.toString(), -1, () -> api.request("PATCH", "/me",
                        object("cityId", city.id()), callback(response -> {
                            profile = response;
                            cityId = city.id();
                            cacheProfile();
                            // If the editor is the last entry in history, the picker goes back to
                            // it so the new city shows there. Otherwise the profile opens.
                            Screen previous = history.peekLast();
                            if (previous != null && previous.key().equals("edit-profile")) {
                                onBackPressed();
                            } else {
                                showProfile();
                            }
                        }))));
            }
        };
        // The listener is attached first, then refresh runs once, so the list is filled for the
        // empty query before any typing.
        query.addTextChangedListener(watcher(refresh));
        refresh.run();
    }

    /**
     * Only onTextChanged forwards to the action. The other two callbacks do nothing.
     */
    private TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                action.run();
            }

            public void afterTextChanged(Editable s) {
            }
        };
    }

    private void showPeople() {
        rememberScreen("people", this::showPeople);
        page("Найти людей", false);
        // Results that arrive after the user has moved to another screen are dropped by the check
        // below.
        int version = screenVersion;
        LinearLayout query = ui.card();
        content.addView(query);
        EditText name = ui.field("Имя", "");
        query.addView(name);
        LinearLayout list = ui.column();
        content.addView(list);
        query.addView(ui.button("Найти", Ui.BLUE, () -> {
            // The old results are cleared as soon as the button is pressed, not when the response
            // arrives.
            list.removeAllViews();
            api.request("GET", "/users?query=" + Uri.encode(name.getText().toString()), null,
                    callback(response -> {
                        if (version != screenVersion) return;
                        JSONArray items = response.optJSONArray("items");
                        for (int index = 0; items != null && index < items.length(); index++) {
                            JSONObject other = items.optJSONObject(index);
                            // The current user is left out of the results. A response containing
                            // only them still ends with the empty message, because the check
                            // counts added cards.
                            if (other.optString("id").equals(api.getUserId())) continue;
                            LinearLayout card = ui.card();
                            card.addView(ui.text(other.optString("name"), 20, Ui.INK, true));
                            card.addView(ui.text(cities.getName(other.optString("cityId")),
                                    13, Ui.MUTED, false));
                            card.addView(ui.button("Открыть профиль", -1, () ->
                                    showPerson(other.optString("id"),
                                            other.optString("name"))));
                            list.addView(card);
                        }
                        if (list.getChildCount() == 0) {
                            list.addView(ui.text("Никого не нашли", 16, Ui.MUTED, false));
                        }
                    }));
        }));
    }

    private void showDetail(JSONObject summary, String collection) {
        String entryId = summary.optString("id");
        // The history entry keeps only the id and a placeholder title. Returning here always
        // fetches the entry again.
        rememberScreen("entry:" + collection + ":" + entryId,
                () -> showDetail(object("id", entryId, "title", "Публикация"),
                        collection));
        page(summary.optString("title"), false);
        int version = screenVersion;
        api.request("GET", "/" + collection + "/" + summary.optString("id"), null,
                callback(entry -> {
                    // The summary title is on screen at once; the body is added only if this
                    // screen is still current.
                    if (version != screenVersion) return;
                    addEntryDetail(entry, collection);
                }));
    }

    private void showPublicationResult(JSONObject entry, String collection) {
        if (currentScreen != null) {
            String returnKey = currentScreen.key();
            // Drop the finished editor and any stale copy of the entry from the back stack
            if (returnKey.startsWith("editor:")
                    || returnKey.startsWith("community-editor:")
                    || returnKey.startsWith("lost-form:")
                    || returnKey.equals("gpx-import")) {
                String resultKey = "entry:" + collection + ":" + entry.optString("id");
                history.removeIf(item -> item.key().equals(returnKey)
                        || item.key().equals(resultKey));
                // With currentScreen cleared, the finished editor is no longer the current screen
                // when the next one is shown.
                currentScreen = null;
            }
        }
        // When the server flags a publication receipt, the user is sent to the profile instead of
        // the entry detail.
        if (entry.optBoolean("publicationReceipt")) {
            selected = "profile";
            showProfile();
            toast("Сохранено. Доступ к публикации изменился");
            return;
        }
        showDetail(entry, collection);
    }

    private void addEntryDetail(JSONObject entry, String collection) {
        LinearLayout card = ui.card();
        content.addView(card);
        // The icon is created with an empty action. The real listener is set next because the menu
        // needs the clicked view.
        ImageButton entryMenu = ui.icon("more", "Меню публикации", () -> {
        });
        entryMenu.setOnClickListener(view -> showEntryMenu(view, entry, collection));
        pageHeader.addView(entryMenu, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        // Saving is offered only for routes, places and listings.
        if (List.of("routes", "places", "listings").contains(collection)) {
            card.addView(new SavedEntryButtonView(this, ui, api, entry.optString("id"),
                    this::renderLogin));
        }
        card.addView(ui.text(entry.optString("description"), 17, Ui.INK, false));
        JSONObject details = entry.optJSONObject("details");
        if (details != null) {
            JSONArray mediaIds = details.optJSONArray("mediaIds");
            if (mediaIds != null && mediaIds.length() > 0) {
                card.addView(new MediaGalleryView(this, ui, api, mediaIds));
            }
            if (collection.equals("events")) {
                card.addView(ui.text(formatDate(details.optString("startsAt")),
                        23, Ui.INK, true));
            }
            if (collection.equals("listings")) {
                card.addView(ui.text(details.optString("price") + " ₽",
                        28, Ui.INK, true));
                card.addView(ui.text(listingStatus(details.optString("status")),
                        14, Ui.MUTED, false));
            }
            if (collection.equals("lost") && details.optString("status").equals("recovered")) {
                card.addView(ui.text("Велосипед найден", 20, Ui.BLUE, true));
            }
            if (collection.equals("places")) {
                GeographicMapView map = new GeographicMapView(this);
                map.setCenter(details.optDouble("latitude"), details.optDouble("longitude"), 15.0F);
                // A place is drawn as a single point: a row of latitude, longitude and two zeros,
                // wrapped in an outer array.
                JSONArray point = new JSONArray();
                point.put(new JSONArray(List.<Number>of(details.optDouble("latitude"),
                        details.optDouble("longitude"), 0, 0)));
                map.setPoints(point, false);
                map.setShowWaypoints(true);
                card.addView(map, new LinearLayout.LayoutParams(-1, ui.dp(260)));
            }
            // A linked entry is fetched by id and opened in the collection named by its "kind".
            card.addView(new EntryFactsView(this, ui, api, collection, details, id ->
                    api.request("GET", "/entries/" + id, null, callback(linked ->
                            showDetail(linked, linked.optString("kind"))))));
            JSONArray points = details.optJSONArray("points");
            if (points != null && points.length() > 0) {
                GeographicMapView map = new GeographicMapView(this);
                map.setPoints(points);
                card.addView(map, new LinearLayout.LayoutParams(-1, ui.dp(240)));
            }
            // These fields are printed in this fixed order, and empty ones are skipped.
            for (String field : List.of("brand", "model", "color", "serial", "publicBrand",
                    "publicModel", "publicColor", "lastSeen", "condition",
                    "meetingPoint", "rules")) {
                if (!details.optString(field).isEmpty()) {
                    card.addView(ui.text(details.optString(field), 16, Ui.INK, false));
                }
            }
        }
        if (collection.equals("events") || collection.equals("communities")) {
            card.addView(ui.button("Уведомления", -1, () ->
                    NotificationMuteDialog.show(this, ui, api,
                            collection.equals("events") ? "event" : "community",
                            entry.optString("id"), this::renderLogin)));
        }
        if (collection.equals("communities")) addCommunityActions(card, entry);
        if (collection.equals("events")) {
            card.addView(new EventParticipationView(this, ui, api, entry,
                    new EventParticipationView.Host() {
                @Override
                public void requireLogin() {
                    renderLogin();
                }

                @Override
                public void openPerson(String userId, String name) {
                    showPerson(userId, name);
                }
            }));
        }
        // Bikes get no reactions and no comments button.
        if (!collection.equals("bikes")) {
            card.addView(new EntryReactionsView(this, ui, api, entry.optString("id"),
                    collection.equals("places"), this::renderLogin,
                    () -> {
                        // If reactions report the entry unavailable, the page is replaced with a
                        // notice.
                        page("Запись недоступна", false);
                        content.addView(ui.text("Запись недоступна", 20, Ui.INK, true));
                    }));
            card.addView(ui.button("Комментарии", -1, () ->
                    showDiscussion(entry.optString("id"), false)));
        }
        if (!entry.optString("ownerId").equals(api.getUserId())) {
            // For a lost bike not yet recovered, the contact button reads as a sighting report.
            // Every other case uses the plain message label.
            String title = collection.equals("lost") && !details.optString("status")
                    .equals("recovered") ? "Я видел этот велосипед"
                    : "Написать автору";
            card.addView(ui.button(title, Ui.BLUE,
                    () -> showChats(entry.optString("ownerId"), entry.optString("id"))));
        } else {
            if (collection.equals("listings")) {
                card.addView(ui.button("Зарезервировать", -1, () -> {
                    // JSONObject.put declares a checked exception, so it is rethrown unchecked.
                    try {
                        details.put("status", "reserved");
                    } catch (Exception exception) {
                        throw new IllegalStateException(exception);
                    }
                    // The whole details object is sent back with the new status, and the detail is
                    // redrawn from the server's reply.
                    api.request("PATCH", "/listings/" + entry.optString("id"),
                            object("details", details), callback(updated ->
                                    showDetail(updated, collection)));
                }));
            }
            // Lost entries are marked "recovered" and listings "sold", both through the same PATCH
            // on their own collection path.
            if (collection.equals("listings") || collection.equals("lost")) {
                card.addView(ui.button(collection.equals("lost") ? "Велосипед найден"
                                : "Отметить проданным", Ui.BLUE, () -> {
                    try {
                        details.put("status", collection.equals("lost")
                                ? "recovered" : "sold");
                    } catch (Exception exception) {
                        throw new IllegalStateException(exception);
                    }
                    api.request("PATCH", "/" + collection + "/" + entry.optString("id"),
                            object("details", details), callback(updated ->
                                    showDetail(updated, collection)));
                }));
            }
            // Only the owner of a bike sees the report-missing action.
            if (collection.equals("bikes")) {
                card.addView(ui.button("Сообщить о пропаже", Ui.ORANGE,
                        () -> showLostForm(entry)));
            }
        }
    }
}
