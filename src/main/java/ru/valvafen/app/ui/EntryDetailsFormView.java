/*
 * Builds the kind-specific details section of an entry editor. The constructor picks text fields,
 * spinners, reference pickers, a privacy-zone editor or a serial-photo attachment from the entry
 * kind, and seeds each one from the draft first and the saved item second. Every input reports
 * edits through the shared changed callback. collectDraft snapshots raw widget text for a draft,
 * while writeDetails parses, range-checks and merges the same inputs into the entry JSON, throwing
 * IllegalArgumentException with a user-facing message on bad input. For events, the start and
 * finish coordinates live in hidden text fields that the map picker dialog reads and writes.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.EntryOptions;
import ru.valvafen.app.data.EventLocations;
import ru.valvafen.app.data.MapPoint;
import ru.valvafen.app.data.TrainingPace;
import ru.valvafen.app.diagnostics.Log;

/**
 * Vertical layout whose child order follows the order of the add calls in the constructor. The
 * fields and choices lists keep the inputs in that same order, so collecting, writing and
 * summarising visit them consistently.
 */
public final class EntryDetailsFormView extends LinearLayout {
    /**
     * Each spec carries its JSON key, label, parse type and inclusive bounds, which writeDetails
     * checks. Pace bounds are in seconds, because PACE text is parsed to seconds before the check.
     * The four coordinate specs are hidden for events and edited through the map.
     */
    private static final List<FieldSpec> EVENT_FIELDS = List.of(
            new FieldSpec("distanceKm", "Дистанция, км", FieldType.DECIMAL, 0, 10000),
            new FieldSpec("expectedDurationMinutes", "Длительность, мин", FieldType.INTEGER, 1, 10080),
            new FieldSpec("paceMinSecondsPerKm", "Темп от, мин:сек/км", FieldType.PACE, 1, 86400),
            new FieldSpec("paceMaxSecondsPerKm", "Темп до, мин:сек/км", FieldType.PACE, 1, 86400),
            new FieldSpec("speedMinKmh", "Скорость от, км/ч", FieldType.DECIMAL, 0, 500),
            new FieldSpec("speedMaxKmh", "Скорость до, км/ч", FieldType.DECIMAL, 0, 500),
            new FieldSpec("startLatitude", "Широта старта", FieldType.DECIMAL, -90, 90),
            new FieldSpec("startLongitude", "Долгота старта", FieldType.DECIMAL, -180, 180),
            new FieldSpec("finishLatitude", "Широта финиша", FieldType.DECIMAL, -90, 90),
            new FieldSpec("finishLongitude", "Долгота финиша", FieldType.DECIMAL, -180, 180));
    private static final List<FieldSpec> ROUTE_FIELDS = List.of(
            new FieldSpec("estimatedDurationMinutes", "Ожидаемое время, мин", FieldType.INTEGER, 1, 10080));
    /**
     * Keys with the components. prefix are stored in a nested components object, not on the root.
     * For TEXT fields the maximum is a character limit and the minimum is not checked.
     */
    private static final List<FieldSpec> BIKE_FIELDS = List.of(
            new FieldSpec("components.frame", "Рама", FieldType.TEXT, 0, 1000),
            new FieldSpec("components.fork", "Вилка", FieldType.TEXT, 0, 1000),
            new FieldSpec("components.wheels", "Колёса", FieldType.TEXT, 0, 1000),
            new FieldSpec("components.drivetrain", "Трансмиссия", FieldType.TEXT, 0, 1000),
            new FieldSpec("components.brakes", "Тормоза", FieldType.TEXT, 0, 1000),
            new FieldSpec("components.other", "Другие компоненты", FieldType.TEXT, 0, 1000),
            new FieldSpec("distinguishingMarks", "Особые приметы", FieldType.TEXT, 0, 2000));

    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String kind;
    private final Runnable changed;
    /**
     * Text inputs in creation order. findField searches this list by key, so a key must be added
     * here before event points are read or written.
     */
    private final List<Field> fields = new ArrayList<>();
    /**
     * Spinners whose values list runs parallel to the adapter labels, so one selected position
     * indexes both.
     */
    private final List<Choice> choices = new ArrayList<>();
    private final EntryReferencePickerView places;
    private final EntryReferencePickerView linkedActivity;
    private final EntryReferencePickerView linkedRoute;
    /**
     * Set only for activities whose stored route snapshot matches the current routeId. It stays
     * null otherwise, and the picker callback checks for that.
     */
    private TextView linkedRouteVersion;
    /**
     * Id of the matching route snapshot, or empty when there is none. It is compared with the
     * picker's current id to show or hide the version note.
     */
    private String snapshotRouteId = "";
    private final ImageAttachmentsView serialPhoto;
    private final PrivacyZonesEditorView privacyZones;
    private Consumer<EntryReferencePickerView.Reference> placeSelected;
    /**
     * Default centre for the event map dialog until setMapCenter replaces it.
     */
    private double centerLatitude = 54.7104;
    private double centerLongitude = 20.4522;
    /**
     * Created only for events. updateEventLocations dereferences it, so that method may run only
     * for this kind.
     */
    private TextView eventLocationStatus;

