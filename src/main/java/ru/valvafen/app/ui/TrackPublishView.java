/*
 * Builds the form for publishing one recorded track: title, description, perceived effort,
 * audience, endpoint hiding, privacy zones, media and joined communities. Edits are written as
 * JSON into per-user SharedPreferences under a key made from the track id, and the constructor
 * restores that draft, taking the account's stored privacy defaults when the draft is empty. Once
 * the view is attached, joined communities load page by page, and their checkboxes are merged with
 * selections saved earlier. Preview checks the form, builds the payload and opens a dialog with
 * the route as others would see it. Confirming hands the payload to the Host and deletes the
 * draft, and a session captured at construction stops saves and callbacks after the session
 * changes.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ActivityPrivacyFilter;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.MapPointCodec;
import ru.valvafen.app.data.Measurements;
import ru.valvafen.app.data.PrivacyPreferences;
import ru.valvafen.app.data.PrivacySettings;
import ru.valvafen.app.data.PrivacySettingsMapper;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.recording.TrackStore;

/**
 * All widgets are created in the constructor. The ready and queued flags decide when saveDraft may
 * write.
 */
public final class TrackPublishView extends LinearLayout {
    /**
     * The labels are index-aligned with AUDIENCES. Spinner position 0 maps to "followers" and
     * position 1 to "private", and every private check in this class tests position 1.
     */
    private static final String[] AUDIENCE_LABELS = new String[]{
            "Подписчики и выбранные сообщества",
            "Только я"
    };
    private static final String[] AUDIENCES = new String[]{"followers", "private"};
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final TrackStore.Track track;
    /**
     * Each entry is expected to be an array. The first two numbers of entry 0 center the zone
     * editor, and the whole array is decoded by MapPointCodec for the preview.
     */
    private final JSONArray points;
    /**
     * May be null. The link checkbox exists only when the plan has a non-empty id.
     */
    private final JSONObject plan;
    private final String cityId;
    private final Host host;
    /**
     * Session captured once. It is compared with api.captureSession() so work started under one
     * account stops after logout or an account switch.
     */
    private final ApiClient.Session account;

    /**
     * The preferences file is named per user id and the key is per track, so each account keeps
     * one draft for each recorded track.
     */
    private final SharedPreferences drafts;
    private final String draftKey;
    private final EditText title;
    private final EditText description;
    private final SeekBar effort;
    private final Spinner audience;
    private final EndpointPrivacyView endpoints;
    private final PrivacyZonesEditorView zones;

    /**
     * Community ids saved earlier. These can include communities whose checkboxes are not loaded
     * yet.
     */
    private JSONArray selectedCommunities;
    /**
     * Checkboxes for the pages loaded so far. The list is cleared when page 0 reloads.
     */
    private final List<CommunityChoice> choices = new ArrayList<>();

    private final ImageAttachmentsView attachments;
    private final LinearLayout communities;
    private final TextView status;
    private CheckBox linkPlan;
    /**
     * Stays false while the constructor runs. Listeners and child-view callbacks that fire during
     * setup then cannot save a draft while fields are still null or partly built.
     */
    private boolean ready;
    /**
     * Set only after the Host accepts the payload. It blocks later saves, so onDetachedFromWindow
     * cannot write back the draft that was just removed, and it blocks a second preview or save.
     */
    private boolean queued;

    public TrackPublishView(
            Activity activity,
            Ui ui,
            ApiClient api,
            TrackStore.Track track,
            JSONArray points,
            JSONObject plan,
            String cityId,
            Host host
    ) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.track = track;
        this.points = points;
        this.plan = plan;
        this.cityId = cityId;
        this.host = host;
        this.account = api.captureSession();
        this.drafts = activity.getSharedPreferences("drafts-" + api.getUserId(), Activity.MODE_PRIVATE);
        this.draftKey = "recorded-activity-" + track.id();

