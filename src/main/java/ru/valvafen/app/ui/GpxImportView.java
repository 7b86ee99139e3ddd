/*
 * Turns one parsed GPX route into an activity submission. It restores the form from a per-user
 * draft store, autosaves each edit, validates the fields into a JSON payload, shows a preview with
 * the privacy filter applied, and hands the payload to the Host to publish. Once a payload is
 * persisted as sent but unconfirmed, the form locks, and a retry first asks the server for a
 * receipt by clientId, resending the identical payload only if it was not accepted. Callbacks
 * compare the session captured at construction with the current one, so results arriving after a
 * logout, an account switch or detaching are dropped. Joined communities load page by page
 * whenever the view is attached.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ActivityPrivacyFilter;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.GpxActivityDto;
import ru.valvafen.app.data.GpxDraftStore;
import ru.valvafen.app.data.MapPoint;
import ru.valvafen.app.data.MapPointCodec;
import ru.valvafen.app.data.MapProjection;
import ru.valvafen.app.data.Measurements;
import ru.valvafen.app.data.PrivacyPreferences;
import ru.valvafen.app.data.PrivacySettings;
import ru.valvafen.app.data.PrivacySettingsMapper;
import ru.valvafen.app.data.PrivacyZone;
import ru.valvafen.app.data.PublicationAttempt;
import ru.valvafen.app.data.PublicationDraftStore;
import ru.valvafen.app.data.PublicationReceipt;
import ru.valvafen.app.data.PublicationReceiptMapper;
import ru.valvafen.app.diagnostics.Log;

/** Draftable publishing form for one parsed GPX route. */
public final class GpxImportView extends LinearLayout {
    /**
     * SPORT_LABELS and SPORT_VALUES are parallel arrays. The draft stores the spinner position and
     * the payload maps it through SPORT_VALUES, so reordering either array changes what saved
     * drafts mean.
     */
    private static final String[] SPORT_LABELS = {"Бег", "Велосипед"};
    private static final String[] SPORT_VALUES = {"run", "ride"};
    /**
     * Position 1 is the private audience. The selection listener and the saved-audience default
     * test that index directly, and preparePayload tests the mapped value "private".
     */
    private static final String[] AUDIENCE_LABELS = {"Подписчики", "Только я"};
    private static final String[] AUDIENCE_VALUES = {"followers", "private"};

    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final GpxActivityDto imported;
    private final Host host;
    /**
     * Captured once and compared with api.captureSession() before saving, publishing and applying
     * callbacks, so work started for one user never writes into another user's draft.
     */
    private final ApiClient.Session owner;
    private final GpxDraftStore store;
    private final SharedPreferences draft;
    private final PublicationDraftStore publication;
    /**
     * Read once. If the stored clientId later differs, for example after the store is cleared,
     * saveDraft and sendPublication stop touching the draft.
     */
    private final String draftClientId;
    private final List<CommunityChoice> choices = new ArrayList<>();
    private final String cityId;
    private final double distanceMeters;
    private final EditText title;
    private final EditText description;
    private final Spinner sport;
    private final CheckBox manualDuration;
    private final EditText duration;
    private final Spinner audience;
    private final EndpointPrivacyView endpoints;
    private final PrivacyZonesEditorView zones;
    private final ImageAttachmentsView attachments;
    private final LinearLayout communities;
    /**
     * Saved community ids, including ones whose checkbox has not been loaded yet.
     * collectCommunities merges them with the loaded boxes.
     */
    private JSONArray selectedCommunities;
    private final Button clearCommunities;
    private final TextView status;
    private final Button preview;
    /**
     * Non-null while a payload is persisted as sent but not confirmed. It locks the form, and
     * retries reuse it unchanged, so the server sees the same clientId and content.
     */
    private JSONObject pendingSubmission;
    /**
     * Keyed by view identity. It holds the enabled state each control had before the form was
     * locked, so unlocking can restore it.
     */
    private final Map<View, Boolean> lockedControls = new IdentityHashMap<>();
    /**
     * Stays false until the constructor finishes, so listeners fired by setChecked or setSelection
     * during construction do not save a half-built form.
     */
    private boolean ready;
    private boolean published;
    private boolean publishing;

