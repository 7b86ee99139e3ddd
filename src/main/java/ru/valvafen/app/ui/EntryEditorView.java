/*
 * Builds and runs an editor form for one entry of a given kind, such as posts, events, activities,
 * routes, places, listings, bikes or communities. The constructor fills each control from a
 * locally saved draft first and from the source entry second, then autosaves every change under a
 * per-account preferences key. Submission runs showPreview, then preparePreview, which validates
 * and builds the payload, then an optional nearby-place review for new places, then a preview
 * dialog, and finally publish. publish stores the payload as a pending attempt before it sends
 * POST or PATCH. While an attempt is pending, editing stays locked and the button becomes a retry.
 * A retry of a new entry first asks the server whether that clientId was already accepted. The
 * flags restoring, publishing, published, damagedDraft and reviewingPlace decide when drafts are
 * written, when a submission may start and which controls refreshSubmissionState enables.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ActivityPrivacyFilter;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.EntryEditorSourceMapper;
import ru.valvafen.app.data.EventChangeMapper;
import ru.valvafen.app.data.MapMarker;
import ru.valvafen.app.data.MapPoint;
import ru.valvafen.app.data.MapPointCodec;
import ru.valvafen.app.data.PrivacyPreferences;
import ru.valvafen.app.data.PrivacySettings;
import ru.valvafen.app.data.PrivacySettingsMapper;
import ru.valvafen.app.data.PrivacyZone;
import ru.valvafen.app.data.PublicationAttempt;
import ru.valvafen.app.data.PublicationDraftStore;
import ru.valvafen.app.data.PublicationReceipt;
import ru.valvafen.app.data.PublicationReceiptMapper;
import ru.valvafen.app.diagnostics.Log;

public final class EntryEditorView extends LinearLayout {
    /**
     * Callbacks to the owning screen: it picks a GPX file, picks an image for a given attachments
     * view, and receives the saved entry after the server accepts it.
     */
    public interface Host {
        void chooseGpx();
        void chooseImage(ImageAttachmentsView target);
        void completed(JSONObject entry);
    }

    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String kind;
    private final Host host;
    /**
     * Session captured once at construction. Drafting, publishing and reporting compare it with
     * api.captureSession(), so work begun for one account stops once the session differs.
     */
    private final ApiClient.Session account;
    /**
     * Copy of the source entry made through EntryEditorSourceMapper. It supplies every value the
     * draft lacks, and it is the baseline for details, audience and event change summaries.
     */
    private final JSONObject initial;
    /**
     * An empty objectId means a new entry, and it selects POST over PATCH. cityId falls back to
     * the profile city when the entry has none.
     */
    private final String objectId, cityId;
    private final boolean canChangeAudience;
    /**
     * Examples: "events:new" for a new event, "posts:community:" plus the 32-hex id when created
     * inside a community, and "routes:" plus the id when editing.
     */
    private final String draftKey;
    /**
     * One preferences file per user id ("drafts-" + userId), so drafts of different accounts never
     * share keys.
     */
    private final SharedPreferences drafts;
    /**
     * Holds the form draft and the pending publication attempt under draftKey.
     */
    private final PublicationDraftStore publication;
    /**
     * A payload already persisted by publication.begin but not yet confirmed by the server. While
     * it is non-null the form stays locked and the button retries this exact payload instead of
     * building a new one.
     */
    private JSONObject pendingSubmission;
    /**
     * Set when the stored draft or pending payload cannot be parsed. saveDraft then stops writing,
     * so the unreadable stored text is not overwritten, and no submission may start.
     */
    private boolean damagedDraft;
    /**
     * Sent in every payload. retryPublication uses it to ask /me/publications/ whether the server
     * already accepted this submission. It is kept across restarts through the draft or the
     * pending payload.
     */
    private final String clientId;
    /**
     * Either "serial" or "gallery". It is saved in the draft so that getPendingImageAttachments
     * can route a picked image to the right view after the editor is rebuilt from the draft.
     */
    private String pendingImageSlot;
    /**
     * restoring is true only while the constructor runs, so listeners fired by setSelection or
     * setText do not save a half-built form.
     */
    private boolean restoring, publishing, published;
    private final EditText title, description;
    private final Spinner sport, audience;
    /**
     * Wire values in the same order as the audience spinner labels, so the selected position
     * indexes straight into this array. changeCommunityScope swaps it together with the adapter.
     */
    private String[] audienceValues;
    private final CommunityPublicationView communityPublication;
    private final Spinner joinPolicy;
    /**
     * Kind-specific text fields in detailNames order. For places, indexes 0, 1 and 2 hold
     * latitude, longitude and category; those fields are hidden and are filled by the map and the
     * category selector.
     */
    private final List<EditText> extras = new ArrayList<>();
    private PlaceCategorySelectorView placeCategory;
    private EventCapacityFormView eventCapacity;
    /**
     * Non-null only for events. preview and draft code use it to detect the event form.
     */
    private ZonedDateTime startsAt;
    private TextView dateLabel;
    /**
     * Exists only for events (active or cancelled) and listings (active, reserved or sold). Its
     * positions have different meanings per kind.
     */
    private Spinner status;
    private EntryReferencePickerView eventRoute;
    private PlaceDuplicateReview placeReview;
    /**
     * True while a new place is checked against nearby places. It blocks submission and changes
     * the button and status texts.
     */
    private boolean reviewingPlace;
    private JSONArray points = new JSONArray();
    private TextView pointsLabel;
    private RoutePlannerView planner;
    private GeographicMapView placeMap;
    private final EntryDetailsFormView detailsForm;
    private final ImageAttachmentsView attachments;
    private TextView submissionStatus;
    private Button save;
    /**
     * Maps each control that setEditorEnabled disabled to its enabled state before locking. It
     * compares views by identity, so each view instance has its own entry.
     */
    private final Map<View, Boolean> lockedControls = new IdentityHashMap<>();

    /**
     * Convenience constructor with no community scope. The empty creationCommunityId passes the
     * scope check and gives the "new" draft key for new entries.
     */
    public EntryEditorView(Activity activity, Ui ui, ApiClient api, String kind, String profileCity,
                           JSONObject entry, Host host) {
        this(activity, ui, api, kind, profileCity, entry, "", host);
    }

    /**
     * creationCommunityId must be empty, or else exactly 32 lowercase hex characters together with
     * kind posts or events. Any other value throws IllegalArgumentException before any view is
     * built.
     */
    public EntryEditorView(Activity activity, Ui ui, ApiClient api, String kind, String profileCity,
                           JSONObject entry, String creationCommunityId, Host host) {
        super(activity);
        this.activity = activity;
        this.ui = ui; this.api = api; this.kind = kind; this.host = host;
        this.account = api.captureSession();
        initial = EntryEditorSourceMapper.copySource(entry, kind, account.userId());
        objectId = initial.optString("id"); cityId = initial.optString("cityId", profileCity);
        boolean communitySelectable = kind.equals("posts") || kind.equals("events");
        if (!creationCommunityId.isEmpty()
                && (!communitySelectable || !creationCommunityId.matches("[a-f0-9]{32}"))) {
            throw new IllegalArgumentException("Invalid community editor scope kind=" + kind
                    + " community=" + creationCommunityId);
        }
        JSONObject permissions = initial.optJSONObject("permissions");
        // New entries may always change audience. An existing entry with a permissions object uses
        // its canChangeAudience flag, and a missing flag reads as false. Without permissions, only
        // the owner may change it, and a missing ownerId counts as the current user.
        canChangeAudience = objectId.isEmpty()
                || (permissions == null
                ? initial.optString("ownerId", account.userId()).equals(account.userId())
                : permissions.optBoolean("canChangeAudience"));
        draftKey = kind + ":" + (objectId.isEmpty() ? creationCommunityId.isEmpty() ? "new" : "community:" + creationCommunityId : objectId);
        drafts = activity.getSharedPreferences("drafts-" + account.userId(), Activity.MODE_PRIVATE);
        publication = new PublicationDraftStore(drafts, draftKey);
        // The "{}" default turns a missing draft into an empty object, which later code tests with
        // saved.length() == 0.
        String rawDraft = drafts.getString(draftKey, "{}");
        JSONObject saved;
        // A parse failure in either the draft or the pending payload marks the whole draft damaged
        // and starts from an empty object. The raw text is logged and left stored.
        try {
            saved = new JSONObject(rawDraft);
            String payload = publication.readPendingPayload();
            pendingSubmission = payload == null ? null : new JSONObject(payload);
        } catch (Exception error) {
            saved = new JSONObject();
            damagedDraft = true;
            Log.e("VmesteEditor", "Cannot restore draft=" + draftKey + " raw=" + rawDraft, error);
        }
        // clientId comes from the draft first, then from the pending payload, and only then from a
        // fresh random UUID. A resumed submission therefore keeps its identifier.
        clientId = saved.optString("clientId", pendingSubmission == null
                ? UUID.randomUUID().toString() : pendingSubmission.optString("clientId"));
        pendingImageSlot = saved.optString("pendingImageSlot", "gallery");
        setOrientation(VERTICAL);
        JSONObject details = initial.optJSONObject("details"); if(details == null) details = new JSONObject();
        // Privacy defaults apply only to a new activity with no draft values, so a restored draft
        // keeps what the user already chose.
        boolean applyNewActivityDefaults = kind.equals("activities") && objectId.isEmpty() && saved.length() == 0;
        PrivacySettings activityDefaults = applyNewActivityDefaults
                ? new PrivacyPreferences(activity, api.getUserId()).read() : null;
        if (activityDefaults != null) {
            try {
                // The details object is copied before the defaults are written, because it is the
                // object held inside initial and initial must stay the unedited baseline.
                details = new JSONObject(details.toString());
                details.put("hideEndpointsMeters", activityDefaults.hideEndpointsMeters());
                details.put("privacyZones",
                        PrivacySettingsMapper.serializeZones(activityDefaults.privacyZones()));
            } catch (JSONException error) {
                throw new IllegalStateException(
                        "Cannot prepare activity privacy defaults account=" + api.getUserId(), error);
            }
        }
        restoring = true;

        title = ui.field("Название", saved.optString("title", initial.optString("title")));
        description = ui.field("Описание", saved.optString("description", initial.optString("description")));
        description.setSingleLine(false); addView(ui.input(title)); addView(ui.input(description));
        // The recording facts view is shown only for existing activities.
        if (kind.equals("activities") && !objectId.isEmpty()) {
            addView(new ActivityRecordingFactsView(activity, ui, details));
        }

        sport = spinner("Вид спорта", new String[]{"Бег", "Велосипед", "Любой"});
        String rawSport = initial.optString("sport", "run");
        // Draft stores the spinner index; without one the source sport maps ride to 1, all to 2
        // and anything else, including a missing value, to 0. This is the same order
        // preparePayload uses to write run, ride and all.
        sport.setSelection(saved.optInt("sport", rawSport.equals("ride") ? 1 : rawSport.equals("all") ? 2 : 0));
        // The scope comes from the draft's communityId, then the details' communityId, then the
        // creation scope. Kinds that cannot select a community always get an empty scope.
        String communityScope = communitySelectable
                ? saved.optString("communityId", details.optString("communityId", creationCommunityId)) : "";
        // When the audience is locked, the stored community replaces any draft choice, so a draft
        // cannot move the entry in or out of a community.
        if (!canChangeAudience) communityScope = details.optString("communityId");
        boolean communityAudience = !communityScope.isEmpty();
        audienceValues = communityAudience
                ? new String[]{"community", "public"}
                : kind.equals("activities")
                ? new String[]{"followers", "private"}
                : new String[]{"followers", "private", "public"};
        audience = spinner("Кто увидит", communityAudience
                ? new String[]{"Участники сообщества", "Все"}
                : kind.equals("activities") ? new String[]{"Подписчики", "Только я"}
                : new String[]{"Подписчики", "Только я", "Все"});
        // If the source has no audience, the default depends on kind: community when scoped,
        // followers for posts and activities, private for bikes, routes and events, and public
        // otherwise. A new activity's privacy defaults then override it.
        String inheritedAudience = initial.optString("audience",
                communityAudience ? "community"
                        : (kind.equals("posts") || kind.equals("activities")) ? "followers"
                        : (kind.equals("bikes") || kind.equals("routes") || kind.equals("events")) ? "private" : "public");
        if (activityDefaults != null) {
            inheritedAudience = activityDefaults.activityAudience();
        }
        // Drafts that stored only a spinner index under "audience" are read through this fixed
        // table. The index is clamped to 0..2, so a stored 5 becomes 2, which is "public". A
        // stored audienceValue takes precedence over both.
        String[] legacyAudienceValues = {"followers", "private", "public"};
        int legacyAudienceIndex = Math.max(0, Math.min(2, saved.optInt("audience", 0)));
        String savedAudience = saved.optString("audienceValue", saved.has("audience")
                ? legacyAudienceValues[legacyAudienceIndex] : inheritedAudience);
        if (!canChangeAudience) savedAudience = initial.optString("audience", inheritedAudience);
        // A value missing from the current set falls back to position 0. For example, "public" on
        // an activity selects "followers".
        selectAudience(savedAudience);
        audience.setEnabled(canChangeAudience);
        // The community view also gets two flags: whether the scope was given at creation or the
        // audience is locked, and whether the entry already exists. It reports scope changes
        // through changeCommunityScope.
        communityPublication = communitySelectable
                ? new CommunityPublicationView(activity, ui, api, kind, communityScope,
                saved.optString("communityTitle", "Выбранное сообщество"), !creationCommunityId.isEmpty() || !canChangeAudience,
                !objectId.isEmpty(), this::changeCommunityScope) : null;
        if (communityPublication != null) addView(communityPublication);
        // Bikes never use community values, so position 1 is always "private" here, and the
        // spinner stays disabled.
        if (kind.equals("bikes")) { audience.setSelection(1); audience.setEnabled(false); }
        // For communities, audience position 1 ("private") forces approval-based joining and
        // disables the join spinner. This listener replaces the shared one attached at the end of
        // the constructor.
        if (kind.equals("communities")) {
            joinPolicy = spinner("Вступление", new String[]{"Свободное", "По заявке"});
            joinPolicy.setSelection(saved.optInt("joinPolicy", details.optString("joinPolicy", "open").equals("approval") ? 1 : 0));
            Runnable syncJoinPolicy = () -> {
                boolean privateCommunity = audience.getSelectedItemPosition() == 1;
                joinPolicy.setEnabled(!privateCommunity);
                if (privateCommunity) joinPolicy.setSelection(1);
            };
            audience.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                                                     int position, long id) { syncJoinPolicy.run(); }
                @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
            });
            // Runs once so the join spinner matches the restored audience before the user touches
            // anything.
            syncJoinPolicy.run();
        } else joinPolicy = null;

        // detailNames and hints are parallel arrays with the same length for each kind. The loop
        // below indexes both with the same i.
        String[] detailNames = switch (kind) {
            case "events" -> new String[]{"meetingPoint"};
            case "listings" -> new String[]{"price"};
            case "bikes" -> new String[]{"brand", "model", "color", "serial"};
            case "places" -> new String[]{"latitude", "longitude", "category"};
            case "communities" -> new String[]{"rules"};
            default -> new String[0];
        };
        String[] hints = switch (kind) {
            case "events" -> new String[]{"Место встречи"};
            case "listings" -> new String[]{"Цена, ₽"};
            case "bikes" -> new String[]{"Марка", "Модель", "Цвет", "Серийный номер"};
            case "places" -> new String[]{"Широта", "Долгота", "Тип места"};
            case "communities" -> new String[]{"Правила сообщества"};
            default -> new String[0];
        };
        JSONArray savedExtras = saved.optJSONArray("extras");
        for (int i = 0; i < detailNames.length; i++) {
            String current = details.optString(detailNames[i]);
            // Event drafts without an eventCapacity object held another value at extras index 0,
            // which is passed below as capacitySeed. In those drafts the meeting point sits at
            // index 1, so the read shifts by one; for example, legacy extras ["20", "Park"] give
            // the meeting point "Park".
            int extraIndex = kind.equals("events") && !saved.has("eventCapacity") ? i + 1 : i;
            EditText field = ui.field(hints[i], savedExtras == null ? current : savedExtras.optString(extraIndex, current));
            extras.add(field);
            if (kind.equals("places")) field.setVisibility(GONE);
            // Hidden place fields are added directly, not through ui.input like the visible ones.
            addView(kind.equals("places") ? field : ui.input(field));
        }
        if (kind.equals("places")) {
            addView(ui.text("Категория места", 13, Ui.MUTED, false));
            // The category selector starts from the text restored into extras[2], and its later
            // changes are copied back into that field.
            placeCategory = new PlaceCategorySelectorView(activity,
                    extras.get(2).getText().toString(), false);
            addView(placeCategory);
        }

        if (kind.equals("events")) {
            // capacitySeed is passed only for legacy event drafts; newer drafts restore through
            // the saved eventCapacity object.
            String capacitySeed = savedExtras != null && !saved.has("eventCapacity")
                    ? savedExtras.optString(0) : null;
            eventCapacity = new EventCapacityFormView(activity, ui, details,
                    saved.optJSONObject("eventCapacity"), capacitySeed, this::saveDraft);
            addView(eventCapacity);
            // Start time comes from the draft, then the details, then tomorrow at 09:00:00 in the
            // default zone. Unparsable text falls back to tomorrow at the current time of day.
            try {
                startsAt = ZonedDateTime.parse(saved.optString("startsAt",
                        details.optString("startsAt", ZonedDateTime.now().plusDays(1)
                                .withHour(9).withMinute(0).withSecond(0).toString())));
            } catch (Exception error) {
                startsAt = ZonedDateTime.now().plusDays(1);
            }
            // dateLabel must exist before updateDate runs, because updateDate writes into it.
            dateLabel = ui.text("", 17, Ui.INK, true); addView(dateLabel); updateDate();
            addView(ui.button("Дата и время", Color.WHITE, this::chooseDate));
            status = spinner("Статус", new String[]{"Состоится", "Отменено"});
            // Position 1 means cancelled. The capacity form is told immediately so it starts in
            // the matching state.
            status.setSelection(saved.optInt("status", details.optString("status").equals("cancelled") ? 1 : 0));
            eventCapacity.setCancelled(status.getSelectedItemPosition() == 1);
            JSONArray selectedRoute = new JSONArray();
            // The isNull guard treats an explicit JSON null routeId as no route instead of reading
            // it through optString.
            String draftRouteId = saved.optString("routeId", details.isNull("routeId") ? "" : details.optString("routeId"));
            if (!draftRouteId.isEmpty()) selectedRoute.put(draftRouteId);
            eventRoute = new EntryReferencePickerView(activity, ui, api, "routes",
                    "Маршрут встречи", selectedRoute, false, false, this::saveDraft);
            addView(eventRoute);
        }
        if (kind.equals("listings")) {
            this.status = spinner("Статус", new String[]{"Активно", "Зарезервировано", "Продано"});
            int fallbackStatus = switch (details.optString("status")) {
                case "reserved" -> 1;
                case "sold" -> 2;
                default -> 0;
            };
            this.status.setSelection(saved.optInt("status", fallbackStatus));
        }
        if (kind.equals("routes")) {
            JSONArray savedPoints = saved.optJSONArray("points");
            // Points come from the draft, then from details, else an empty array, so later code
            // can always call points.length().
            points = savedPoints != null ? savedPoints : details.optJSONArray("points"); if(points == null) points = new JSONArray();
            pointsLabel = ui.text("", 14, Ui.MUTED, false); addView(pointsLabel); updatePoints();
            planner = new RoutePlannerView(activity);
            planner.setSaveButtonVisible(false);
            // The routing profile is read each time it is needed, so changing the sport switches
            // between "ride" (position 1) and "run".
            planner.setRoadRouting(api, () -> sport.getSelectedItemPosition() == 1 ? "ride" : "run");
            // The planner replaces points wholesale on every change and keeps the label and draft
            // in step.
            planner.setPoints(points); planner.setOnPointsChangedListener(updated -> { points = updated; updatePoints(); saveDraft(); }); addView(planner);
            addView(ui.button("Импортировать GPX", Color.WHITE, host::chooseGpx));
        }
        if (kind.equals("places")) {
            addView(ui.text("Нажмите на карту, чтобы выбрать место", 14, Ui.MUTED, false));
            placeMap = new GeographicMapView(activity); placeMap.setShowWaypoints(true);
            placeMap.setOnMapTapListener((lat, lon) -> setPlace(lat, lon));
            addView(placeMap, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(300)));
        }
        detailsForm = new EntryDetailsFormView(activity, ui, api, kind, details,
                saved.optJSONObject("detailsForm"), host, this::choosePhotoTarget, this::saveDraft);
        // A selected place is offered as the next route point only when a route planner exists and
        // the place has both coordinates. Choosing the negative button only marks the place.
        detailsForm.setOnPlaceSelected(place -> {
            if (planner == null || place.latitude() == null || place.longitude() == null) return;
            new AlertDialog.Builder(activity).setMessage("Включить «" + place.title() + "» в путь следующей точкой?")
                    .setNegativeButton("Только отметить место", null)
                    .setPositiveButton("Включить", (ignored, which) ->
                            planner.addPoint(place.latitude(), place.longitude())).show();
        });
        addView(detailsForm);
        JSONArray restoredMedia = saved.optJSONArray("mediaIds");
        // Media ids come from the draft, falling back to the source details. An upload interrupted
        // in a draft is restored from its saved state.
        attachments = new ImageAttachmentsView(activity, ui, api, restoredMedia == null ? details.optJSONArray("mediaIds") : restoredMedia,
                () -> choosePhotoTarget(getAttachments()), this::saveDraft); attachments.restoreUploadDraft(saved.optJSONObject("mediaUpload")); addView(attachments);

        submissionStatus = ui.text("", 14, Ui.MUTED, false);
        // The polite live region makes accessibility services announce status text changes without
        // interrupting.
        submissionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(submissionStatus);
        save = ui.button("Предпросмотр", Ui.BLUE, this::showPreview); addView(save);
        // Saves on every text change. Changes made by restore code reach saveDraft while restoring
        // is true and are ignored there.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { saveDraft(); }
            @Override public void afterTextChanged(Editable s) {}
        };
        title.addTextChangedListener(watcher); description.addTextChangedListener(watcher);
        for (EditText field : extras) field.addTextChangedListener(watcher);
        android.widget.AdapterView.OnItemSelectedListener onSelected = new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // For events, a status change also switches the capacity form between active and
                // cancelled before the draft is saved.
                if (eventCapacity != null && parent == status) eventCapacity.setCancelled(position == 1);
                saveDraft();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        };
        sport.setOnItemSelectedListener(onSelected);
        if (placeCategory != null) placeCategory.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                String category = placeCategory.getValue();
                // The category is written only when it differs, so setting the same text does not
                // fire another change. A real change fires the text watcher, which saves the
                // draft.
                if (!category.equals(extras.get(2).getText().toString())) extras.get(2).setText(category);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        if (!kind.equals("communities")) audience.setOnItemSelectedListener(onSelected);
        if (status != null) status.setOnItemSelectedListener(onSelected);
        // restoring is cleared first so that the following saveDraft writes the fully built form.
        // refreshSubmissionState then locks the form if a pending or damaged draft was found.
        restoring = false; saveDraft(); refreshSubmissionState();
    }

    /**
     * Adds a muted label and then the spinner to this layout. Call order in the constructor
     * therefore fixes the on-screen order.
     */
    private Spinner spinner(String label, String[] values) {
        addView(ui.text(label, 13, Ui.MUTED, false));
        Spinner spinner = new Spinner(activity);
        spinner.setContentDescription(label);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48))); return spinner;
    }

    public ImageAttachmentsView getImageAttachments() { return attachments; }

    /**
     * Returns the serial-photo view only when the last pick targeted it and the details form has
     * one; otherwise it returns the gallery.
     */
    public ImageAttachmentsView getPendingImageAttachments() {
        return pendingImageSlot.equals("serial") && detailsForm.getSerialPhoto() != null
                ? detailsForm.getSerialPhoto() : attachments;
    }

    private void choosePhotoTarget(ImageAttachmentsView target) {
        // The slot is saved before the picker opens, so the choice is already in the draft while
        // the host handles the pick.
        pendingImageSlot = target == detailsForm.getSerialPhoto() ? "serial" : "gallery";
        saveDraft(); host.chooseImage(target);
    }
    private ImageAttachmentsView getAttachments() { return attachments; }
    /**
     * Replaces the route points with the imported array and saves. On kinds without a planner only
     * the field, label and draft change.
     */
    public void addGpx(JSONArray imported) { points = imported; if (planner != null) planner.setPoints(imported); updatePoints(); saveDraft(); }
    /**
     * Acts only for places. It writes the coordinates as text into the hidden fields, which fires
     * the watcher. The map shows a single marker encoded as [lat, lon, 0, 0].
     */
    public void setPlace(double lat, double lon) {
        if (kind.equals("places")) {
            extras.get(0).setText(String.valueOf(lat));
            extras.get(1).setText(String.valueOf(lon));
            if (placeMap != null) { JSONArray oneMarker = new JSONArray(); oneMarker.put(new JSONArray(java.util.Arrays.asList(lat, lon, 0, 0))); placeMap.setPoints(oneMarker, false); }
            saveDraft();
        }
    }
    public JSONArray getPoints() { return points; }
    /**
     * The planner is re-centered only when it has no points. The place map prefers coordinates
     * already in the form; it re-runs setPlace to redraw that marker, and it uses the given center
     * when they are empty or unparsable.
     */
    public void setMapCenter(double lat, double lon) {
        detailsForm.setMapCenter(lat, lon);
        if (planner != null && points.length() == 0) planner.setCenter(lat, lon);
        if (placeMap != null) try {
            String savedLat = extras.get(0).getText().toString();
            String savedLon = extras.get(1).getText().toString();
            if (savedLat.isEmpty() || savedLon.isEmpty()) placeMap.setCenter(lat, lon);
            else {
                double placeLatitude = Double.parseDouble(savedLat);
                double placeLongitude = Double.parseDouble(savedLon);
                placeMap.setCenter(placeLatitude, placeLongitude);
                setPlace(placeLatitude, placeLongitude);
            }
        } catch (NumberFormatException error) {
            Log.w("VmesteEditor", "Place coordinates not yet valid", error);
            placeMap.setCenter(lat, lon);
        }
    }

    private void updatePoints() { if (pointsLabel != null) pointsLabel.setText("Маршрут: " + points.length() + " точек"); }

    /**
     * Date and time are picked in sequence, and only the time callback saves. DatePickerDialog
     * months are 0-based, hence the -1 when opening and +1 on return, so choosing March gives
     * month 2 and then withMonth(3).
     */
    private void chooseDate() { new DatePickerDialog(activity, (ignored, year, month, day) -> {
        startsAt = startsAt.withYear(year).withMonth(month + 1).withDayOfMonth(day);
        new TimePickerDialog(activity, (time, hour, minute) -> { startsAt = startsAt.withHour(hour).withMinute(minute).withSecond(0); updateDate(); saveDraft(); }, startsAt.getHour(), startsAt.getMinute(), true).show();
    }, startsAt.getYear(), startsAt.getMonthValue() - 1, startsAt.getDayOfMonth()).show(); }

    /**
     * Formats in Russian with the offset, for example "5 мая · 09:00 (+03:00)".
     */
    private void updateDate() { dateLabel.setText(startsAt.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM · HH:mm (XXX)", java.util.Locale.forLanguageTag("ru")))); }

    /**
     * Does nothing while restoring, after publishing, on a damaged draft, or when the session
     * differs from the one captured. It stores spinner positions along with the resolved audience
     * value and a copy of the source entry. Failures are logged, never thrown, so an edit event
     * cannot crash the form.
     */
    public void saveDraft() {
        if (restoring || published || damagedDraft || !account.equals(api.captureSession())) return;
        try {
            JSONObject draft = new JSONObject();
            draft.put("title", title.getText().toString()); draft.put("description", description.getText().toString());
            draft.put("clientId", clientId);
            draft.put("sport", sport.getSelectedItemPosition()); draft.put("audience", audience.getSelectedItemPosition());
            draft.put("audienceValue", audienceValues[audience.getSelectedItemPosition()]);
            if (communityPublication != null) {
                draft.put("communityId", communityPublication.getCommunityId());
                draft.put("communityTitle", communityPublication.getSummary());
            }
            if (joinPolicy != null) draft.put("joinPolicy", joinPolicy.getSelectedItemPosition());
            JSONArray values = new JSONArray(); for (int i = 0; i < extras.size(); i++) {
                // For places, index 2 takes the selector's value rather than the hidden field's
                // text.
                values.put(kind.equals("places") && i == 2 ? placeCategory.getValue() : extras.get(i).getText().toString());
            }
            draft.put("extras", values); draft.put("points", points); draft.put("mediaIds", attachments.getIds());
            draft.put("mediaUpload", attachments.collectUploadDraft()); draft.put("detailsForm", detailsForm.collectDraft());
            draft.put("pendingImageSlot", pendingImageSlot); draft.put("sourceEntry", new JSONObject(initial.toString()));
            if (status != null) draft.put("status", status.getSelectedItemPosition());
            if (startsAt != null) draft.put("startsAt", startsAt.toString());
            // eventRoute exists only for events, so eventCapacity is also set here.
            if (eventRoute != null) { draft.put("routeId", eventRoute.getFirstId()); draft.put("eventCapacity", eventCapacity.collectDraft()); }
            publication.saveForm(draft);
        } catch (Exception error) { Log.e("VmesteEditor", "Cannot persist draft=" + draftKey, error); }
    }

    /**
     * Button handler. A pending attempt is retried unchanged instead of rebuilding the payload,
     * which keeps the same clientId and content. Preview waits until both attachment views finish
     * uploading.
     */
    private void showPreview() {
        if (publishing || published || damagedDraft || reviewingPlace || !account.equals(api.captureSession()))
            return;
        if (pendingSubmission != null) {
            retryPublication();
            return;
        }
        if (attachments.isUploading() || detailsForm.isUploading()) {
            new AlertDialog.Builder(activity).setMessage("Дождитесь загрузки фото")
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        // ensureReady may finish later, so preparePreview repeats the guards of this method.
        if (communityPublication != null) communityPublication.ensureReady(this::preparePreview);
        else preparePreview();
    }

    /**
     * The payload is validated and built before the draft is saved, so a validation error leaves
     * the last draft intact. Every failure, including a JSONException or a NumberFormatException,
     * goes to showPreparationError.
     */
    private void preparePreview() {
        if (publishing || published || damagedDraft || reviewingPlace
                || !account.equals(api.captureSession())) return;
        try {
            JSONObject body = preparePayload();
            saveDraft();
            // Only new places go through the nearby-place review; edits and other kinds go
            // straight to the preview.
            if (kind.equals("places") && objectId.isEmpty()) {
                reviewNearbyPlaces(body);
            } else {
                showPublishPreview(body);
            }
        } catch (Exception error) {
            showPreparationError(error);
        }
    }

    /**
     * Locks the form before the review starts. The review's dismiss callback unlocks it, and its
     * selected-place callback hands an existing place to the host. The continue callback opens the
     * preview only if nothing was submitted meanwhile.
     */
    private void reviewNearbyPlaces(JSONObject body) throws Exception {
        reviewingPlace = true;
        refreshSubmissionState();
        placeReview = new PlaceDuplicateReview(activity, ui, api, this::isCurrent,
                () -> { reviewingPlace = false; if (isCurrent()) refreshSubmissionState(); },
                saved -> { if (isCurrent()) host.completed(saved); });
        try {
            placeReview.show(body, () -> {
                if (isCurrent() && pendingSubmission == null && !publishing && !published) {
                    showPublishPreview(body);
                }
            });
        } catch (Exception error) {
            reviewingPlace = false;
            placeReview.cancel();
            refreshSubmissionState();
            throw error;
        }
    }

    /**
     * Saves the last state and cancels any open review when the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() {
        saveDraft();
        if (placeReview != null) placeReview.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * The last matching index wins. A value not present selects position 0.
     */
    private void selectAudience(String value) {
        int selected = 0;
        for (int index = 0; index < audienceValues.length; index++) {
            if (audienceValues[index].equals(value)) selected = index;
        }
        audience.setSelection(selected);
    }

    /**
     * Ignored during construction and whenever a submission is pending, running, finished or
     * blocked. Entering a community selects "community", and leaving one selects "private" instead
     * of any earlier choice.
     */
    private void changeCommunityScope() {
        if (restoring || communityPublication == null || pendingSubmission != null
                || publishing || published || damagedDraft) return;
        boolean communityScoped = !communityPublication.getCommunityId().isEmpty();
        audienceValues = communityScoped ? new String[]{"community", "public"}
                : new String[]{"followers", "private", "public"};
        String[] labels = communityScoped
                ? new String[]{"Участники сообщества", "Все"}
                : new String[]{"Подписчики", "Только я", "Все"};
        audience.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        selectAudience(communityScoped ? "community" : "private");
        saveDraft();
    }

    /**
     * Starts from a copy of the source details, so keys this form does not edit are kept.
     * Kind-specific values are written next, then the details form and the community id.
     * Validation failures throw IllegalArgumentException with a user-facing message.
     */
    private JSONObject preparePayload() throws Exception {
        if (title.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("Укажите название");
        // A description is required for new places. An existing place may keep an empty
        // description only if it is unchanged from the source.
        if (kind.equals("places") && description.getText().toString().trim().isEmpty()
                && (objectId.isEmpty() || !description.getText().toString().equals(initial.optString("description")))) {
            throw new IllegalArgumentException("Добавьте описание места");
        }
        JSONObject preservedDetails = initial.optJSONObject("details");
        JSONObject detailsOut = preservedDetails == null ? new JSONObject() : new JSONObject(preservedDetails.toString());
        switch (kind) {
            case "events" -> {
                detailsOut.put("startsAt", startsAt.toOffsetDateTime().toString());
                detailsOut.put("meetingPoint", extras.get(0).getText().toString());
                detailsOut.put("status", status.getSelectedItemPosition() == 0 ? "active" : "cancelled");
                eventCapacity.writeDetails(detailsOut, status.getSelectedItemPosition() == 1);
                // routeVersion is dropped whenever the route id changes, including when a route is
                // added or removed. For example, "r1" changed to none removes both routeId and
                // routeVersion.
                String previousRoute = detailsOut.optString("routeId");
                if (!eventRoute.getFirstId().isEmpty()) detailsOut.put("routeId", eventRoute.getFirstId());
                else detailsOut.remove("routeId");
                if (!previousRoute.equals(eventRoute.getFirstId())) detailsOut.remove("routeVersion");
            }
            case "listings" -> {
                // A comma decimal separator is accepted, so "1500,5" becomes 1500.5. Empty or
                // other non-numeric text throws NumberFormatException, which leads to the
                // numeric-fields message.
                detailsOut.put("price", Double.parseDouble(extras.get(0).getText().toString().replace(',', '.')));
                detailsOut.put("status", new String[]{"active", "reserved", "sold"}[status.getSelectedItemPosition()]);
            }
            case "bikes" -> { String[] keys = {"brand", "model", "color", "serial"}; for (int i=0;i<keys.length;i++) detailsOut.put(keys[i], extras.get(i).getText().toString()); }
            case "places" -> {
                String latText = extras.get(0).getText().toString();
                String lonText = extras.get(1).getText().toString();
                double lat;
                double lon;
                try {
                    lat = Double.parseDouble(latText.replace(',', '.'));
                    lon = Double.parseDouble(lonText.replace(',', '.'));
                } catch (NumberFormatException error) {
                    throw new IllegalArgumentException("Выберите точку места на карте",
                            new IllegalArgumentException("Cannot parse selected place point latitude="
                                    + latText + " longitude=" + lonText, error));
                }
                // NaN, infinities and out-of-range values are rejected with the same message as
                // unparsable text; for example, latitude 91 fails.
                if (!Double.isFinite(lat) || !Double.isFinite(lon)
                        || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                    throw new IllegalArgumentException("Выберите точку места на карте");
                }
                detailsOut.put("latitude", lat);
                detailsOut.put("longitude", lon);
                String category = placeCategory.getValue();
                // The category is mandatory only for new places. Existing places may save an empty
                // one.
                if (objectId.isEmpty() && category.trim().isEmpty()) {
                    throw new IllegalArgumentException("Укажите тип места");
                }
                detailsOut.put("category", category);
            }
            case "routes" -> {
                // Routes need at least two points; the distance comes from the planner when one
                // exists.
                if (points.length() < 2) throw new IllegalArgumentException("Укажите минимум две точки маршрута");
                detailsOut.put("points", points);
                if (planner != null) detailsOut.put("distanceMeters", planner.getDistanceMeters());
            }
            case "communities" -> {
                detailsOut.put("rules", extras.get(0).getText().toString());
                detailsOut.put("joinPolicy", joinPolicy.getSelectedItemPosition() == 1 ? "approval" : "open");
            }
        }
        // The details form writes after the kind-specific block, so its keys replace any of the
        // same name.
        detailsForm.writeDetails(detailsOut);
        if (communityPublication != null) {
            // An empty selection removes communityId, so an entry taken out of a community no
            // longer carries the old id.
            if (communityPublication.getCommunityId().isEmpty()) detailsOut.remove("communityId");
            else detailsOut.put("communityId", communityPublication.getCommunityId());
        }
        // A new event must have startLatitude in details after all the writes above, or
        // preparation stops.
        if (kind.equals("events") && objectId.isEmpty() && !detailsOut.has("startLatitude")) {
            throw new IllegalArgumentException("Выберите старт встречи на карте");
        }
        detailsOut.put("mediaIds", attachments.getIds());
        JSONObject body = new JSONObject();
        body.put("title", title.getText().toString()); body.put("description", description.getText().toString());
        body.put("cityId", cityId); body.put("sport", new String[]{"run","ride","all"}[sport.getSelectedItemPosition()]);
        // With a locked audience, the source value is sent unchanged. getString throws
        // JSONException if it is absent, and preparePreview reports that.
        body.put("audience", canChangeAudience
                ? audienceValues[audience.getSelectedItemPosition()] : initial.getString("audience"));
        body.put("details", detailsOut); body.put("clientId", clientId); return body;
    }

    /**
     * The payload is persisted before any request. If that fails nothing is sent, any previously
     * stored attempt is re-read, and a failed re-read marks the draft damaged. pendingSubmission
     * is parsed from the stored payload, so the request carries exactly what was saved.
     */
    private void publish(JSONObject submitted) {
        if (publishing || published || damagedDraft || reviewingPlace
                || !account.equals(api.captureSession())) return;
        PublicationAttempt pending;
        try {
            pending = publication.begin(submitted.toString());
            pendingSubmission = new JSONObject(pending.payload());
        }
        catch (Exception error) {
            Log.e("VmesteEditor",
                    "Cannot persist publication kind=" + kind + " id=" + objectId
                            + " body=" + submitted, error);
            try {
                String restored = publication.readPendingPayload();
                pendingSubmission = restored == null ? null : new JSONObject(restored);
            } catch (Exception restoreError) {
                damagedDraft = true;
                error.addSuppressed(restoreError);
            }
            refreshSubmissionState();
            submissionStatus.setText("Не удалось сохранить отправку на телефоне. "
                    + "Данные не отправлены.");
            return;
        }
        publishing = true;
        refreshSubmissionState();
        // New entries POST to /kind, and existing ones PATCH /kind/objectId.
        api.request(objectId.isEmpty()?"POST":"PATCH", "/"+kind+(objectId.isEmpty()?"":"/"+objectId), pendingSubmission,
                new ApiClient.Callback() {
                    @Override public void complete(JSONObject saved) {
                        finishPublished(pending.payload(), saved);
                    }

                    // The pending payload is dropped only when the store confirms the server
                    // rejected it. Otherwise it stays, and the form keeps offering a retry of the
                    // same content.
                    @Override public void fail(ApiClient.ApiException response) {
                        try {
                            // Снимаем отправку с телефона, только если хранилище подтвердило отказ.
                            if (publication.confirmRejected(pending, response)) {
                                pendingSubmission = null;
                            }
                        } catch (Exception storageError) {
                            Log.e("VmesteEditor",
                                    "Cannot persist publication rejection draft="
                                            + draftKey + " response="
                                            + response.responseBody, storageError);
                        }
                        fail(response.getMessage());
                    }

                    // The message suffix tells whether the data may be corrected (nothing pending)
                    // or the same submission must be retried.
                    @Override public void fail(String message) {
                        publishing=false;
                        if (isCurrent()) {
                            refreshSubmissionState();
                            submissionStatus.setText(message + (pendingSubmission == null
                                    ? ". Исправьте данные и повторите."
                                    : ". Отправка ещё не подтверждена. "
                                    + "Повторите сохранение."));
                        }
                    }
                });
    }

    /**
     * True only while the view is attached, the activity is neither finishing nor destroyed, and
     * the session is unchanged. Callbacks check it before touching the view or the host.
     */
    private boolean isCurrent() {
        return isAttachedToWindow() && !activity.isFinishing() && !activity.isDestroyed()
                && account.equals(api.captureSession());
    }

    /**
     * Existing entries just repeat the PATCH. For new entries the server is asked first by
     * clientId; an accepted receipt finishes with a response built from it, otherwise the same
     * payload is sent again. publishing is reset before calling publish because publish returns
     * early while it is set.
     */
    private void retryPublication() {
        if (pendingSubmission == null || publishing || published) return;
        if (!objectId.isEmpty()) {
            publish(pendingSubmission);
            return;
        }
        publishing = true;
        refreshSubmissionState();
        JSONObject submitted = pendingSubmission;
        api.request("GET", "/me/publications/" + submitted.optString("clientId"),
                null, new ApiClient.Callback() {
                    @Override public void complete(JSONObject response) {
                        try {
                            PublicationReceipt receipt = PublicationReceiptMapper.parse(
                                    response, kind);
                            // Публикация с этим clientId уже принята сервером.
                            if (receipt.accepted()) {
                                finishPublished(submitted.toString(),
                                        PublicationReceiptMapper.createResponse(receipt));
                                return;
                            }
                            publishing = false;
                            publish(submitted);
                        } catch (Exception error) {
                            Log.e("VmesteEditor",
                                    "Cannot read publication receipt draft=" + draftKey
                                            + " payload=" + submitted
                                            + " response=" + response, error);
                            fail("Не удалось проверить результат сохранения");
                        }
                    }

                    @Override public void fail(String message) {
                        publishing = false;
                        if (isCurrent()) {
                            refreshSubmissionState();
                            submissionStatus.setText(message
                                    + ". Черновик и отправляемое содержимое сохранены.");
                        }
                    }
                });
    }

    /**
     * Only the acknowledged payload is cleared. If clearing fails, published stays false and the
     * attempt stays pending, so the button keeps offering a retry. The host is notified only while
     * the editor is current.
     */
    private void finishPublished(String acknowledgedPayload, JSONObject saved) {
        if (!account.equals(api.captureSession())) return;
        try {
            publication.clearPublished(acknowledgedPayload);
            published = true;
            publishing = false;
        } catch (Exception error) {
            Log.e("VmesteEditor",
                    "Cannot clear accepted publication draft=" + draftKey
                            + " response=" + saved, error);
            publishing = false;
            if (isCurrent()) {
                refreshSubmissionState();
                submissionStatus.setText("Сервер подтвердил сохранение. Не удалось убрать "
                        + "черновик с телефона.");
            }
            return;
        }
        if (isCurrent()) host.completed(saved);
    }

    /**
     * Disables or restores the whole tree, then re-applies locks that apply when submission is
     * allowed: a fixed audience for bikes or locked entries, and join policy under a private
     * community.
     */
    private void refreshSubmissionState() {
        boolean canSubmit = pendingSubmission == null && !publishing && !published
                && !damagedDraft && !reviewingPlace;
        setEditorEnabled(this, canSubmit);
        if (canSubmit && (kind.equals("bikes") || !canChangeAudience)) audience.setEnabled(false);
        if (communityPublication != null) communityPublication.setEditable(canSubmit);
        if (canSubmit && joinPolicy != null && audience.getSelectedItemPosition() == 1) {
            joinPolicy.setEnabled(false);
        }
        // The save button follows its own rule, so it stays enabled with a pending attempt and can
        // retry.
        save.setEnabled(!publishing && !published && !damagedDraft && !reviewingPlace);
        save.setText(reviewingPlace ? "Проверяем похожие места…"
                : publishing ? "Сохраняем…" : pendingSubmission == null
                ? "Предпросмотр" : "Повторить сохранение");
        // The status line is re-enabled directly because the recursive lock may have just disabled
        // it.
        submissionStatus.setEnabled(true);
        submissionStatus.setText(damagedDraft
                ? "Не удалось прочитать черновик. Его содержимое сохранено на телефоне."
                : reviewingPlace ? "Проверяем похожие места рядом…"
                : publishing ? "Проверяем сохранение…"
                : pendingSubmission == null ? ""
                : "Отправка ещё не подтверждена. Повтор сохранит ту же публикацию без изменений.");
    }

    /**
     * A NumberFormatException from any numeric field gets one shared message. Other errors show
     * their own message, or a generic prompt when they have none.
     */
    private void showPreparationError(Exception error) {
        Log.e("VmesteEditor",
                "Cannot prepare entry kind=" + kind + " id=" + objectId, error);
        new AlertDialog.Builder(activity)
                .setMessage(error instanceof NumberFormatException
                        ? "Проверьте числовые поля: число участников, цену и координаты"
                        : error.getMessage() == null ? "Проверьте поля" : error.getMessage())
                .setPositiveButton("Понятно", null).show();
    }

    /**
     * Builds a read-only summary dialog. Its confirm button publishes exactly the body that was
     * prepared, not a new read of the form.
     */
    private void showPublishPreview(JSONObject body) {
        LinearLayout preview = ui.column();
        preview.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        preview.addView(ui.text(body.optString("title"), 22, Ui.INK, true));
        String visibility = switch (body.optString("audience")) {
            case "private" -> "Только я";
            case "followers" -> "Подписчики";
            case "community" -> "Участники сообщества";
            default -> "Все";
        };
        preview.addView(ui.text("Кто увидит: " + visibility, 14, Ui.BLUE, true));
        // Public entries get an extra warning that they will be visible without an account.
        if (body.optString("audience").equals("public")) {
            preview.addView(ui.text("Объект будет виден всем, включая людей без аккаунта",
                    14, Ui.ORANGE, false));
        }
        if (communityPublication != null && !communityPublication.getCommunityId().isEmpty()) {
            preview.addView(ui.text("Сообщество: " + communityPublication.getSummary(),
                    14, Ui.INK, true));
            // In a community that needs approval, the note differs for public and community-only
            // audiences.
            if (communityPublication.needsApproval()) {
                preview.addView(ui.text(body.optString("audience").equals("public")
                                ? "Оригинал будет виден всем. В ленте сообщества публикация появится после одобрения."
                                : "Публикация появится для участников после одобрения командой сообщества.",
                        14, Ui.ORANGE, false));
            }
        }
        preview.addView(ui.text(body.optString("description"), 16, Ui.INK, false));
        // startsAt is set only for events, so dateLabel, eventCapacity and status exist here.
        if (startsAt != null) {
            preview.addView(ui.text(dateLabel.getText().toString(), 16, Ui.INK, true));
            preview.addView(ui.text(eventCapacity.createSummary(), 14, Ui.INK, false));
            if (status.getSelectedItemPosition() == 1) {
                preview.addView(ui.text("Встреча отменена: "
                        + body.optJSONObject("details").optString("cancellationReason"), 15, Ui.ORANGE, true));
            }
            addEventChangeSummary(preview, body.optJSONObject("details"));
        }
        // Non-blank extras are listed with their hints. For places this includes the hidden
        // coordinate and category fields.
        for (EditText field : extras) {
            if (!field.getText().toString().isBlank()) {
                preview.addView(ui.text(field.getHint() + ": " + field.getText(), 14, Ui.INK, false));
            }
        }
        String details = detailsForm.createSummary();
        if (!details.isEmpty()) preview.addView(ui.text(details, 14, Ui.INK, false));
        JSONObject previewDetails = body.optJSONObject("details");
        JSONArray previewPoints = previewDetails.optJSONArray("points");
        // The event map centers on the start. A finish marker is added only when both finish
        // coordinates exist.
        if (kind.equals("events") && previewDetails.has("startLatitude")
                && previewDetails.has("startLongitude")) {
            GeographicMapView eventMap = new GeographicMapView(activity);
            List<MapMarker> markers = new ArrayList<>();
            markers.add(new MapMarker("start", previewDetails.optDouble("startLatitude"),
                    previewDetails.optDouble("startLongitude"), "Старт", Ui.BLUE));
            if (previewDetails.has("finishLatitude") && previewDetails.has("finishLongitude")) {
                markers.add(new MapMarker("finish", previewDetails.optDouble("finishLatitude"),
                        previewDetails.optDouble("finishLongitude"), "Финиш", Ui.ORANGE));
            }
            eventMap.setCenter(previewDetails.optDouble("startLatitude"),
                    previewDetails.optDouble("startLongitude"));
            eventMap.setMarkers(markers);
            preview.addView(eventMap, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(230)));
        }
        if (previewPoints != null && previewPoints.length() > 0) {
            GeographicMapView map = new GeographicMapView(activity);
            map.setPoints(previewPoints);
            preview.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(260)));
            // Activities first show the route as others will see it. hiddenMeters falls back to
            // the configured default, and the two buttons switch between the full and the shared
            // route.
            if (kind.equals("activities")) {
                JSONArray ownRoute = previewPoints;
                double hiddenMeters = previewDetails.optDouble("hideEndpointsMeters", AppConfig.Privacy.DEFAULT_ENDPOINT_METERS);
                preview.addView(ui.text("Начало и конец пути скрыты от других на "
                        + Math.round(hiddenMeters) + " м", 13, Ui.MUTED, false));
                map.setPoints(createSharedPoints(ownRoute, hiddenMeters,
                        previewDetails.optJSONArray("privacyZones")));
                preview.addView(ui.button("Показать мой полный путь", Color.WHITE,
                        () -> map.setPoints(ownRoute)));
                preview.addView(ui.button("Как увидят другие", Color.WHITE, () -> map.setPoints(
                        createSharedPoints(ownRoute, hiddenMeters,
                                previewDetails.optJSONArray("privacyZones")))));
            }
        }
        // The route line is shown only when an event route is chosen.
        if (eventRoute != null && !eventRoute.getFirstId().isEmpty()) {
            preview.addView(ui.text("Маршрут: " + eventRoute.getSummary(), 14, Ui.INK, true));
        }
        if (attachments.getIds().length() > 0) {
            preview.addView(new MediaGalleryView(activity, ui, api, attachments.getIds()));
        }
        // Serial photos are listed separately under a note that only the author sees them.
        if (detailsForm.getSerialPhoto() != null && detailsForm.getSerialPhoto().getIds().length() > 0) {
            preview.addView(ui.text("Серийный номер · только вам", 14, Ui.MUTED, false));
            preview.addView(new MediaGalleryView(activity, ui, api,
                    detailsForm.getSerialPhoto().getIds()));
        }

        ScrollView scroll = new ScrollView(activity); scroll.addView(preview);
        new AlertDialog.Builder(activity).setTitle("Предпросмотр").setView(scroll)
                .setNegativeButton("Изменить", null)
                .setPositiveButton(objectId.isEmpty() ? "Опубликовать" : "Сохранить изменения",
                        (ignored, which) -> publish(body)).show();
    }

    /**
     * Lists what an edit changes for an existing event. New events, entries without source details
     * and unchanged events add nothing.
     */
    private void addEventChangeSummary(LinearLayout preview, JSONObject details) {
        if (objectId.isEmpty()) return;
        JSONObject before = initial.optJSONObject("details");
        if (before == null) return;
        List<String> changes = EventChangeMapper.describe(before, details);
        if (changes.isEmpty()) return;
        preview.addView(ui.text("Изменится: " + String.join(", ", changes), 15, Ui.ORANGE, true));
        preview.addView(ui.text("Участники получат уведомление. После изменения времени, старта "
                + "или маршрута им понадобится снова подтвердить участие.", 14, Ui.INK, false));
    }

    /**
     * Decodes the points, rebuilds privacy zones from the JSON entries, skipping items that are
     * not objects, filters through ActivityPrivacyFilter and re-encodes. A missing zone field
     * reads as NaN through optDouble.
     */
    private static JSONArray createSharedPoints(JSONArray points, double radiusMeters,
                                                JSONArray privacyZones) {
        List<MapPoint> decoded = MapPointCodec.decode(points);
        List<PrivacyZone> zones = new ArrayList<>();
        for (int index = 0; privacyZones != null && index < privacyZones.length(); index++) {
            JSONObject rawZone = privacyZones.optJSONObject(index);
            if (rawZone == null) continue;
            zones.add(new PrivacyZone(rawZone.optDouble("latitude"),
                    rawZone.optDouble("longitude"), rawZone.optDouble("radiusMeters")));
        }
        return MapPointCodec.encode(ActivityPrivacyFilter.hidePrivatePoints(
                decoded, radiusMeters, zones));
    }

    /**
     * Locking records each view's enabled state only the first time (putIfAbsent), so repeated
     * locks keep the original. Unlocking restores that state and forgets it, so a control disabled
     * before the lock stays disabled. Views never recorded are left as they are, and children are
     * handled recursively.
     */
    private void setEditorEnabled(View view, boolean enabled) {
        if (enabled) {
            Boolean original = lockedControls.remove(view);
            if (original != null) view.setEnabled(original);
        } else {
            lockedControls.putIfAbsent(view, view.isEnabled());
            view.setEnabled(false);
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            setEditorEnabled(group.getChildAt(index), enabled);
        }
    }
}