    /**
     * Builds the whole form once. The kind string decides which widgets exist, and the nullable
     * final fields places, linkedActivity, linkedRoute, serialPhoto and privacyZones record which
     * were built, so later methods can skip absent ones.
     */
    public EntryDetailsFormView(
            Activity activity,
            Ui ui,
            ApiClient api,
            String kind,
            JSONObject item,
            JSONObject draft,
            EntryEditorView.Host host,
            Consumer<ImageAttachmentsView> imagePicker,
            Runnable changed
    ) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.kind = kind;
        this.changed = changed;
        setOrientation(VERTICAL);
        // A null item or draft becomes an empty object, so every opt lookup below falls back to
        // its default instead of failing.
        JSONObject source = item == null ? new JSONObject() : item;
        JSONObject saved = draft == null ? new JSONObject() : draft;
        addView(ui.text(sectionTitle(kind), 17, Ui.INK, true));
        List<FieldSpec> fieldSpecs = switch (kind) {
            case "events" -> EVENT_FIELDS;
            case "routes" -> ROUTE_FIELDS;
            case "bikes" -> BIKE_FIELDS;
            case "activities" -> List.of(
                    new FieldSpec("hideEndpointsMeters", "Скрыть начало и конец, м", FieldType.DECIMAL, 0, AppConfig.Privacy.MAX_ENDPOINT_METERS));
            default -> List.of();
        };
        // Fields must be added before the event block below, because updateEventLocations looks up
        // the coordinate fields by key.
        for (FieldSpec spec : fieldSpecs) addField(spec, source, saved);
        if (kind.equals("events") || kind.equals("routes")) {
            addChoice("surface", "Покрытие", EntryOptions.SURFACES, EntryOptions.SURFACE_LABELS, source, saved);
            addChoice(
                    "difficulty",
                    "Сложность",
                    EntryOptions.DIFFICULTIES,
                    EntryOptions.DIFFICULTY_LABELS,
                    source,
                    saved);
        }
        if (kind.equals("events")) {
            addChoice("waitingPolicy", "Как держимся вместе",
                    new String[]{"regroup", "own_pace"},
                    new String[]{"Ждём друг друга", "Каждый в своём темпе"},
                    source, saved);
            eventLocationStatus = ui.text("", 14, Ui.INK, false);
            addView(eventLocationStatus);
            updateEventLocations();
            addView(ui.button("Выбрать старт и финиш на карте", Color.WHITE,
                    this::chooseEventPlaces));
        }
        if (kind.equals("listings")) {
            addChoice("category", "Категория", EntryOptions.CATEGORIES, EntryOptions.CATEGORY_LABELS, source, saved);
            addChoice("condition", "Состояние", EntryOptions.CONDITIONS, EntryOptions.CONDITION_LABELS, source, saved);
        }
        if (kind.equals("routes")) {
            // A positive stored version shows a note that edits will create a new version. A
            // version of 0, or no version, shows nothing.
            int version = source.optInt("version", 0);
            if (version > 0) {
                addView(ui.text(
                        "Версия " + version + " · изменения создадут новую версию",
                        13, Ui.MUTED, false));
            }
            // Draft poiIds take precedence over the item's, even when the draft array is empty.
            // Only a missing draft key falls back to the item.
            places = new EntryReferencePickerView(activity, ui, api, "places",
                    "Места на маршруте",
                    saved.optJSONArray("poiIds") != null ? saved.optJSONArray("poiIds") : source.optJSONArray("poiIds"),
                    true, false, changed);
            // Forwards through the placeSelected field, so a listener set later through
            // setOnPlaceSelected is still used. With no listener, the selection is ignored.
            places.setOnSelectedListener(reference -> {
                if (placeSelected != null) placeSelected.accept(reference);
            });
            addView(places);
        } else {
            places = null;
        }
        if (kind.equals("posts")) {
            linkedActivity = addReference("activities", "Прикрепить тренировку", "activityId",
                    source, saved, true);
            linkedRoute = addReference("routes",
                    "Прикрепить маршрут", "routeId", source, saved, false);
            addView(ui.text("Ссылки видны читателю, если ему доступна сама тренировка или маршрут.", 13, Ui.MUTED, false));
        } else if (kind.equals("activities")) {
            linkedActivity = null;
            linkedRoute = addReference("routes", "План тренировки",
                    "routeId", source, saved, false);
            // A snapshot counts only if its id equals the currently linked route id. For example,
            // routeId r1 with a snapshot of id r1 and version 3 yields a label ending in version
            // 3. That label serves both as the picker's fallback text and as a visible note.
            JSONObject plan = source.optJSONObject("routeSnapshot");
            if (plan != null && linkedRoute.getFirstId().equals(plan.optString("id"))) {
                String label = plan.optString("title", "Сохранённый план")
                        + " · версия " + plan.optInt("version");
                linkedRoute.setUnavailableLabel(label + " · исходный маршрут недоступен");
                snapshotRouteId = plan.optString("id");
                linkedRouteVersion = ui.text(label, 13, Ui.MUTED, false);
                addView(linkedRouteVersion);
            }
        } else {
            linkedActivity = null;
            linkedRoute = null;
        }
        if (kind.equals("activities")) {
            // The empty first value means effort was not given. writeDetails removes the key for
            // it and parses the other values to the integers 1 to 5.
            addChoice("effort", "Ощущение нагрузки",
                    new String[]{"", "1", "2", "3", "4", "5"},
                    new String[]{"Не указана", "1 · Очень легко", "2 · Легко", "3 · Средне", "4 · Тяжело",
                            "5 · Очень тяжело"},
                    source, saved);
            privacyZones = new PrivacyZonesEditorView(activity, ui,
                    saved.optJSONArray("privacyZones") != null
                            ? saved.optJSONArray("privacyZones") : source.optJSONArray("privacyZones"),
                    changed);
            addView(privacyZones);
        } else privacyZones = null;
        if (kind.equals("bikes")) {
            addView(ui.text("Фото серийного номера · только вам", 14, Ui.INK, true));
            // The draft's serialMediaIds list wins. Otherwise a single legacy serialMediaId from
            // the item, if it is non-empty and not JSON null, seeds a one-element list.
            JSONArray selected = saved.optJSONArray("serialMediaIds");
            if (selected == null) {
                selected = new JSONArray();
                String legacy = source.isNull("serialMediaId") ? "" : source.optString("serialMediaId");
                if (!legacy.isEmpty()) selected.put(legacy);
            }
            // The picker callback hands this same view to imagePicker through getSerialPhoto, so a
            // chosen image lands in the serial-photo list.
            serialPhoto = new ImageAttachmentsView(activity, ui, api, selected,
                    () -> imagePicker.accept(getSerialPhoto()), changed, 1);
            addView(serialPhoto);
        } else serialPhoto = null;
    }

    /**
     * Heading for the section. An unknown kind gets an empty heading, but a text view is still
     * added for it.
     */
    private static String sectionTitle(String kind) {
        return switch (kind) {
            case "events" -> "Параметры встречи";
            case "routes" -> "О маршруте";
            case "bikes" -> "Комплектация и приметы";
            case "listings" -> "Категория объявления";
            case "posts" -> "Добавить к публикации";
            case "activities" -> "Приватность пути";
            default -> "";
        };
    }

    /**
     * Creates a picker seeded with at most one id. Its change callback first toggles the snapshot
     * version note, shown only while the picker still points at the snapshot route, and then runs
     * changed. linkedRoute is read when the callback fires, which is after the constructor has
     * assigned it.
     */
    private EntryReferencePickerView addReference(String endpoint, String title, String key,
                                                  JSONObject source, JSONObject saved,
                                                  boolean ownedOnly) {
        JSONArray ids = new JSONArray();
        // A key present in the draft wins even as an empty string, so a link cleared in the draft
        // stays cleared. A JSON null in the item means no link.
        String current = saved.optString(key, source.isNull(key) ? "" : source.optString(key));
        if (!current.isEmpty()) ids.put(current);
        EntryReferencePickerView picker =
                new EntryReferencePickerView(activity, ui, api, endpoint, title,
                        ids, false, ownedOnly, () -> {
                            if (linkedRouteVersion != null) {
                                linkedRouteVersion.setVisibility(
                                        linkedRoute.getFirstId().equals(snapshotRouteId)
                                                ? VISIBLE : GONE);
                            }
                            changed.run();
                        });
        addView(picker);
        return picker;
    }

    /**
     * Seeds an EditText from the draft string when the draft has the key, otherwise from the item.
     * Component keys read the nested components object, and a JSON null in the item becomes empty
     * text.
     */
    private void addField(FieldSpec spec, JSONObject source, JSONObject saved) {
        String initial;
        if (spec.key().startsWith("components.")) {
            JSONObject components = source.optJSONObject("components");
            initial = components == null ? "" : components.optString(spec.key().substring("components.".length()));
        } else initial = source.isNull(spec.key()) ? "" : source.optString(spec.key());
        // A stored pace is integer seconds shown as minutes:seconds, so 330 becomes 5:30. Only the
        // item value is converted; a draft value is already the text the user typed and replaces
        // it below.
        if (spec.type() == FieldType.PACE && !initial.isEmpty()) {
            int seconds = source.optInt(spec.key());
            initial = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
        }
        EditText input = ui.field(spec.label(), saved.optString(spec.key(), initial));
        // Signed input is enabled only when the minimum is negative, which here means latitude and
        // longitude. TEXT and PACE keep the field's default input type.
        if (spec.type() == FieldType.INTEGER) input.setInputType(InputType.TYPE_CLASS_NUMBER);
        else if (spec.type() == FieldType.DECIMAL) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | (spec.minimum() < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        }
        fields.add(new Field(spec, input));
        // Точки события редактируются картой, но остаются обычными JSON-полями.
        if (kind.equals("events") && (spec.key().endsWith("Latitude")
                || spec.key().endsWith("Longitude"))) {
            input.setVisibility(GONE);
        }
        // Fires on every keystroke, and also when writeEventPoint sets the text from the map
        // dialog.
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { changed.run(); }
            public void afterTextChanged(Editable s) {}
        });
        addView(input);
    }

    /**
     * Adds a labelled spinner. A stored value that is not among the known options is appended,
     * with its raw string as its label, so saving without touching the spinner keeps it. For
     * example, an unknown surface after four known ones takes position 4. An empty value that is
     * not an option selects position 0.
     */
    private void addChoice(String key, String label, String[] rawValues, String[] titles,
                           JSONObject source, JSONObject saved) {
        List<String> values = new ArrayList<>(Arrays.asList(rawValues));
        List<String> labels = new ArrayList<>(Arrays.asList(titles));
        String current = saved.optString(key, source.isNull(key) ? "" : source.optString(key));
        int position = values.indexOf(current);
        if (position < 0 && !current.isEmpty()) {
            position = values.size();
            values.add(current);
            labels.add(current);
        }
        addView(ui.text(label, 13, Ui.MUTED, false));
        Spinner input = new Spinner(activity);
        input.setContentDescription(label);
        input.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        input.setSelection(Math.max(0, position));
        Choice choice = new Choice(key, label, values, input);
        choices.add(choice);
        input.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
                changed.run();
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)));
    }

    public ImageAttachmentsView getSerialPhoto() { return serialPhoto; }
    public void setOnPlaceSelected(Consumer<EntryReferencePickerView.Reference> listener) {
        placeSelected = listener;
    }

    /**
     * Updates the centre used by the event map dialog and passes it on to the privacy-zone editor
     * when one exists.
     */
    public void setMapCenter(double latitude, double longitude) {
        centerLatitude = latitude;
        centerLongitude = longitude;
        if (privacyZones != null) privacyZones.setMapCenter(latitude, longitude);
    }

    /**
     * Only the serial photo view can upload here, so every other kind reports false.
     */
    public boolean isUploading() { return serialPhoto != null && serialPhoto.isUploading(); }

    /**
     * Snapshots raw, untrimmed widget state without parsing or validation, so invalid text
     * survives a round trip through the draft. Keys stay flat, including the components. prefixed
     * ones, which matches what the constructor reads back with saved.optString.
     */
    public JSONObject collectDraft() throws JSONException {
        JSONObject out = new JSONObject();
        for (Field field : fields) out.put(field.spec.key(), field.input.getText().toString());
        for (Choice choice : choices) {
            out.put(choice.key, choice.values.get(choice.input.getSelectedItemPosition()));
        }
        if (places != null) out.put("poiIds", places.getIds());
        if (linkedActivity != null) out.put("activityId", linkedActivity.getFirstId());
        if (linkedRoute != null) out.put("routeId", linkedRoute.getFirstId());
        if (serialPhoto != null) out.put("serialMediaIds", serialPhoto.getIds());
        if (privacyZones != null) out.put("privacyZones", privacyZones.collectZones());
        return out;
    }

    /**
     * Merges validated values into root in place. Empty inputs delete their key, text is
     * length-checked, numbers are parsed and bounds-checked, then choices, references and
     * attachments are written, and last the cross-field pairs are checked. An exception thrown
     * partway leaves root partly updated.
     */
    public void writeDetails(JSONObject root) throws JSONException {
        JSONObject components = root.optJSONObject("components");
        // Works on a copy of components so the nested object in root is not changed. The copy
        // replaces it only for bikes.
        components = components == null ? new JSONObject() : new JSONObject(components.toString());
        for (Field field : fields) {
            FieldSpec spec = field.spec;
            String value = field.input.getText().toString().trim();
            JSONObject target = spec.key().startsWith("components.") ? components : root;
            String key = spec.key().startsWith("components.")
                    ? spec.key().substring("components.".length()) : spec.key();
            if (value.isEmpty()) { target.remove(key); continue; }
            if (spec.type() == FieldType.TEXT) {
                if (value.length() > spec.maximum()) {
                    throw new IllegalArgumentException(spec.label() + ": слишком длинный текст");
                }
                target.put(key, value); continue;
            }
            double parsed = parseNumeric(spec, value);
            // Bounds are inclusive. For example, a latitude of -91 or a distance of 10000.5
            // throws, while 0 and 10000 pass.
            if (!Double.isFinite(parsed) || parsed < spec.minimum() || parsed > spec.maximum()) {
                throw new IllegalArgumentException(spec.label() + ": проверьте значение");
            }
            if (spec.type() == FieldType.INTEGER || spec.type() == FieldType.PACE) {
                // INTEGER and PACE values are stored as int; DECIMAL values are stored as double.
                target.put(key, (int) parsed);
            } else target.put(key, parsed);
        }
        // Components are written back only for bikes, the only kind whose specs use the
        // components. prefix.
        if (kind.equals("bikes")) root.put("components", components);
        for (Choice choice : choices) {
            String selected = choice.values.get(choice.input.getSelectedItemPosition());
            // An empty choice value deletes the key rather than storing an empty string.
            if (selected.isEmpty()) root.remove(choice.key);
            else if (choice.key.equals("effort")) {
                root.put(choice.key, Integer.parseInt(selected));
            } else root.put(choice.key, selected);
        }
        if (places != null) root.put("poiIds", places.getIds());
        if (linkedActivity != null) {
            writeReference(root, "activityId", linkedActivity.getFirstId());
        }
        if (linkedRoute != null) {
            // Read before overwriting so a changed link can be detected. For activities,
            // routeVersion is dropped whenever the route changes, including when it is cleared.
            String previousRoute = root.optString("routeId");
            writeReference(root, "routeId", linkedRoute.getFirstId());
            if (kind.equals("activities")
                    && !previousRoute.equals(linkedRoute.getFirstId())) {
                root.remove("routeVersion");
            }
        }
        if (serialPhoto != null) {
            // Only the first attachment id is stored, under the singular key serialMediaId. With
            // no photo, optString returns empty and the key is removed.
            writeReference(root, "serialMediaId", serialPhoto.getIds().optString(0));
        }
        if (privacyZones != null) root.put("privacyZones", privacyZones.collectZones());
        // These checks run on the final root for every kind, so they also cover keys that came
        // from the item rather than from this form.
        validateCoordinatePair(root, "start");
        validateCoordinatePair(root, "finish");
        validateRange(root, "paceMinSecondsPerKm", "paceMaxSecondsPerKm",
                "Темп от не может быть больше темпа до");
        validateRange(root, "speedMinKmh", "speedMaxKmh",
                "Скорость от не может быть больше скорости до");
    }

    /**
     * An empty id removes the key, so clearing a picker unlinks instead of storing an empty
     * string.
     */
    private static void writeReference(JSONObject root, String key, String id)
            throws JSONException {
        if (id.isEmpty()) root.remove(key); else root.put(key, id);
    }

    /**
     * Converts the trimmed text to a double according to its type. DECIMAL accepts a comma as the
     * decimal separator, so 12,5 becomes 12.5. A NumberFormatException from any parser is rethrown
     * as IllegalArgumentException with a labelled message, like the other validation errors.
     */
    private static double parseNumeric(FieldSpec spec, String value) {
        try {
            if (spec.type() == FieldType.PACE) return TrainingPace.parseSeconds(value);
            return spec.type() == FieldType.INTEGER ? Integer.parseInt(value)
                    : Double.parseDouble(value.replace(',', '.'));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(spec.label() + ": укажите число", exception);
        }
    }

    /**
     * Throws when exactly one coordinate of a point is present. Having both missing is allowed.
     */
    private static void validateCoordinatePair(JSONObject root, String prefix) {
        if (root.has(prefix + "Latitude") != root.has(prefix + "Longitude")) {
            throw new IllegalArgumentException(
                    "Для старта и финиша укажите обе координаты или выберите точку на карте");
        }
    }

    /**
     * Both bounds must be present or both absent. With both present, a pace of 300 to 360 passes,
     * equal bounds pass, and 360 to 300 throws the given message.
     */
    private static void validateRange(JSONObject root, String minKey, String maxKey,
                                      String message) {
        if (root.has(minKey) != root.has(maxKey)) {
            throw new IllegalArgumentException(
                    "Укажите обе границы темпа или скорости либо оставьте обе пустыми");
        }
        if (root.has(minKey) && root.has(maxKey)
                && root.optDouble(minKey) > root.optDouble(maxKey)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Reads the current points from the hidden fields and opens the map dialog at the stored
     * centre. On confirm it writes both points back as text, refreshes the status line and marks
     * the form changed. The dialog's result passes through the text fields, so writeDetails
     * validates it like typed input.
     */
    private void chooseEventPlaces() {
        EventLocations initial = new EventLocations(
                readEventPoint("start"), readEventPoint("finish"));
        EventLocationPickerDialog.show(activity, ui, initial, centerLatitude,
                centerLongitude, selected -> {
                    writeEventPoint("start", selected.start());
                    writeEventPoint("finish", selected.finish());
                    updateEventLocations();
                    changed.run();
                });
    }

    /**
     * Returns null when either coordinate is blank, unparseable or outside the geographic range,
     * and logs the bad text. A comma is accepted as the decimal separator, as in parseNumeric.
     */
    private MapPoint readEventPoint(String prefix) {
        String latitude = findField(prefix + "Latitude").getText().toString().trim();
        String longitude = findField(prefix + "Longitude").getText().toString().trim();
        if (latitude.isEmpty() || longitude.isEmpty()) return null;
        try {
            double lat = Double.parseDouble(latitude.replace(',', '.'));
            double lon = Double.parseDouble(longitude.replace(',', '.'));
            if (!Double.isFinite(lat) || !Double.isFinite(lon)
                    || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                // Out-of-range values are sent into the same catch block, so they are logged and
                // treated as no point.
                throw new NumberFormatException("Event point outside geographic bounds");
            }
            return new MapPoint(lat, lon, 0, 0);
        } catch (NumberFormatException exception) {
            Log.e("VmesteEditor", "Cannot restore event point prefix=" + prefix
                    + " latitude=" + latitude + " longitude=" + longitude, exception);
            return null;
        }
    }

    private void writeEventPoint(String prefix, MapPoint point) {
        // A null point clears both fields, which writeDetails then turns into removed keys.
        // String.valueOf always writes a dot separator, so the text parses back.
        findField(prefix + "Latitude").setText(point == null ? "" : String.valueOf(point.latitude()));
        findField(prefix + "Longitude").setText(point == null ? "" : String.valueOf(point.longitude()));
    }

    /**
     * Both reads tolerate bad text, so refreshing the status line never throws. A missing finish
     * is reported as finishing at the start.
     */
    private void updateEventLocations() {
        boolean start = readEventPoint("start") != null;
        boolean finish = readEventPoint("finish") != null;
        eventLocationStatus.setText((start ? "Старт выбран на карте" : "Старт пока не выбран")
                + (finish ? " · отдельный финиш" : " · финиш на старте"));
    }

    /**
     * Linear search over the text fields. It throws for a key that was never added, so callers
     * must ask only for keys of the current kind.
     */
    private EditText findField(String key) {
        for (Field field : fields) if (field.spec.key().equals(key)) return field.input;
        throw new IllegalArgumentException("Поле не найдено: " + key);
    }

    /**
     * Joins one line per filled item, separated by newlines. It takes visible non-empty fields,
     * which skips the hidden event coordinates, then non-empty choices, then place and link
     * summaries. It returns an empty string when nothing is filled.
     */
    public String createSummary() {
        List<String> parts = new ArrayList<>();
        for (Field field : fields) {
            String value = field.input.getText().toString().trim();
            if (!value.isEmpty() && field.input.getVisibility() != GONE) {
                parts.add(field.spec.label() + ": " + value);
            }
        }
        for (Choice choice : choices) {
            String value = choice.values.get(choice.input.getSelectedItemPosition());
            // Shows the adapter's label, not the stored value. For an appended unknown value, the
            // two are the same string.
            if (!value.isEmpty()) parts.add(choice.label + ": " + choice.input.getSelectedItem());
        }
        if (places != null && !places.getSummary().isEmpty()) {
            parts.add("Места: " + places.getSummary());
        }
        if (linkedActivity != null && !linkedActivity.getFirstId().isEmpty()) {
            parts.add("Тренировка: " + linkedActivity.getSummary());
        }
        if (linkedRoute != null && !linkedRoute.getFirstId().isEmpty()) {
            parts.add("Маршрут: " + linkedRoute.getSummary());
        }
        return String.join("\n", parts);
    }

    private enum FieldType { TEXT, INTEGER, DECIMAL, PACE }
    /**
     * minimum and maximum are inclusive numeric bounds for number types, and maximum is the length
     * limit for TEXT.
     */
    private record FieldSpec(String key, String label, FieldType type, double minimum, double maximum) {}
    private record Field(FieldSpec spec, EditText input) {}
    /**
     * values runs parallel to the spinner adapter's labels and may hold one extra appended unknown
     * value.
     */
    private record Choice(String key, String label, List<String> values, Spinner input) {}
}