        JSONObject draft = readDraft();
        // An empty object means no draft was stored or the stored one could not be parsed
        // (readDraft returns an empty object). In that case the account's privacy preferences
        // supply the audience, endpoint and zone defaults.
        boolean newDraft = draft.length() == 0;
        PrivacySettings defaults = new PrivacyPreferences(
                activity,
                account.userId()
        ).read();
        // The first page of communities replaces it with the boxes' current choices.
        // applyCommunityAccess empties it in place.
        selectedCommunities = draft.optJSONArray("communityIds") == null
                ? new JSONArray()
                : draft.optJSONArray("communityIds");

        setOrientation(VERTICAL);
        LinearLayout card = ui.card();
        addView(card);

        // Minutes are truncated by integer division. For example, 5,430,000 ms / 60,000 gives 90
        // min.
        String metrics = String.format(
                Locale.forLanguageTag("ru"),
                "%s · %d мин",
                Measurements.formatDistance(track.distanceMeters()),
                track.elapsedMillis() / 60_000L
        );
        card.addView(ui.text(metrics, 22, Ui.INK, true));

        if (plan != null && !plan.optString("id").isEmpty()) {
            card.addView(ui.text("План: " + plan.optString("title"), 14, Ui.MUTED, false));
            linkPlan = new CheckBox(activity);
            linkPlan.setText("Связать тренировку с этим планом");
            linkPlan.setTextColor(Ui.INK);
            // The checkbox starts checked when the draft has no linkPlan value.
            linkPlan.setChecked(draft.optBoolean("linkPlan", true));
            linkPlan.setOnCheckedChangeListener((button, checked) -> saveDraft());
            card.addView(linkPlan);
        }

        // With no saved title, the default depends on the sport: "ride" gets one label and every
        // other sport gets the other.
        this.title = ui.field(
                "Название",
                draft.optString(
                        "title",
                        track.sport().equals("ride") ? "Велопрогулка" : "Пробежка"
                )
        );
        description = ui.field("Описание", draft.optString("description"));
        description.setSingleLine(false);
        card.addView(title);
        card.addView(description);

