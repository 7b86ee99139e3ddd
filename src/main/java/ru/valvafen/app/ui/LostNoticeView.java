/*
 * Builds the form that turns one bike passport into a public lost-bike notice, with a draft kept
 * per user and per bike in SharedPreferences. The constructor restores the form fields and any
 * unconfirmed payload from the store, and then every edit saves again through saveDraft. The
 * preview button either builds a payload from the fields or reuses the pending one, then shows a
 * confirmation dialog. Publish either POSTs a newly persisted attempt, or, for a pending one,
 * first asks /me/publications by clientId and resends only if no accepted receipt comes back. The
 * flags publishing, published and damagedDraft, together with pendingSubmission, decide through
 * canEdit and refreshSubmissionState which controls are enabled.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CatalogFilterMapper;
import ru.valvafen.app.data.PublicationAttempt;
import ru.valvafen.app.data.PublicationDraftStore;
import ru.valvafen.app.data.PublicationReceipt;
import ru.valvafen.app.data.PublicationReceiptMapper;
import ru.valvafen.app.diagnostics.Log;

public final class LostNoticeView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final JSONObject bike;
    private final String cityId;
    private final Consumer<JSONObject> completed;
    private final Runnable requireLogin;
    /**
     * Session captured at construction; saves and network callbacks compare it with
     * api.captureSession() and do nothing after it changes, so a view that outlives a logout or an
     * account switch does not write or report under another session.
     */
    private final ApiClient.Session account;
    /**
     * Preferences file named after the user id, so each account keeps its own set of drafts.
     */
    private final SharedPreferences drafts;
    private final String draftKey;
    private final PublicationDraftStore publication;
    private final String clientId;
    private final EditText description;
    private final EditText marks;
    private final CheckBox photos;
    private final GeographicMapView map;
    private final TextView locationStatus;
    private final Button clearLocation;
    private final TextView status;
    private final Button previewButton;
    private Double latitude;
    private Double longitude;
    /**
     * Payload persisted by publication.begin whose server outcome is unknown; while it is
     * non-null, editing is locked and preview shows this payload instead of rebuilding one from
     * the fields.
     */
    private JSONObject pendingSubmission;
    private boolean publishing;
    private boolean published;
    /**
     * Set when the stored draft or pending payload cannot be parsed; it blocks saving, so the
     * unreadable stored text is not overwritten, and it blocks publishing.
     */
    private boolean damagedDraft;
    /**
     * Keeps saveDraft inert until the constructor has created every view that prepareDraft reads.
     */
    private boolean ready;

    public LostNoticeView(Activity activity, Ui ui, ApiClient api, JSONObject bike,
                          String cityId, double centerLatitude, double centerLongitude,
                          Consumer<JSONObject> completed, Runnable requireLogin) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.bike = bike;
        this.cityId = cityId;
        this.completed = completed;
        this.requireLogin = requireLogin;
        account = api.captureSession();
        drafts = activity.getSharedPreferences("drafts-" + api.getUserId(), Context.MODE_PRIVATE);
        draftKey = "lost-" + bike.optString("id");
        publication = new PublicationDraftStore(drafts, draftKey);
        JSONObject draft = readDraft();
        // Reusing the stored clientId keeps the same id across reopenings and retries; a random
        // UUID is used only when the draft has none, and it becomes permanent once the
        // constructor's saveDraft writes it.
        clientId = draft.optString("clientId", UUID.randomUUID().toString());
        try {
            // A pending payload that fails to parse marks the draft damaged rather than discarding
            // it.
            String pending = publication.readPendingPayload();
            pendingSubmission = pending == null ? null : new JSONObject(pending);
        } catch (Exception exception) {
            damagedDraft = true;
            Log.e("Vmeste", "Cannot restore lost publication draft=" + draftKey + " draft=" + draft, exception);
        }
        // isNull is true both for a missing key and for JSON null, so a draft without coordinates
        // restores as null.
        latitude = draft.isNull("latitude") ? null : draft.optDouble("latitude");
        longitude = draft.isNull("longitude") ? null : draft.optDouble("longitude");
        setOrientation(VERTICAL);

        LinearLayout card = ui.card();
        addView(card);
        card.addView(ui.text(bike.optString("title"), 22, Ui.INK, true));
        description = ui.field("Где и когда пропал", draft.optString("description"));
        description.setSingleLine(false);
        card.addView(description);
        marks = ui.field("Приметы, которые можно показать всем", draft.optString("marks"));
        marks.setSingleLine(false);
        card.addView(marks);
        photos = check("Показать фотографии из паспорта", draft.optBoolean("photos"));
        card.addView(photos);
        card.addView(ui.text("Серийный номер, его фото и документы останутся в личном паспорте",
                13, Ui.MUTED, false));

        card.addView(ui.text("Место пропажи · будет видно всем", 16, Ui.INK, true));
        locationStatus = ui.text(latitude == null
                        ? "Можно оставить без точного места" : "Место выбрано",
                14, Ui.MUTED, false);
        card.addView(locationStatus);
        map = new GeographicMapView(activity);
        // The map centres on the saved point if there is one, otherwise on the caller's city
        // centre, at zoom 12.
        map.setCenter(latitude == null ? centerLatitude : latitude,
                longitude == null ? centerLongitude : longitude, 12f);
        map.setShowWaypoints(true);
        if (latitude != null) map.setPoints(marker(latitude, longitude));
        // Taps are ignored while canEdit is false, so the point cannot change under a pending or
        // finished publication.
        map.setOnMapTapListener((lat, lon) -> {
            if (!canEdit()) return;
            latitude = lat;
            longitude = lon;
            map.setPoints(marker(lat, lon), false);
            locationStatus.setText("Место выбрано и будет видно всем");
            saveDraft();
        });
        card.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(250)));
        // Clearing sets both coordinates to null together, which keeps the rule that latitude and
        // longitude are either both set or both null.
        clearLocation = ui.button("Убрать точное место", Color.WHITE, () -> {
            if (!canEdit()) return;
            latitude = null;
            longitude = null;
            map.setPoints(new JSONArray());
            locationStatus.setText("Точное место не указано");
            saveDraft();
        });
        card.addView(clearLocation);
        status = ui.text("", 14, Ui.MUTED, false);
        card.addView(status);
        previewButton = ui.button("Предпросмотр", Ui.ORANGE, this::preview);
        card.addView(previewButton);

        // Any keystroke in either text field saves the whole draft at once.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                saveDraft();
            }

            public void afterTextChanged(Editable text) {
            }
        };
        description.addTextChangedListener(watcher);
        marks.addTextChangedListener(watcher);
        photos.setOnCheckedChangeListener((ignored, checked) -> saveDraft());
        // Only after every field exists is saving allowed; the immediate save persists the
        // clientId, and the refresh locks the form if a pending or damaged draft was found.
        ready = true;
        saveDraft();
        refreshSubmissionState();
    }

    private CheckBox check(String label, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setTextColor(Ui.INK);
        box.setChecked(checked);
        return box;
    }

    /**
     * A missing key reads as "{}" and gives an empty draft; a parse failure also returns an empty
     * object but sets damagedDraft, so the form opens blank while the stored text stays untouched.
     */
    private JSONObject readDraft() {
        try {
            return new JSONObject(drafts.getString(draftKey, "{}"));
        } catch (Exception exception) {
            damagedDraft = true;
            Log.e("Vmeste", "Cannot read lost notice draft bike=" + bike.optString("id") +
                    " raw=" + drafts.getString(draftKey, "{}"), exception);
            return new JSONObject();
        }
    }

    /**
     * Save failures are only logged; the form keeps working with its in-memory state.
     */
    private void saveDraft() {
        if (!ready || published || damagedDraft || !account.equals(api.captureSession())) return;
        try {
            publication.saveForm(prepareDraft());
        } catch (Exception exception) {
            Log.e("Vmeste", "Cannot save lost notice draft=" + draftKey, exception);
        }
    }

    /**
     * The draft stores the source bike along with the form state, so readDraftBike can later
     * rebuild the passport from the draft alone.
     */
    private JSONObject prepareDraft() {
        JSONObject draft = new JSONObject();
        CatalogFilterMapper.put(draft, "clientId", clientId);
        CatalogFilterMapper.put(draft, "description", description.getText().toString());
        CatalogFilterMapper.put(draft, "marks", marks.getText().toString());
        CatalogFilterMapper.put(draft, "photos", photos.isChecked());
        CatalogFilterMapper.put(draft, "latitude", latitude);
        CatalogFilterMapper.put(draft, "longitude", longitude);
        CatalogFilterMapper.put(draft, "submission", pendingSubmission);
        CatalogFilterMapper.put(draft, "sourceBike", bike);
        return draft;
    }

    /**
     * Returns the cached bike only when a session exists, the id is 32 lowercase hex characters,
     * and the saved bike has the same id, belongs to the current user and has kind "bikes"; for
     * example an uppercase id fails the pattern and yields null without reading preferences.
     */
    public static JSONObject readDraftBike(Context context, ApiClient api, String id) {
        if (!api.hasSession() || !id.matches("[a-f0-9]{32}")) return null;
        SharedPreferences preferences = context.getSharedPreferences("drafts-" + api.getUserId(),
                Context.MODE_PRIVATE);
        String raw = preferences.getString("lost-" + id, "");
        if (raw.isEmpty()) return null;
        try {
            JSONObject saved = new JSONObject(raw).optJSONObject("sourceBike");
            if (saved == null || !saved.optString("id").equals(id) ||
                    !saved.optString("ownerId").equals(api.getUserId()) ||
                    !saved.optString("kind").equals("bikes")) return null;
            return saved;
        } catch (Exception exception) {
            Log.e("Vmeste", "Cannot read cached lost notice passport owner=" + api.getUserId() +
                    " bike=" + id + " draft=" + raw, exception);
            return null;
        }
    }

    /**
     * All four checks are needed before touching UI or starting work from a callback that may
     * arrive after the screen or session is gone.
     */
    private boolean isCurrent() {
        return isAttachedToWindow() && !activity.isFinishing() &&
                !activity.isDestroyed() && account.equals(api.captureSession());
    }

    /**
     * A pending payload takes precedence so that a retry shows and sends exactly what was first
     * submitted, not the current field values.
     */
    private void preview() {
        if (!isCurrent() || publishing || published) return;
        try {
            preview(pendingSubmission == null ? preparePayload() : pendingSubmission);
        } catch (Exception exception) {
            Log.e("Vmeste", "Cannot preview lost notice bike=" + bike.optString("id"), exception);
            status.setText("Не удалось подготовить объявление");
        }
    }

    /**
     * Throws when the bike has no details object, and preview turns that into a status message.
     * Photos are copied only when the box is checked, and the serial-number photo is left out:
     * mediaIds ["a","b","c"] with serialMediaId "b" gives ["a","c"]. Coordinates are added only
     * when latitude is set, relying on both values being set together.
     */
    private JSONObject preparePayload() throws Exception {
        JSONObject source = bike.optJSONObject("details");
        if (source == null) throw new IllegalArgumentException("Паспорт велосипеда недоступен");
        JSONObject details = new JSONObject();
        details.put("bikeId", bike.optString("id"));
        details.put("publicBrand", source.optString("brand"));
        details.put("publicModel", source.optString("model"));
        details.put("publicColor", source.optString("color"));
        details.put("publicDistinguishingMarks", marks.getText().toString());
        details.put("lastSeen", description.getText().toString());
        if (photos.isChecked() && source.optJSONArray("mediaIds") != null) {
            JSONArray all = source.getJSONArray("mediaIds");
            JSONArray publicPhotos = new JSONArray();
            String serial = source.optString("serialMediaId");
            for (int index = 0; index < all.length(); index++) {
                String id = all.getString(index);
                if (!id.equals(serial)) publicPhotos.put(id);
            }
            details.put("mediaIds", publicPhotos);
        }
        if (latitude != null) {
            details.put("lastSeenLatitude", latitude);
            details.put("lastSeenLongitude", longitude);
        }
        JSONObject payload = new JSONObject();
        payload.put("title", bike.optString("title"));
        payload.put("description", description.getText().toString());
        payload.put("cityId", cityId);
        payload.put("sport", "ride");
        payload.put("audience", "public");
        payload.put("clientId", clientId);
        payload.put("details", details);
        return payload;
    }

    /**
     * The dialog labels reflect whether this is a first send or a retry; the positive button
     * passes the same payload object on to publish.
     */
    private void preview(JSONObject payload) throws Exception {
        JSONObject details = payload.getJSONObject("details");
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        content.addView(ui.text(payload.getString("title"), 22, Ui.INK, true));
        content.addView(ui.text(payload.optString("description"), 16, Ui.INK, false));
        content.addView(ui.text(details.optString("publicDistinguishingMarks"),
                16, Ui.INK, false));
        if (details.has("lastSeenLatitude") && details.has("lastSeenLongitude")) {
            GeographicMapView preview = new GeographicMapView(activity);
            preview.setShowWaypoints(true);
            preview.setPoints(marker(details.getDouble("lastSeenLatitude"),
                    details.getDouble("lastSeenLongitude")));
            content.addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(230)));
        }
        if (details.optJSONArray("mediaIds") != null) {
            content.addView(new MediaGalleryView(activity, ui, api,
                    details.optJSONArray("mediaIds")));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        new AlertDialog.Builder(activity)
                .setTitle("Увидят все пользователи")
                .setView(scroll)
                .setNegativeButton(pendingSubmission == null ? "Изменить" : "Закрыть", null)
                .setPositiveButton(pendingSubmission == null ? "Опубликовать" : "Повторить публикацию",
                        (dialog, ignored) -> publish(payload))
                .show();
    }

    /**
     * The guards are checked again because the dialog can be confirmed after the view detaches,
     * the session changes or another send starts.
     */
    private void publish(JSONObject payload) {
        if (!isCurrent() || publishing || published || damagedDraft) return;
        if (pendingSubmission != null) {
            resolvePublication(payload);
            return;
        }
        sendPublication(payload);
    }

    /**
     * The attempt is persisted before any network call, and the body sent is the stored form of
     * it; if persisting fails, nothing is sent and the form stays editable.
     */
    private void sendPublication(JSONObject payload) {
        PublicationAttempt attempt;
        try {
            attempt = publication.begin(payload.toString());
            pendingSubmission = new JSONObject(attempt.payload());
        } catch (Exception exception) {
            Log.e("Vmeste", "Cannot persist lost notice publication draft=" + draftKey +
                    " payload=" + payload, exception);
            status.setText("Не удалось сохранить отправляемое объявление на телефоне");
            return;
        }
        publishing = true;
        refreshSubmissionState();
        status.setText("Публикуем…");
        ApiClient.Callback callback = new ApiClient.Callback() {
            @Override
            public void complete(JSONObject value) {
                finishPublished(attempt.payload(), value);
            }

            @Override
            public void fail(ApiClient.ApiException exception) {
                // A response that arrives after the session changed is dropped entirely.
                if (!account.equals(api.captureSession())) return;
                // An expired session clears the session and asks for login, returning without
                // touching the stored attempt.
                if (AuthSessionGuard.isExpiredSession(exception)) {
                    api.clearSession();
                    requireLogin.run();
                    return;
                }
                try {
                    // Only when the store confirms a rejection is the pending payload dropped,
                    // unlocking the form; otherwise it stays pending and the status asks for a
                    // retry.
                    if (publication.confirmRejected(attempt, exception)) pendingSubmission = null;
                } catch (Exception storageError) {
                    Log.e("Vmeste", "Cannot persist lost rejection draft=" + draftKey +
                            " response=" + exception.responseBody, storageError);
                }
                fail(exception.getMessage());
            }

            @Override
            public void fail(String message) {
                publishing = false;
                if (isCurrent()) {
                    refreshSubmissionState();
                    status.setText(pendingSubmission == null ? message :
                            "Не удалось подтвердить публикацию. Повторите отправку при подключении.");
                }
            }
        };
        // A synchronous failure to start the request goes through the callback's fail(String) so
        // the publishing flag is reset.
        try {
            api.request("POST", "/lost", pendingSubmission, callback);
        } catch (RuntimeException exception) {
            Log.e("Vmeste", "Cannot start lost notice publication payload=" + payload, exception);
            callback.fail(exception.getMessage());
        }
    }

    /**
     * Asks the server by clientId whether the earlier send was accepted before sending again, so a
     * lost response does not lead straight to a second POST.
     */
    private void resolvePublication(JSONObject payload) {
        publishing = true;
        refreshSubmissionState();
        api.request("GET", "/me/publications/" + payload.optString("clientId"), null,
                new ApiClient.Callback() {
                    @Override
                    public void complete(JSONObject value) {
                        try {
                            PublicationReceipt receipt = PublicationReceiptMapper.parse(value, "lost");
                            if (receipt.accepted()) {
                                finishPublished(payload.toString(),
                                        PublicationReceiptMapper.createResponse(receipt));
                            } else {
                                // Cleared before resending because sendPublication returns early
                                // without resetting it if persisting the new attempt fails.
                                publishing = false;
                                sendPublication(payload);
                            }
                        } catch (Exception exception) {
                            Log.e("Vmeste", "Cannot read lost publication receipt draft=" + draftKey +
                                    " payload=" + payload + " response=" + value, exception);
                            // Routes to this callback's fail(String), which keeps the pending
                            // payload and tells the user it is still stored.
                            fail("Не удалось проверить результат публикации");
                        }
                    }

                    @Override
                    public void fail(String message) {
                        publishing = false;
                        if (isCurrent()) {
                            refreshSubmissionState();
                            status.setText(message + ". Отправляемое объявление сохранено на телефоне.");
                        }
                    }
                });
    }

    /**
     * published is set before the store is cleared, so a later saveDraft, for example on detach,
     * cannot write the form back. The UI refresh and the completion callback run only while the
     * view is still current.
     */
    private void finishPublished(String submittedPayload, JSONObject response) {
        if (!account.equals(api.captureSession())) return;
        published = true;
        publishing = false;
        try {
            publication.clearPublished(submittedPayload);
        } catch (Exception exception) {
            Log.e("Vmeste", "Cannot clear confirmed lost draft=" + draftKey + " response=" + response, exception);
        }
        if (isCurrent()) {
            refreshSubmissionState();
            completed.accept(response);
        }
    }

    /**
     * Editing requires no pending payload, no send in progress, no finished publication and a
     * readable draft.
     */
    private boolean canEdit() {
        return pendingSubmission == null && !published && !publishing && !damagedDraft;
    }

    /**
     * The preview button stays enabled while a payload is pending, so it acts as the retry
     * control; only publishing, published or a damaged draft disable it.
     */
    private void refreshSubmissionState() {
        boolean editable = canEdit();
        description.setEnabled(editable);
        marks.setEnabled(editable);
        photos.setEnabled(editable);
        clearLocation.setEnabled(editable);
        previewButton.setEnabled(!publishing && !published && !damagedDraft);
        previewButton.setText(publishing ? "Публикуем…" :
                pendingSubmission == null ? "Предпросмотр" : "Повторить публикацию");
        if (damagedDraft) {
            status.setText("Не удалось прочитать черновик. Его содержимое сохранено на телефоне.");
        } else if (pendingSubmission != null && !publishing && !published) {
            status.setText("Отправка ещё не подтверждена. Повтор опубликует то же объявление.");
        }
    }

    /**
     * Saves the last state when the view leaves the window; saveDraft's own guards still decide
     * whether anything is written.
     */
    @Override
    protected void onDetachedFromWindow() {
        saveDraft();
        super.onDetachedFromWindow();
    }

    /**
     * Builds a one-point list in the form [[latitude, longitude]], used by both the form map and
     * the preview map.
     */
    private static JSONArray marker(double latitude, double longitude) {
        return new JSONArray().put(new JSONArray().put(Double.valueOf(latitude)).put(Double.valueOf(longitude)));
    }
}
