/*
 * Lets the user keep a list of circular map zones, each a center and a radius in meters, that are
 * hidden from other people's paths. It reads the list from JSON, writes it back with the same
 * keys, and rebuilds its rows after every change. Adding or editing opens a dialog with a map: a
 * tap sets the center, the radius field updates a live preview, and the confirm button checks the
 * radius before it writes into the shared list. Each committed change then runs the caller's
 * callback.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.MapMarker;
import ru.valvafen.app.data.PrivacyZone;
import ru.valvafen.app.data.PrivacyZoneGeometry;

public final class PrivacyZonesEditorView extends LinearLayout {

    /**
     * Needed to build the editing dialog and the map view inside it.
     */
    private final Activity activity;
    private final Ui ui;
    /**
     * Runs after each committed add, edit or delete, so the owner can react to the new list.
     */
    private final Runnable changed;
    /**
     * Holds the state that redraw, collectZones and the dialog read and change, in display order.
     */
    private final List<PrivacyZone> zones = new ArrayList<>();
    /**
     * Starting center for a new zone's map until setMapCenter supplies a real one.
     */
    private double centerLatitude = 54.7104;
    private double centerLongitude = 20.4522;

    public PrivacyZonesEditorView(
            Activity activity,
            Ui ui,
            JSONArray initial,
            Runnable changed
    ) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.changed = changed;
        setOrientation(VERTICAL);
        // A null array gives an empty list. Entries that are not objects are skipped, and a
        // missing key becomes NaN through optDouble.
        for (int index = 0; initial != null && index < initial.length(); index++) {
            JSONObject value = initial.optJSONObject(index);
            if (value != null) {
                zones.add(new PrivacyZone(
                        value.optDouble("latitude"),
                        value.optDouble("longitude"),
                        value.optDouble("radiusMeters")
                ));
            }
        }
        redraw();
    }

    /**
     * Only stores the values. It affects the next new-zone dialog, not the rows on screen.
     */
    public void setMapCenter(double latitude, double longitude) {
        centerLatitude = latitude;
        centerLongitude = longitude;
    }

    public List<PrivacyZone> getZones() {
        // Returns a copy, so callers can't change the editor's list without going through
        // replaceZones.
        return new ArrayList<>(zones);
    }

    public void replaceZones(List<PrivacyZone> replacement) {
        // The size and every zone are checked before the list is cleared. If a check fails, the
        // current zones stay as they were.
        if (replacement.size() > AppConfig.Privacy.MAX_ZONES) {
            throw new IllegalArgumentException(
                    "Too many privacy zones=" + replacement.size()
            );
        }
        for (PrivacyZone zone : replacement) {
            // The result is discarded. The call is made only for any exception it throws on a zone
            // it rejects.
            PrivacyZoneGeometry.createBoundary(zone);
        }
        zones.clear();
        zones.addAll(replacement);
        redraw();
    }

    /**
     * Writes the same three keys the constructor reads, so its output can be passed back in as
     * initial.
     */
    public JSONArray collectZones() throws JSONException {
        JSONArray array = new JSONArray();
        for (PrivacyZone zone : zones) {
            JSONObject value = new JSONObject();
            value.put("latitude", zone.latitude());
            value.put("longitude", zone.longitude());
            value.put("radiusMeters", zone.radiusMeters());
            array.put(value);
        }
        return array;
    }

    private void redraw() {
        // Rebuilds the whole view from zones on each call. This is why the row lambdas can capture
        // an index: any change redraws before another click can use it.
        removeAllViews();
        addView(ui.text("Скрыть места на карте", 15, Ui.INK, true));
        addView(ui.text(
                "Точки внутри кругов исчезнут из пути для других. "
                        + "Центры кругов видны только вам.",
                13,
                Ui.MUTED,
                false
        ));
        for (int index = 0; index < zones.size(); index++) {
            // Numbering is one-based for display. The radius is rounded to whole meters, so 150.6
            // shows as "Место 1 · 151 м".
            String label = String.format(
                    Locale.forLanguageTag("ru"),
                    "Место %d · %.0f м",
                    index + 1,
                    zones.get(index).radiusMeters()
            );
            int selectedIndex = index;
            PrivacyZone selectedZone = zones.get(index);
            LinearLayout row = ui.row();
            TextView text = ui.text(label, 14, Ui.INK, false);
            row.addView(text, new LayoutParams(0, ui.dp(48), 1));
            row.addView(
                    ui.icon("edit", "Изменить скрытое место " + (index + 1),
                            () -> choose(selectedIndex)),
                    new LayoutParams(ui.dp(48), ui.dp(48))
            );
            row.addView(
                    ui.icon("close", "Удалить скрытое место " + (index + 1),
                            () -> {
                                // Deletes by the captured zone object rather than the index, then
                                // redraws before notifying, so the owner sees the updated rows and
                                // list.
                                zones.remove(selectedZone);
                                redraw();
                                changed.run();
                            }),
                    new LayoutParams(ui.dp(48), ui.dp(48))
            );
            addView(row);
        }
        Button add = ui.button("Добавить скрытое место", Color.WHITE, () -> choose(-1));
        // Once the list holds MAX_ZONES entries, the add button is disabled, which blocks further
        // dialogs for new zones.
        add.setEnabled(zones.size() < AppConfig.Privacy.MAX_ZONES);
        addView(add);
    }

    /**
     * A selectedIndex of -1 means a new zone. Otherwise the dialog starts from the zone at that
     * index and replaces it on save.
     */
    private void choose(int selectedIndex) {
        PrivacyZone existing = selectedIndex >= 0 ? zones.get(selectedIndex) : null;
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        TextView instruction = ui.text(
                "Выберите центр круга на карте",
                14,
                Ui.MUTED,
                false
        );
        content.addView(instruction);
        EditText radius = ui.field(
                "Радиус, м (50–10000)",
                String.valueOf(existing == null ? AppConfig.Privacy.DEFAULT_ZONE_METERS : existing.radiusMeters())
        );
        radius.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        content.addView(radius);
        GeographicMapView map = new GeographicMapView(activity);
        map.setCenter(
                existing == null ? centerLatitude : existing.latitude(),
                existing == null ? centerLongitude : existing.longitude()
        );
        content.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(300)));
        // Holds at most one entry, the chosen center. The list gives the lambdas below a mutable
        // holder they can capture.
        List<PrivacyZone> selected = new ArrayList<>();
        if (existing != null) {
            selected.add(existing);
        }
        Runnable renderCircle = () -> {
            // All other zones are drawn for context. The edited zone is removed by index so its
            // old circle is hidden while the preview takes its place.
            List<PrivacyZone> circles = new ArrayList<>(zones);
            if (selectedIndex >= 0) {
                circles.remove(selectedIndex);
            }
            if (!selected.isEmpty()) {
                PrivacyZone center = selected.get(0);
                map.setMarkers(List.of(new MapMarker(
                        "private-center",
                        center.latitude(),
                        center.longitude(),
                        "Центр скрытого места",
                        Ui.BLUE
                )));
                try {
                    // A decimal comma is accepted: "250,5" becomes 250.5. Bad text throws
                    // NumberFormatException, which is an IllegalArgumentException and reaches the
                    // catch below.
                    double value = Double.parseDouble(
                            radius.getText().toString().trim().replace(',', '.')
                    );
                    PrivacyZone preview = new PrivacyZone(
                            center.latitude(),
                            center.longitude(),
                            value
                    );
                    // Used here as a check. If it throws, no preview circle is added and the hint
                    // asks for a valid radius.
                    PrivacyZoneGeometry.createBoundary(preview);
                    circles.add(preview);
                    instruction.setText(
                            "Круг будет скрыт от других. Центр виден только вам."
                    );
                } catch (IllegalArgumentException exception) {
                    instruction.setText("Проверьте радиус: от 50 до 10000 м");
                }
            }
            map.setPrivacyZones(circles);
        };
        map.setOnMapTapListener((latitude, longitude) -> {
            selected.clear();
            // A radius of 0 is a placeholder: only the tapped coordinates are read from this
            // entry.
            selected.add(new PrivacyZone(latitude, longitude, 0));
            renderCircle.run();
        });
        radius.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence value,
                    int start,
                    int count,
                    int after
            ) {
                // No action is required for hidden-place preview.
            }

            @Override
            public void onTextChanged(
                    CharSequence value,
                    int start,
                    int before,
                    int count
            ) {
                // Re-renders on every keystroke, so the preview and hint follow the radius as it
                // is typed.
                renderCircle.run();
            }

            @Override
            public void afterTextChanged(Editable value) {
                // No action is required for hidden-place preview.
            }
        });
        // Draws the starting state once. For an edit, this shows the existing circle at once.
        renderCircle.run();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Скрытое место")
                .setView(content)
                .setNegativeButton("Отмена", null)
                .setPositiveButton(existing == null ? "Добавить" : "Сохранить", null)
                .create();
        // The positive button's listener is replaced after show, because getButton has no button
        // before then and the default handler would close the dialog even on invalid input.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (selected.isEmpty()) {
                        instruction.setText("Нажмите на карту, чтобы выбрать центр");
                        return;
                    }
                    try {
                        double value = Double.parseDouble(
                                radius.getText().toString().trim().replace(',', '.')
                        );
                        // Checks the range directly, with NaN and infinity ruled out, before
                        // anything is saved. Failure leaves the dialog open with an error on the
                        // field.
                        if (!Double.isFinite(value) || value < AppConfig.Privacy.MIN_ZONE_METERS || value > AppConfig.Privacy.MAX_ZONE_METERS) {
                            throw new IllegalArgumentException("Радиус должен быть от 50 до 10000 м");
                        }
                        PrivacyZone center = selected.get(0);
                        PrivacyZone next = new PrivacyZone(
                                center.latitude(),
                                center.longitude(),
                                value
                        );
                        // An edit replaces the zone in place, keeping its position and number. A
                        // new zone goes at the end.
                        if (selectedIndex >= 0) {
                            zones.set(selectedIndex, next);
                        } else {
                            zones.add(next);
                        }
                        redraw();
                        changed.run();
                        dialog.dismiss();
                    } catch (IllegalArgumentException exception) {
                        radius.setError("Радиус должен быть от 50 до 10000 м");
                    }
                }));
        dialog.show();
    }
}
