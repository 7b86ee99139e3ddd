/*
 * Shows a dialog in which the user taps a map to place an event's start and finish, then passes
 * the result to `selected`. The spinner position indexes the shared `points` array (0 start, 1
 * finish). Taps and the reset button write to this array, and `refresh` redraws the markers and
 * status text from it. A null finish means the finish is at the start. The positive button is
 * wired after the dialog shows, so it can refuse to close while no start is set.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import ru.valvafen.app.data.EventLocations;
import ru.valvafen.app.data.MapMarker;
import ru.valvafen.app.data.MapPoint;

public final class EventLocationPickerDialog {
    /**
     * Only the static `show` is used; the class is never instantiated.
     */
    private EventLocationPickerDialog() {}

    public static void show(Activity activity, Ui ui, EventLocations current,
                            double defaultLat, double defaultLng,
                            Consumer<EventLocations> selected) {
        LinearLayout body = ui.column();
        body.setPadding(ui.dp(12), 0, ui.dp(12), 0);
        Spinner target = new Spinner(activity);
        String[] targets = new String[] {"Старт", "Финиш"};
        target.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, targets));
        target.setContentDescription("Выбираем старт или финиш");
        body.addView(target, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(48)));
        TextView status = ui.text("Переместите карту и нажмите на место встречи",
                14, Ui.MUTED, false);
        body.addView(status);
        GeographicMapView map = new GeographicMapView(activity);
        // Slot order matches the spinner entries, so position 0 edits the start and 1 edits the
        // finish.
        MapPoint[] points = new MapPoint[] {current.start(), current.finish()};
        // The map centers on the existing start, or on the given defaults when there is none; the
        // finish is not used for centering.
        MapPoint initial = current.start();
        map.setCenter(initial == null ? defaultLat : initial.latitude(),
                initial == null ? defaultLng : initial.longitude());
        body.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(330)));
        // Rebuilds all markers from `points` and updates the status text; it runs after every
        // change and once before the dialog shows.
        Runnable refresh = () -> {
            List<MapMarker> markers = new ArrayList<>();
            if (points[0] != null) markers.add(new MapMarker("event-start",
                    points[0].latitude(), points[0].longitude(), "Старт", Ui.BLUE));
            if (points[1] != null) markers.add(new MapMarker("event-finish",
                    points[1].latitude(), points[1].longitude(), "Финиш", Ui.ORANGE));
            map.setMarkers(markers);
            status.setText((points[0] == null ? "Выберите старт" : "Старт выбран")
                    + (points[1] == null ? " · финиш на старте" : " · финиш выбран"));
        };
        map.setOnMapTapListener((latitude, longitude) -> {
            // A tap replaces whichever slot the spinner currently selects.
            points[target.getSelectedItemPosition()] = new MapPoint(latitude, longitude, 0, 0);
            refresh.run();
        });
        body.addView(ui.button("Финиш на старте", Color.WHITE, () -> {
            // Clearing the finish means the finish is at the start.
            points[1] = null;
            refresh.run();
        }));
        refresh.run();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Старт и финиш")
                .setView(body).setNegativeButton("Отмена", null)
                .setPositiveButton("Готово", null).create();
        // The click listener is set once the dialog shows, replacing the default handler that
        // would close the dialog even without a start.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    if (points[0] == null) {
                        status.setText("Нажмите на карту, чтобы выбрать старт");
                        return;
                    }
                    // The finish may be null here, meaning the finish is at the start.
                    selected.accept(new EventLocations(points[0], points[1]));
                    dialog.dismiss();
                }));
        dialog.show();
    }
}