        String[] effortLabels = new String[]{
                "Очень легко",
                "Легко",
                "Средне",
                "Тяжело",
                "Очень тяжело"
        };
        effort = new SeekBar(activity);
        effort.setMax(4);
        // Effort is stored as 1 to 5. A draft without "effort" falls back to "difficulty" plus
        // two, and a missing difficulty counts as 1. So an empty draft gives 3, which is progress
        // 2, the middle label.
        int selectedEffort = draft.has("effort")
                ? draft.optInt("effort", 3)
                : draft.optInt("difficulty", 1) + 2;
        // Progress is effort minus one, clamped to 0..4. A stored effort of 7 gives min(4, 6) = 4,
        // and 0 gives max(0, -1) = 0.
        effort.setProgress(Math.max(0, Math.min(4, selectedEffort - 1)));
        effort.setContentDescription("Ощущение нагрузки");
        TextView effortText = ui.text(
                "Как ощущалась тренировка: " + effortLabels[effort.getProgress()],
                15,
                Ui.INK,
                false
        );
        card.addView(effortText);
        card.addView(effort, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                ui.dp(48)
        ));
        // The label and the draft follow every change of the slider, including changes made in
        // code.
        effort.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar slider, int value, boolean fromUser) {
                effortText.setText("Как ощущалась тренировка: " + effortLabels[value]);
                saveDraft();
            }

            @Override public void onStartTrackingTouch(SeekBar slider) {}
            @Override public void onStopTrackingTouch(SeekBar slider) {}
        });

        card.addView(ui.text("Кто увидит", 13, Ui.MUTED, false));
        audience = new Spinner(activity);
        audience.setAdapter(new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                AUDIENCE_LABELS
        ));
        audience.setContentDescription("Кто увидит");
        // The private default applies only to a new draft. A saved audienceIndex is reduced to 1
        // or 0, so any value other than 1 selects followers.
        int defaultAudience = newDraft && defaults.activityAudience().equals("private") ? 1 : 0;
        audience.setSelection(
                draft.optInt("audienceIndex", defaultAudience) == 1 ? 1 : 0
        );
        card.addView(audience);
        // For a new draft the distance comes from the account preferences. A saved draft uses the
        // configured default distance when hideEndpoints is true or missing, and 0 when it is
        // false.
        double defaultHidden = newDraft
                ? defaults.hideEndpointsMeters()
                : draft.optBoolean("hideEndpoints", true) ? AppConfig.Privacy.DEFAULT_ENDPOINT_METERS : 0.0;
        endpoints = new EndpointPrivacyView(
                activity,
                ui,
                defaultHidden,
                draft.optJSONObject("endpointPrivacy"),
                this::saveDraft
        );
        card.addView(endpoints);
        JSONArray defaultZones = draft.optJSONArray("privacyZones");
        // A new draft replaces the zones with the account's defaults. A serialization failure is
        // rethrown unchecked and aborts construction of the view.
        if (newDraft) {
            try {
                defaultZones = PrivacySettingsMapper.serializeZones(defaults.privacyZones());
            } catch (JSONException exception) {
                throw new IllegalStateException(
                        "Cannot prepare activity privacy defaults account=" + account.userId(),
                        exception
                );
            }
        }
        zones = new PrivacyZonesEditorView(
                activity,
                ui,
                defaultZones,
                this::saveDraft
        );
        // The map center is taken only when the first point is an array. An empty track leaves the
        // editor's own center.
        if (points.length() > 0 && points.optJSONArray(0) != null) {
            zones.setMapCenter(
                    points.optJSONArray(0).optDouble(0),
                    points.optJSONArray(0).optDouble(1)
            );
        }
        card.addView(zones);
        // The chooser callback hands this view's own attachment list to the Host, which fills it
        // with the picked media.
        attachments = new ImageAttachmentsView(
                activity,
                ui,
                api,
                draft.optJSONArray("mediaIds"),
                () -> host.chooseMedia(getAttachments()),
                this::saveDraft
        );
        attachments.restoreUploadDraft(draft.optJSONObject("mediaUpload"));
        card.addView(attachments);

        card.addView(ui.text("Добавить в сообщества", 16, Ui.INK, true));
        card.addView(ui.text(
                "Участники выбранных сообществ увидят тренировку, даже если не подписаны на вас",
                13,
                Ui.MUTED,
                false
        ));
        communities = ui.column();
        card.addView(communities);

        status = ui.text("", 14, Ui.MUTED, false);
        card.addView(status);
        card.addView(ui.button(
                "Предпросмотр",
                Ui.ORANGE,
                this::preview
        ));

        // Saves on every keystroke in the title or the description.
        TextWatcher saveWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                saveDraft();
            }
            @Override public void afterTextChanged(Editable s) {}
        };
        title.addTextChangedListener(saveWatcher);
        description.addTextChangedListener(saveWatcher);
        // A change of audience updates the community boxes before saving. Choosing private
        // therefore saves an empty community list.
        audience.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyCommunityAccess();
                saveDraft();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Saving right after setup writes a complete draft. For a new draft this already includes
        // the account defaults.
        ready = true;
        saveDraft();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach. Page 0 rebuilds the list, so reattaching does not duplicate boxes.
        loadCommunities(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Persists the latest state before the view leaves the window. Nothing is written after
        // the activity has been queued.
        saveDraft();
        super.onDetachedFromWindow();
    }

    public ImageAttachmentsView getAttachments() {
        return attachments;
    }

    /**
     * Async callbacks and dialog actions check this so they do nothing for a detached view, a
     * finishing or destroyed activity, or a changed session.
     */
    private boolean isCurrent() {
        return isAttachedToWindow()
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && account.equals(api.captureSession());
    }

    private JSONObject readDraft() {
        try {
            // "{}" is used when no draft is stored. Parse errors fall through to the catch.
            return new JSONObject(drafts.getString(draftKey, "{}"));
        } catch (Exception exception) {
            Log.e("Vmeste", "Cannot read activity draft track=" + track.id(), exception);
            return new JSONObject();
        }
    }

    // Keeps saved selections for communities that are not loaded yet and
    // overrides them with the state of the loaded checkboxes.
    private JSONArray collectCommunities() {
        // The saved ids are copied first. Each loaded id is then removed and added back only if
        // its box is checked. Example: saved [a, b] with loaded a unchecked and c checked gives
        // [b], then [b, c].
        JSONArray result = new JSONArray();
        for (int index = 0; index < selectedCommunities.length(); index++) {
            result.put(selectedCommunities.optString(index));
        }
        for (CommunityChoice choice : choices) {
            // The loop walks backwards so a removal does not shift indices that are still to be
            // checked. It also drops duplicate copies of a loaded id.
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
     * Private clears the saved ids in place and unchecks and disables the loaded boxes. Switching
     * back to followers enables them again but does not restore their checks.
     */
    private void applyCommunityAccess() {
        boolean privateActivity = audience.getSelectedItemPosition() == 1;
        if (privateActivity) {
            while (selectedCommunities.length() > 0) {
                selectedCommunities.remove(selectedCommunities.length() - 1);
            }
        }
        for (CommunityChoice choice : choices) {
            if (privateActivity) {
                // Unchecking fires each box's listener, so saveDraft runs for every box that
                // changes.
                choice.box().setChecked(false);
            }
            choice.box().setEnabled(!privateActivity);
        }
    }

    public void saveDraft() {
        // Skipped during construction, after queuing, and after the session changes. Without the
        // session check, another account's form state would be written into this user's draft
        // file.
        if (!ready || queued || !account.equals(api.captureSession())) {
            return;
        }
        try {
            JSONObject draft = new JSONObject();
            draft.put("title", title.getText().toString());
            draft.put("description", description.getText().toString());
            draft.put("audienceIndex", audience.getSelectedItemPosition());
            // Stored as 1 to 5, matching the effort value sent in the payload.
            draft.put("effort", effort.getProgress() + 1);
            draft.put("endpointPrivacy", endpoints.collectDraft());
            draft.put("linkPlan", linkPlan != null && linkPlan.isChecked());
            draft.put("privacyZones", zones.collectZones());
            draft.put("communityIds", collectCommunities());
            draft.put("mediaIds", attachments.getIds());
            draft.put("mediaUpload", attachments.collectUploadDraft());
            // apply() writes asynchronously and replaces the whole draft for this track.
            drafts.edit().putString(draftKey, draft.toString()).apply();
        } catch (Exception exception) {
            Log.e("Vmeste", "Cannot save activity draft track=" + track.id(), exception);
            status.setText("Не удалось сохранить черновик");
        }
    }

    private void loadCommunities(int offset) {
        api.request(
                "GET",
                "/communities?joined=true&limit=" + AppConfig.Community.PAGE_SIZE + "&offset=" + offset,
                null,
                new ApiClient.Callback() {
                    @Override
                    public void complete(JSONObject response) {
                        // Responses that arrive after detach, after the activity ends, or under a
                        // different session are dropped.
                        if (!isCurrent()) {
                            return;
                        }
                        // Page 0 first snapshots the current selections, including unsaved box
                        // states, so clearing the boxes loses no choice.
                        if (offset == 0) {
                            selectedCommunities = collectCommunities();
                            communities.removeAllViews();
                            choices.clear();
                        }
                        JSONArray items = response.optJSONArray("items");
                        for (int index = 0; items != null && index < items.length(); index++) {
                            JSONObject item = items.optJSONObject(index);
                            CheckBox box = new CheckBox(activity);
                            String id = item.optString("id");
                            box.setText(item.optString("title"));
                            box.setTextColor(Ui.INK);
                            // A box is checked before its listener is attached, so restoring a
                            // selection does not trigger a save.
                            for (int selected = 0; selected < selectedCommunities.length(); selected++) {
                                if (id.equals(selectedCommunities.optString(selected))) {
                                    box.setChecked(true);
                                }
                            }
                            choices.add(new CommunityChoice(id, box));
                            box.setOnCheckedChangeListener((button, checked) -> saveDraft());
                            communities.addView(box);
                        }
                        // A "more" button appears only when nextOffset is present and not null.
                        // Its click listener replaces the no-op action, removes the button and
                        // appends the next page. A nonzero offset skips the reset.
                        if (!response.isNull("nextOffset") && response.has("nextOffset")) {
                            Button more = ui.button(
                                    "Ещё сообщества",
                                    Color.WHITE,
                                    () -> {}
                            );
                            more.setOnClickListener(view -> {
                                communities.removeView(more);
                                loadCommunities(response.optInt("nextOffset"));
                            });
                            communities.addView(more);
                        }
                        // Applies the private state to the newly added boxes as well.
                        applyCommunityAccess();
                    }

                    @Override
                    public void fail(ApiClient.ApiException error) {
                        // A 401 for the current session clears the session and asks the Host to
                        // log in. Any other error, or a stale 401, goes to the message handler,
                        // which ignores stale views.
                        if (isCurrent() && error.status == 401) {
                            api.clearSession();
                            host.requireLogin();
                        } else {
                            fail(error.getMessage());
                        }
                    }

                    @Override
                    public void fail(String message) {
                        if (!isCurrent()) {
                            return;
                        }
                        status.setText(message);
                        // The retry button reloads the same offset that failed and is removed
                        // when tapped, as the "more" button is.
                        Button retry = ui.button(
                                "Загрузить сообщества",
                                Color.WHITE,
                                () -> {}
                        );
                        retry.setOnClickListener(view -> {
                            communities.removeView(retry);
                            loadCommunities(offset);
                        });
                        communities.addView(retry);
                    }
                }
        );
    }

    /**
     * Returns early for a stale view or an already queued activity. Otherwise it checks the form,
     * builds the payload and opens the preview.
     */
    private void preview() {
        if (!isCurrent() || queued) {
            return;
        }
        // Previewing waits until uploads finish, so the media ids sent are complete.
        if (attachments.isUploading()) {
            status.setText("Дождитесь загрузки файлов");
            return;
        }
        try {
            String name = title.getText().toString().trim();
            // The title is trimmed and must be 1 to 150 characters, counted as Java chars.
            if (name.isEmpty() || name.length() > 150) {
                title.setError("Название: от 1 до 150 символов");
                return;
            }
            String visibility = AUDIENCES[audience.getSelectedItemPosition()];
            JSONArray communityIds = collectCommunities();
            // Normally applyCommunityAccess has already emptied the list for a private activity.
            // This check refuses a payload where both are set.
            if (visibility.equals("private") && communityIds.length() > 0) {
                status.setText("Для личной тренировки уберите сообщества");
                return;
            }

            JSONObject details = new JSONObject();
            details.put("mediaIds", attachments.getIds());
            details.put("points", points);
            details.put("distanceMeters", track.distanceMeters());
            // Seconds are fractional. For example, 90,500 ms gives 90.5.
            details.put("durationSeconds", track.elapsedMillis() / 1000.0);
            details.put("effort", effort.getProgress() + 1);
            details.put("hideEndpointsMeters", endpoints.getMeters());
            details.put("privacyZones", zones.collectZones());
            // The plan is linked only when the checkbox is checked. getJSONObject and getInt throw
            // if the plan lacks details.version, and the catch below reports that as a preparation
            // failure.
            if (plan != null
                    && linkPlan != null
                    && linkPlan.isChecked()
                    && !plan.optString("id").isEmpty()) {
                details.put("routeId", plan.optString("id"));
                details.put(
                        "routeVersion",
                        plan.getJSONObject("details").getInt("version")
                );
            }
            JSONObject payload = new JSONObject();
            payload.put("title", name);
            payload.put("description", description.getText().toString());
            payload.put("cityId", cityId);
            payload.put("sport", track.sport());
            payload.put("audience", visibility);
            // The track id travels as clientId, which ties the queued activity to this recording.
            payload.put("clientId", track.id());
            payload.put("communityIds", communityIds);
            payload.put("details", details);

            // Saves before opening the dialog, so the state being previewed is kept if the user
            // leaves.
            saveDraft();
            showPreview(payload);
        } catch (Exception exception) {
            Log.e("Vmeste", "Cannot preview activity track=" + track.id(), exception);
            status.setText("Не удалось подготовить тренировку");
        }
    }

    /**
     * The dialog shows the payload's text, the audience, the community count, the route as others
     * see it and any attached media.
     */
    private void showPreview(JSONObject payload) {
        LinearLayout body = ui.column();
        body.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(12));
        body.addView(ui.text(payload.optString("title"), 24, Ui.INK, true));
        body.addView(ui.text(payload.optString("description"), 15, Ui.INK, false));
        body.addView(ui.text(
                AUDIENCE_LABELS[audience.getSelectedItemPosition()]
                        + " · сообществ: " + collectCommunities().length(),
                14,
                Ui.MUTED,
                false
        ));
        GeographicMapView map = new GeographicMapView(activity);
        // The points are decoded, filtered by the endpoint distance and the privacy zones, then
        // encoded again. An empty result means every point is hidden.
        JSONArray shared = MapPointCodec.encode(ActivityPrivacyFilter.hidePrivatePoints(
                MapPointCodec.decode(points),
                endpoints.getMeters(),
                zones.getZones()
        ));
        map.setPoints(shared);
        body.addView(ui.text("Как увидят другие", 16, Ui.INK, true));
        if (shared.length() == 0) {
            body.addView(ui.text(
                    "Путь полностью скрыт выбранными настройками",
                    14,
                    Ui.MUTED,
                    false
            ));
        }
        body.addView(map, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                ui.dp(260)
        ));
        // These two buttons switch the map between the unfiltered track and the shared version.
        // Only the shared points are described as what others see.
        body.addView(ui.button(
                "Показать мой полный путь",
                Color.WHITE,
                () -> map.setPoints(points)
        ));
        body.addView(ui.button(
                "Как увидят другие",
                Color.WHITE,
                () -> map.setPoints(shared)
        ));
        if (attachments.getIds().length() > 0) {
            body.addView(new MediaGalleryView(
                    activity,
                    ui,
                    api,
                    attachments.getIds()
            ));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        // "Изменить" only closes the dialog. The form and the draft stay as they are.
        new AlertDialog.Builder(activity)
                .setTitle("Предпросмотр")
                .setView(scroll)
                .setNegativeButton("Изменить", null)
                .setPositiveButton(
                        "Сохранить",
                        (dialog, which) -> {
                            // The dialog can outlive the view or the session, and a second tap
                            // must not queue twice.
                            if (!isCurrent() || queued) {
                                return;
                            }
                            try {
                                // queued is set and the draft removed only after host.queue
                                // returns. If it throws, the draft stays and the user is told so.
                                host.queue(payload);
                                queued = true;
                                drafts.edit().remove(draftKey).apply();
                            } catch (Exception exception) {
                                Log.e(
                                        "Vmeste",
                                        "Cannot queue activity track=" + track.id(),
                                        exception
                                );
                                status.setText("Не удалось сохранить тренировку. "
                                        + "Черновик остался на телефоне.");
                            }
                        }
                )
                .show();
    }

    /**
     * Implemented by the screen that hosts this view. It handles login, media picking and queuing
     * the finished payload.
     */
    public interface Host {
        void requireLogin();
        void chooseMedia(ImageAttachmentsView target);
        void queue(JSONObject payload);
    }

    /**
     * Pairs a community id with its checkbox so selections can be read and restored by id.
     */
    private record CommunityChoice(String id, CheckBox box) {}
}