    public GpxImportView(Activity activity, Ui ui, ApiClient api, GpxActivityDto imported,
                         String fallbackCityId, Host host) throws Exception {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.imported = imported;
        this.host = host;
        // The draft store is per user id, and saveSource writes the route first, which keeps
        // store.hasSource() true for the guards in saveDraft and sendPublication.
        this.owner = api.captureSession();
        this.store = new GpxDraftStore(activity, owner.userId());
        this.store.saveSource(imported, fallbackCityId);
        this.draft = store.getPreferences();
        this.publication = new PublicationDraftStore(draft);
        draftClientId = draft.getString("clientId", "");
        // Counts as a new form only when no form key was ever written and no submission is stored.
        // Only then do the user's privacy defaults seed the audience, endpoint distance and zones.
        // The first saveDraft writes privacyDefaultsApplied, so later openings use the draft
        // instead.
        boolean newForm = !draft.contains("privacyDefaultsApplied")
                && !draft.contains("title") && !draft.contains("audience")
                && !draft.contains("hideEndpoints") && !draft.contains("endpointPrivacy")
                && !draft.contains("zones") && draft.getString("submission", "").isEmpty();
        PrivacySettings defaultPrivacy = new PrivacyPreferences(activity, owner.userId()).read();
        cityId = draft.getString("cityId", fallbackCityId);
        // Restoring a persisted pending payload means a form reopened after the app was closed
        // mid-send comes back locked in retry state.
        String savedPayload = publication.readPendingPayload();
        pendingSubmission = savedPayload == null ? null : new JSONObject(savedPayload);
        String savedCommunities = draft.getString("communityIds", "[]");
        selectedCommunities = new JSONArray(savedCommunities);
        // Computed once from the full route. preparePayload and the header both use this value.
        distanceMeters = calculateDistance(imported.points());
        setOrientation(VERTICAL);
        LinearLayout card = ui.card();
        addView(card);
        card.addView(ui.text("Импорт тренировки", 23, Ui.INK, true));
        card.addView(ui.text(String.format(Locale.forLanguageTag("ru"), "%s · GPX",
                Measurements.formatDistance(distanceMeters)), 16, Ui.MUTED, false));
        title = ui.field("Название", draft.getString("title", "Тренировка из GPX"));
        // The 150-character limit matches the length check in preparePayload, which also rejects a
        // title that is empty after trimming.
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        description = ui.field("Описание", draft.getString("description", ""));
        description.setSingleLine(false);
        card.addView(title);
        card.addView(description);
        sport = spinner(SPORT_LABELS, draft.getInt("sport", 0));
        card.addView(ui.text("Вид спорта", 13, Ui.MUTED, false));
        card.addView(sport);
        // A null file duration means the GPX has no complete timing. The hint then depends on
        // whether any point carried a timestamp at all.
        if (imported.durationSeconds() != null) {
            card.addView(ui.text("Время из файла: "
                    + formatDuration(imported.durationSeconds()), 16, Ui.INK, true));
        } else {
            card.addView(ui.text(imported.timestampedPoints() == 0
                    ? "В файле нет времени. Укажите длительность."
                    : "В файле нет полной длительности. Укажите время вручную.", 14, Ui.MUTED, false));
        }
        manualDuration = new CheckBox(activity);
        manualDuration.setText("Указать длительность вручную");
        manualDuration.setTextColor(Ui.INK);
        // Without a file duration, manual entry is forced: the box is checked, disabled and
        // hidden. With one, the saved choice is restored.
        manualDuration.setChecked(imported.durationSeconds() == null
                || draft.getBoolean("manualDuration", false));
        manualDuration.setEnabled(imported.durationSeconds() != null);
        manualDuration.setVisibility(imported.durationSeconds() == null ? GONE : VISIBLE);
        card.addView(manualDuration);
        duration = ui.field("Длительность, мин · указано автором",
                draft.getString("durationMinutes", ""));
        duration.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        card.addView(duration);
        // Called before any listener is attached, so the duration field's visibility matches the
        // restored checkbox.
        refreshDuration();
        // The saved position wins. A new form falls back to 1 only when the default audience is
        // private. Any saved value other than 1 becomes 0.
        int savedAudience = draft.getInt("audience",
                newForm && defaultPrivacy.activityAudience().equals("private") ? 1 : 0);
        audience = spinner(AUDIENCE_LABELS, savedAudience == 1 ? 1 : 0);
        audience.setContentDescription("Кто увидит");
        card.addView(ui.text("Кто увидит", 13, Ui.MUTED, false));
        card.addView(audience);
        // A new form takes the default distance in meters. Otherwise the saved hideEndpoints flag
        // maps true to AppConfig.Privacy.DEFAULT_ENDPOINT_METERS and false to 0, with the saved
        // endpointPrivacy JSON passed alongside.
        double initialDistance = newForm
                ? defaultPrivacy.hideEndpointsMeters()
                : draft.getBoolean("hideEndpoints", true) ? AppConfig.Privacy.DEFAULT_ENDPOINT_METERS : 0;
        endpoints = new EndpointPrivacyView(activity, ui, initialDistance,
                new JSONObject(draft.getString("endpointPrivacy", "{}")), this::saveDraft);
        card.addView(endpoints);
        zones = new PrivacyZonesEditorView(activity, ui,
                newForm ? PrivacySettingsMapper.serializeZones(defaultPrivacy.privacyZones())
                        : new JSONArray(draft.getString("zones", "[]")), this::saveDraft);
        // The first point centres the zone editor, so an empty point list makes the constructor
        // throw.
        MapPoint mapStart = imported.points().get(0);
        zones.setMapCenter(mapStart.latitude(), mapStart.longitude());
        card.addView(zones);
        attachments = new ImageAttachmentsView(activity, ui, api,
                new JSONArray(draft.getString("mediaIds", "[]")),
                () -> host.chooseMedia(getAttachments()), this::saveDraft);
        attachments.restoreUploadDraft(new JSONObject(draft.getString("mediaUpload", "{}")));
        card.addView(attachments);
        card.addView(ui.text("Добавить в сообщества", 16, Ui.INK, true));
        card.addView(ui.text("Участники выбранных сообществ увидят тренировку, даже если не подписаны на вас", 13, Ui.MUTED, false));
        communities = ui.column();
        card.addView(communities);
        clearCommunities = ui.button("Не добавлять в сообщества",
                Color.WHITE, this::clearCommunitySelection);
        card.addView(clearCommunities);
        status = ui.text("", 14, Ui.MUTED, false);
        card.addView(status);
        preview = ui.button("Предпросмотр", Ui.ORANGE, this::preview);
        card.addView(preview);
        // Saves on every text change. saveDraft's guards make these calls no-ops while locked or
        // before construction ends.
        TextWatcher draftWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                saveDraft();
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        };
        title.addTextChangedListener(draftWatcher);
        description.addTextChangedListener(draftWatcher);
        duration.addTextChangedListener(draftWatcher);
        manualDuration.setOnCheckedChangeListener((control, checked) -> {
            refreshDuration();
            saveDraft();
        });
        // Choosing the private audience empties the community selection, because preparePayload
        // rejects private activities with communities. This is skipped while a payload is pending,
        // so the locked payload's draft is not altered.
        AdapterView.OnItemSelectedListener selection = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent == audience && position == 1 && pendingSubmission == null) {
                    clearCommunitySelection();
                }
                saveDraft();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        sport.setOnItemSelectedListener(selection);
        audience.setOnItemSelectedListener(selection);
        // Only now may saveDraft write. The explicit save records privacyDefaultsApplied, and
        // refreshSubmissionState locks the form if a pending payload was restored.
        ready = true;
        saveDraft();
        refreshSubmissionState();
    }

    /**
     * Reads the stored route for the current user id, without needing a view.
     */
    public static GpxActivityDto readDraft(Activity activity, ApiClient api) throws Exception {
        return new GpxDraftStore(activity, api.getUserId()).readSource();
    }

    /**
     * Requires a session before building a store keyed by the user id.
     */
    public static boolean hasDraft(Activity activity, ApiClient api) {
        return api.hasSession() && new GpxDraftStore(activity, api.getUserId()).hasSource();
    }

    public ImageAttachmentsView getAttachments() {
        return attachments;
    }

    /**
     * Writes nothing before construction ends, while publishing or published, while a payload is
     * pending (the draft must stay equal to what was sent), for another session, after the source
     * was cleared, or when the stored clientId no longer matches. All fields go in one apply()
     * batch.
     */
    public void saveDraft() {
        if (!ready || published || publishing || pendingSubmission != null
                || !api.captureSession().equals(owner) || !store.hasSource()
                || !draftClientId.equals(draft.getString("clientId", ""))) {
            return;
        }
        try {
            draft.edit()
                    .putString("title", title.getText().toString())
                    .putString("description", description.getText().toString())
                    .putInt("sport", sport.getSelectedItemPosition())
                    .putInt("audience", audience.getSelectedItemPosition())
                    .putBoolean("manualDuration", manualDuration.isChecked())
                    .putString("durationMinutes", duration.getText().toString())
                    .putString("endpointPrivacy", endpoints.collectDraft().toString())
                    .putBoolean("privacyDefaultsApplied", true)
                    .putString("zones", zones.collectZones().toString())
                    .putString("mediaIds", attachments.getIds().toString())
                    .putString("mediaUpload", attachments.collectUploadDraft().toString())
                    .putString("communityIds", collectCommunities().toString())
                    .apply();
        } catch (Exception exception) {
            // Failures come from the child views' collect methods. They are reported in the status
            // line and the previous draft stays in place.
            Log.e("VmesteGpx", "Cannot save GPX metadata owner=" + owner.userId(), exception);
            status.setText("Не удалось сохранить черновик");
        }
    }

    /**
     * Does nothing once publishing started or finished, or when the view is no longer current for
     * its owner.
     */
    private void preview() {
        if (!isCurrent() || publishing || published) {
            return;
        }
        // Blocks while uploads run, since media ids are read into the payload.
        if (attachments.isUploading()) {
            status.setText("Дождитесь загрузки файлов");
            return;
        }
        try {
            // A pending payload is previewed as stored, so the retry path never rebuilds it from
            // fields that may differ.
            JSONObject payload = pendingSubmission == null ? preparePayload() : pendingSubmission;
            saveDraft();
            showPreview(payload);
        } catch (Exception exception) {
            Log.e("VmesteGpx", "Cannot prepare GPX activity owner=" + owner.userId(), exception);
            // Validation messages from preparePayload are meant for the user and are shown as they
            // are.
            status.setText(exception.getMessage());
        }
    }

    /**
     * Validates the form and builds the submission JSON, throwing IllegalArgumentException with a
     * user-facing message on the first invalid field.
     */
    private JSONObject preparePayload() throws Exception {
        String titleText = title.getText().toString().trim();
        if (titleText.isEmpty() || titleText.length() > 150) {
            throw new IllegalArgumentException("Название должно содержать от 1 до 150 символов");
        }
        double durationSeconds;
        if (manualDuration.isChecked()) {
            // A decimal comma is accepted: "12,5" becomes 12.5 minutes, which is 750 seconds.
            String minutes = duration.getText().toString().trim().replace(',', '.');
            try {
                durationSeconds = Double.parseDouble(minutes) * 60.0;
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Укажите длительность в минутах", exception);
            }
        } else {
            // Zero here is rejected just below. A null file duration forces the manual box on, so
            // this branch normally sees a file value.
            durationSeconds = imported.durationSeconds() == null ? 0 : imported.durationSeconds();
        }
        // Rejects NaN, infinity, zero or negative values, and anything above
        // AppConfig.Gpx.MAX_DURATION_SECONDS.
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0
                || durationSeconds > AppConfig.Gpx.MAX_DURATION_SECONDS) {
            throw new IllegalArgumentException("Укажите положительную длительность тренировки");
        }

        JSONArray payloadCommunities = collectCommunities();
        String selectedAudience = AUDIENCE_VALUES[audience.getSelectedItemPosition()];
        // This is checked again here because the selection can also come from saved ids whose
        // boxes have not been loaded.
        if (selectedAudience.equals("private") && payloadCommunities.length() > 0) {
            throw new IllegalArgumentException("Для личной тренировки уберите выбранные сообщества");
        }
        JSONObject details = new JSONObject();
        // The full route is sent. Hiding is described by hideEndpointsMeters and privacyZones
        // rather than applied to these points.
        details.put("points", MapPointCodec.encode(imported.points()));
        details.put("distanceMeters", distanceMeters);
        details.put("durationSeconds", durationSeconds);
        details.put("source", "gpx");
        details.put("durationSource", manualDuration.isChecked() ? "manual" : "gpx");
        if (imported.startedAt() != null) {
            details.put("startedAt", imported.startedAt().toString());
        }
        details.put("hideEndpointsMeters", endpoints.getMeters());
        details.put("privacyZones", zones.collectZones());
        details.put("mediaIds", attachments.getIds());

        JSONObject result = new JSONObject();
        // The clientId identifies this submission. resolvePublication later asks the server for a
        // receipt under it.
        result.put("clientId", draft.getString("clientId", ""));
        result.put("title", titleText);
        result.put("description", description.getText().toString());
        result.put("cityId", cityId);
        result.put("sport", SPORT_VALUES[sport.getSelectedItemPosition()]);
        result.put("audience", selectedAudience);
        result.put("communityIds", payloadCommunities);
        result.put("details", details);
        return result;
    }

    /**
     * Rebuilds PrivacyZone objects from the payload and runs ActivityPrivacyFilter to get the
     * points others would see. A private audience shows only the full route. Otherwise two buttons
     * switch the map between the full and the visible route.
     */
    private void showPreview(JSONObject payload) throws Exception {
        JSONObject details = payload.getJSONObject("details");
        JSONArray points = details.getJSONArray("points");
        boolean privateAudience = payload.optString("audience").equals("private");
        List<PrivacyZone> hiddenZones = new ArrayList<>();
        JSONArray savedZones = details.getJSONArray("privacyZones");
        for (int index = 0; index < savedZones.length(); index++) {
            JSONObject zone = savedZones.getJSONObject(index);
            hiddenZones.add(new PrivacyZone(zone.getDouble("latitude"),
                    zone.getDouble("longitude"), zone.getDouble("radiusMeters")));
        }
        // optDouble yields NaN if hideEndpointsMeters is absent. preparePayload always sets it.
        JSONArray visible = MapPointCodec.encode(ActivityPrivacyFilter.hidePrivatePoints(
                MapPointCodec.decode(points), details.optDouble("hideEndpointsMeters"),
                hiddenZones));

        LinearLayout body = ui.column();
        body.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(8));
        body.addView(ui.text(payload.getString("title"), 22, Ui.INK, true));
        body.addView(ui.text(String.format(Locale.forLanguageTag("ru"), "%s · %s",
                Measurements.formatDistance(details.getDouble("distanceMeters")),
                formatDuration(details.getDouble("durationSeconds"))), 17, Ui.INK, true));
        body.addView(ui.text(details.optString("durationSource").equals("manual")
                ? "Длительность указана автором" : "Длительность по времени из GPX",
                13, Ui.MUTED, false));
        body.addView(ui.text(privateAudience ? "Только вы" : "Как увидят другие",
                15, Ui.INK, true));
        GeographicMapView mapView = new GeographicMapView(activity);
        mapView.setPoints(privateAudience ? points : visible);
        body.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(250)));
        if (!privateAudience) {
            if (visible.length() == 0) {
                body.addView(ui.text("Путь полностью скрыт настройками приватности",
                        14, Ui.MUTED, false));
            }
            body.addView(ui.button("Мой полный путь", Color.WHITE, () -> mapView.setPoints(points)));
            body.addView(ui.button("Как увидят другие", Color.WHITE, () -> mapView.setPoints(visible)));
        }
        body.addView(ui.text(payload.optString("description"), 15, Ui.INK, false));
        if (details.getJSONArray("mediaIds").length() > 0) {
            body.addView(new MediaGalleryView(activity, ui, api,
                    details.getJSONArray("mediaIds")));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        new AlertDialog.Builder(activity).setTitle("Предпросмотр").setView(scroll)
                .setNegativeButton("Закрыть", null)
                .setPositiveButton(pendingSubmission == null ? "Сохранить тренировку"
                        : "Повторить сохранение", (dialog, selected) -> publish(payload)).show();
    }

    /**
     * With a pending payload, the receipt is checked before anything is sent again, so a send that
     * did reach the server is not duplicated.
     */
    private void publish(JSONObject payload) {
        if (!isCurrent() || publishing || published) {
            return;
        }
        if (pendingSubmission != null) {
            resolvePublication(payload);
            return;
        }
        sendPublication(payload);
    }

    /**
     * Rechecks owner, clientId and source, because the dialog button can fire after those changed.
     */
    private void sendPublication(JSONObject payload) {
        if (!api.captureSession().equals(owner)
                || !draftClientId.equals(draft.getString("clientId", ""))
                || !store.hasSource()) {
            publishing = false;
            Log.w("VmesteGpx", "Ignored stale GPX publication callback owner=" + owner.userId()
                    + " expectedClientId=" + draftClientId
                    + " currentClientId=" + draft.getString("clientId", "")
                    + " payload=" + payload);
            return;
        }
        PublicationAttempt attempt;
        try {
            // begin persists the payload before sending. If that fails nothing is sent. The form
            // then locks on the stored text.
            attempt = publication.begin(payload.toString());
            pendingSubmission = new JSONObject(attempt.payload());
        } catch (Exception exception) {
            Log.e("VmesteGpx", "Cannot persist GPX publication owner=" + owner.userId()
                    + " payload=" + payload, exception);
            status.setText("Не удалось сохранить отправляемую тренировку на телефоне");
            return;
        }
        publishing = true;
        refreshSubmissionState();
        try {
            // The payload sent is the persisted text parsed again, so it matches what a later
            // retry or clearPublished compares against.
            host.publish(new JSONObject(attempt.payload()), () -> {
                // A success for another session is ignored without touching state.
                if (!api.captureSession().equals(owner)) {
                    return;
                }
                published = true;
                publishing = false;
                try {
                    // Clears the store only if the stored draft still belongs to this clientId and
                    // payload. A failure is only logged, because the activity is already saved.
                    clearPublishedDraft(attempt.payload());
                } catch (Exception exception) {
                    Log.e("VmesteGpx", "Cannot clear published GPX draft owner=" + owner.userId(),
                            exception);
                }
                if (isCurrent()) {
                    status.setText("Тренировка сохранена");
                    refreshSubmissionState();
                }
            }, error -> handlePublicationFailure(payload, attempt, error));
        } catch (Exception exception) {
            handlePublicationFailure(payload, attempt, exception);
        }
    }

    /**
     * Looks up the receipt for the pending clientId. If it was not accepted, the same payload is
     * sent again. If it was accepted, the draft is cleared and the Host gets the receipt. Lookup
     * errors go to the failure handler with no attempt, so the payload stays pending for another
     * retry.
     */
    private void resolvePublication(JSONObject payload) {
        publishing = true;
        refreshSubmissionState();
        api.request("GET", "/me/publications/" + payload.optString("clientId"), null,
                new ApiClient.Callback() {
                    @Override
                    public void complete(JSONObject response) {
                        try {
                            PublicationReceipt receipt = PublicationReceiptMapper.parse(
                                    response, "activities");
                            if (!receipt.accepted()) {
                                publishing = false;
                                sendPublication(payload);
                                return;
                            }
                            clearPublishedDraft(payload.toString());
                            published = true;
                            publishing = false;
                            if (isCurrent()) {
                                refreshSubmissionState();
                                status.setText("Тренировка сохранена");
                                host.completedReceipt(PublicationReceiptMapper.createResponse(receipt));
                            }
                        } catch (Exception exception) {
                            Log.e("VmesteGpx", "Cannot read GPX publication receipt owner="
                                    + owner.userId() + " payload=" + payload
                                    + " response=" + response, exception);
                            handlePublicationFailure(payload, null, exception);
                        }
                    }

                    @Override
                    public void fail(ApiClient.ApiException error) {
                        handlePublicationFailure(payload, null, error);
                    }

                    @Override
                    public void fail(String message) {
                        handlePublicationFailure(payload, null,
                                new IllegalStateException("Publication receipt lookup failed: "
                                        + message));
                    }
                });
    }

    /**
     * Synchronizes on the preferences object so clearing cannot interleave with another clear from
     * a different callback. publication.clearPublished must accept the exact payload text before
     * store.clear() removes the whole draft.
     */
    private void clearPublishedDraft(String exactPayload) throws JSONException {
        synchronized (draft) {
            if (draftClientId.equals(draft.getString("clientId", ""))
                    && publication.clearPublished(exactPayload)) {
                store.clear();
            }
        }
    }

    /**
     * An expired session clears the login and asks the Host to sign in. For an API error with an
     * attempt, confirmRejected may drop the pending payload, which unlocks the form and shows the
     * server message. Otherwise the payload stays pending and the user is told to retry.
     */
    private void handlePublicationFailure(JSONObject payload, PublicationAttempt attempt,
                                          Exception error) {
        publishing = false;
        Log.e("VmesteGpx", "GPX publication failed payload=" + payload, error);
        // Failures for another session are logged only. Changing state or the screen would affect
        // a different user's view.
        if (!api.captureSession().equals(owner)) {
            return;
        }
        if (error instanceof ApiClient.ApiException
                && AuthSessionGuard.isExpiredSession((ApiClient.ApiException) error)) {
            api.clearSession();
            host.requireLogin();
            return;
        }
        if (error instanceof ApiClient.ApiException) {
            try {
                if (attempt != null && publication.confirmRejected(attempt,
                        (ApiClient.ApiException) error)) {
                    pendingSubmission = null;
                }
            } catch (Exception persistenceFailure) {
                Log.e("VmesteGpx", "Cannot persist GPX rejection owner=" + owner.userId()
                        + " response=" + ((ApiClient.ApiException) error).responseBody,
                        persistenceFailure);
            }
        }
        if (isCurrent()) {
            refreshSubmissionState();
            status.setText(pendingSubmission == null ? error.getMessage()
                    : "Не удалось подтвердить сохранение. Повторите отправку при подключении.");
        }
    }

    private void refreshSubmissionState() {
        // Fields are editable only with no pending payload and nothing published. Preview stays
        // usable during the pending state because it doubles as the retry button.
        boolean editable = pendingSubmission == null && !published;
        title.setEnabled(editable);
        description.setEnabled(editable);
        sport.setEnabled(editable);
        audience.setEnabled(editable);
        duration.setEnabled(editable);
        endpoints.setEditable(editable);
        // The manual-duration box stays disabled when the file has no duration, since manual entry
        // is then mandatory.
        manualDuration.setEnabled(editable && imported.durationSeconds() != null);
        setControlsEditable(zones, editable);
        setControlsEditable(attachments, editable);
        setControlsEditable(communities, editable);
        clearCommunities.setEnabled(editable);
        preview.setEnabled(!publishing && !published);
        preview.setText(publishing ? "Сохранение…" : pendingSubmission == null
                ? "Предпросмотр" : "Повторить сохранение");
        // Shown only when idle with an unconfirmed send, which replaces any older status text.
        if (pendingSubmission != null && !publishing && !published) {
            status.setText("Отправка ещё не подтверждена. Повтор сохранит ту же тренировку.");
        }
    }

    /**
     * Recurses into child views. putIfAbsent keeps the first recorded state, so locking twice and
     * unlocking once still restores a child that was disabled before the first lock.
     */
    private void setControlsEditable(View view, boolean editable) {
        // Locking remembers each control's enabled state so unlocking can restore it.
        if (editable) {
            Boolean previous = lockedControls.remove(view);
            if (previous != null) {
                view.setEnabled(previous);
            }
        } else {
            lockedControls.putIfAbsent(view, view.isEnabled());
            view.setEnabled(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                setControlsEditable(group.getChildAt(index), editable);
            }
        }
    }

    private void refreshDuration() {
        duration.setVisibility(manualDuration.isChecked() ? VISIBLE : GONE);
    }

    /**
     * Clamps the saved position to the label range. With two labels, 5 becomes 1 and -3 becomes 0.
     */
    private Spinner spinner(String[] labels, int selected) {
        Spinner value = new Spinner(activity);
        value.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        value.setSelection(Math.max(0, Math.min(labels.length - 1, selected)));
        return value;
    }

    /**
     * Also saves, so the draft's communityIds becomes empty unless saveDraft's guards block it.
     */
    private void clearCommunitySelection() {
        // The array is emptied in place, and the loaded boxes are unchecked below.
        while (selectedCommunities.length() > 0) {
            selectedCommunities.remove(selectedCommunities.length() - 1);
        }
        for (CommunityChoice choice : choices) {
            choice.box().setChecked(false);
        }
        saveDraft();
    }

    /**
     * Starts from the saved ids. For each loaded box it removes that id, then adds it back only if
     * checked. Saved [a, b] with box a unchecked and b not loaded gives [b].
     */
    private JSONArray collectCommunities() {
        JSONArray result = new JSONArray();
        for (int index = 0; index < selectedCommunities.length(); index++) {
            result.put(selectedCommunities.optString(index));
        }
        for (CommunityChoice choice : choices) {
            for (int index = result.length() - 1; index >= 0; index--) {
                if (result.optString(index).equals(choice.id())) {
                    result.remove(index);
                }
            }
            if (choice.box().isChecked()) {
                result.put(choice.id());
            }
        }
        return result;
    }

    /**
     * Requests one page of joined communities. Each page appends checkboxes, pre-checked from
     * selectedCommunities, and a "more" button when the response carries a non-null nextOffset.
     */
    private void loadCommunities(int offset) {
        api.request("GET", "/communities?joined=true&limit=" + AppConfig.Community.PAGE_SIZE + "&offset=" + offset, null,
                new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                if (!isCurrent()) {
                    return;
                }
                // The first page replaces the list, so reattaching the view does not duplicate
                // checkboxes; the boxes' current choices are kept as the saved selection first.
                if (offset == 0) {
                    selectedCommunities = collectCommunities();
                    communities.removeAllViews();
                    choices.clear();
                }
                JSONArray items = response.optJSONArray("items");
                // A missing items array adds no rows. Entries that are not objects are skipped.
                for (int index = 0; items != null && index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item != null) {
                        CheckBox box = new CheckBox(activity);
                        String id = item.optString("id");
                        box.setText(item.optString("title"));
                        box.setTextColor(Ui.INK);
                        for (int position = 0; position < selectedCommunities.length(); position++) {
                            if (selectedCommunities.optString(position).equals(id)) {
                                box.setChecked(true);
                            }
                        }
                        choices.add(new CommunityChoice(id, box));
                        box.setOnCheckedChangeListener((control, checked) -> saveDraft());
                        communities.addView(box);
                    }
                }
                // The "more" button removes itself before loading the next offset, so it cannot
                // request the same page twice.
                if (response.has("nextOffset") && !response.isNull("nextOffset")) {
                    Button more = ui.button("Ещё сообщества", Color.WHITE, () -> {});
                    more.setOnClickListener(control -> {
                        communities.removeView(more);
                        loadCommunities(response.optInt("nextOffset"));
                    });
                    communities.addView(more);
                }
                // New boxes get the current lock state. Otherwise boxes loaded while a payload is
                // pending would be editable.
                setControlsEditable(communities, pendingSubmission == null && !published);
            }

            @Override
            public void fail(ApiClient.ApiException error) {
                // An expired session is handled only while this view is current. Other API errors
                // fall through to the message path.
                if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    host.requireLogin();
                    return;
                }
                fail(error.getMessage());
            }

            @Override
            public void fail(String message) {
                if (isCurrent()) {
                    status.setText(message);
                    // Each failure adds its own retry button for the same offset; it is removed
                    // when tapped, as the "more" button is.
                    Button retry = ui.button("Загрузить сообщества", Color.WHITE, () -> {});
                    retry.setOnClickListener(control -> {
                        communities.removeView(retry);
                        loadCommunities(offset);
                    });
                    communities.addView(retry);
                }
            }
        });
    }

    /**
     * Sums projected distances between consecutive points of the same segment, so a gap between
     * segments adds nothing. Points A, B in segment 0 and C in segment 1 count only A to B.
     */
    private static double calculateDistance(List<MapPoint> points) {
        double result = 0;
        MapPoint previous = null;
        for (MapPoint point : points) {
            if (previous != null && previous.segment() == point.segment()) {
                result += MapProjection.distance(previous, point);
            }
            previous = point;
        }
        return result;
    }

    /**
     * Rounds to whole seconds and prints hours without an upper bound: 3725.4 seconds becomes
     * 1:02:05, and 90000 becomes 25:00:00.
     */
    private static String formatDuration(double seconds) {
        long wholeSeconds = Math.round(seconds);
        return String.format(Locale.ROOT, "%d:%02d:%02d", wholeSeconds / 3600,
                wholeSeconds / 60 % 60, wholeSeconds % 60);
    }

    /**
     * Callbacks that touch views require the view to be attached, the activity alive, and the same
     * session as at construction.
     */
    private boolean isCurrent() {
        return isAttachedToWindow()
                && !activity.isDestroyed() && api.captureSession().equals(owner);
    }

    /**
     * Loads on every attach. Page zero keeps the current choices as the selection and then
     * rebuilds the list.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadCommunities(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saves before detaching, while isCurrent-style state is still intact. The guards still
        // apply.
        saveDraft();
        super.onDetachedFromWindow();
    }

    /**
     * Implemented by the screen that hosts the form. It performs media choosing, the actual
     * publish request and login routing.
     */
    public interface Host {
        void chooseMedia(ImageAttachmentsView attachments);

        /**
         * Exactly one of success or failure is expected per call. sendPublication handles each as
         * the end of the attempt.
         */
        void publish(JSONObject payload, Runnable success, Consumer<Exception> failure);

        void requireLogin();

        /**
         * Receives the server receipt when a retry finds the activity already accepted. The
         * default ignores it.
         */
        default void completedReceipt(JSONObject response) {
        }
    }

    /**
     * Pairs a community id with its checkbox so collectCommunities can map checked state back to
     * ids.
     */
    private record CommunityChoice(String id, CheckBox box) {
    }
}
