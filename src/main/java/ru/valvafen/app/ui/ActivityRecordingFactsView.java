/*
 * Shows a read-only summary of a recorded workout from a JSON details object. It has a title, a
 * distance line and a duration line, each added only when its key is present, and a closing note.
 * Distance text comes from Measurements.formatDistance.
 */
package ru.valvafen.app.ui;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONObject;

import ru.valvafen.app.data.Measurements;

public final class ActivityRecordingFactsView extends LinearLayout {
    public ActivityRecordingFactsView(Context context, Ui ui, JSONObject details) {
        super(context); {
            setOrientation(VERTICAL);
            addView(ui.text("Записанная тренировка", 16, Ui.INK, true));
            // A missing key adds no line at all, rather than a zero value.
            if (details.has("distanceMeters")) {
                addView(ui.text("Дистанция: " + Measurements.formatDistance(
                        details.optDouble("distanceMeters")), 14, Ui.INK, false));
            }
            if (details.has("durationSeconds")) {
                // Duration is rounded to whole seconds and clamped at zero. For example, 3725.4
                // becomes 3725, which shows as 1:02:05. Hours do not wrap, so 90000 seconds shows
                // as 25:00:00.
                long seconds = Math.max(0, Math.round(
                        details.optDouble("durationSeconds")));
                String time = String.format(
                        Locale.forLanguageTag("ru"), "%d:%02d:%02d",
                        seconds / 3600,
                        (seconds / 60) % 60,
                        seconds % 60);
                // The suffix appears only when durationSource is exactly "manual". Any other
                // value, or a missing key, adds nothing.
                addView(ui.text("Длительность: " + time
                        + (details.optString("durationSource").equals("manual")
                        ? " · указана автором" : ""), 14, Ui.INK, false));
            }
            addView(ui.text("GPS и измеренные показатели сохраняются при редактировании.",
                    13, Ui.MUTED, false));
        }
    }
}
