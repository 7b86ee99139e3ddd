/*
 * Builds a settings card with two radio groups, one for theme and one for measurement units,
 * preselected from the stored settings. Picking an option saves it through AppSettingsStore and
 * then runs the recreate callback. If either step throws a RuntimeException, the failure is logged
 * and an error line is appended to the card instead. Button ids encode the choice: themes use ids
 * 1 to 3 and units use 101 to 102, and each id indexes parallel option and label lists.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import ru.valvafen.app.data.AppSettings;
import ru.valvafen.app.data.AppSettingsStore;
import ru.valvafen.app.data.AppTheme;
import ru.valvafen.app.data.MeasurementSystem;
import ru.valvafen.app.diagnostics.Log;

public final class AppSettingsView extends LinearLayout {
    /**
     * THEMES and THEME_LABELS are parallel lists, so their orders must match. The list index plus
     * 1 becomes the button id.
     */
    private static final List<AppTheme> THEMES =
            List.of(AppTheme.SYSTEM, AppTheme.LIGHT, AppTheme.DARK);
    private static final List<String> THEME_LABELS =
            List.of("Как в системе", "Светлая", "Тёмная");
    /**
     * UNITS and UNIT_LABELS are parallel in the same way. Their ids start at 101 so they never
     * collide with theme ids.
     */
    private static final List<MeasurementSystem> UNITS =
            List.of(MeasurementSystem.METRIC, MeasurementSystem.IMPERIAL);
    private static final List<String> UNIT_LABELS =
            List.of("Километры", "Мили");

    public AppSettingsView(Activity activity, Ui ui, Runnable recreate) {
        super(activity); {
            setOrientation(VERTICAL);
            AppSettingsStore store = new AppSettingsStore(activity);
            AppSettings settings = store.read();
            LinearLayout card = ui.card();
            card.addView(ui.text("Тема", 18, Ui.INK, true));
            RadioGroup themes = new RadioGroup(activity); {
                for (int index = 0; index < THEMES.size(); index++) {
                    AppTheme theme = THEMES.get(index);
                    RadioButton choice = choice(
                            activity, ui, THEME_LABELS.get(index), index + 1);
                    themes.addView(choice);
                    // The group has no listener yet, so setting the initial selection does not
                    // save anything or trigger recreate.
                    choice.setChecked(theme == settings.theme());
                }
                themes.setOnCheckedChangeListener((group, checkedId) -> {
                    // Ids outside 1..3 are ignored, such as -1, which RadioGroup reports when its
                    // selection is cleared.
                    if (checkedId < 1 || checkedId > THEMES.size()) return;
                    // For example, id 3 gives index 2, which is DARK.
                    AppTheme theme = THEMES.get(checkedId - 1);
                    saveChoice(ui, card,
                            () -> store.saveTheme(theme),
                            "theme=" + theme, recreate);
                });
            }
            card.addView(themes);
            card.addView(ui.text("Формат показателей", 18, Ui.INK, true));
            RadioGroup units = new RadioGroup(activity); {
                for (int index = 0; index < UNITS.size(); index++) {
                    MeasurementSystem value = UNITS.get(index);
                    RadioButton choice = choice(
                            activity, ui, UNIT_LABELS.get(index), index + 101);
                    units.addView(choice);
                    choice.setChecked(value == settings.units());
                }
                units.setOnCheckedChangeListener((group, checkedId) -> {
                    // For example, id 102 gives index 1, which is IMPERIAL. Ids such as -1 or 103
                    // are ignored.
                    if (checkedId < 101 || checkedId >= 101 + UNITS.size()) return;
                    MeasurementSystem value = UNITS.get(checkedId - 101);
                    saveChoice(ui, card,
                            () -> store.saveUnits(value),
                            "units=" + value, recreate);
                });
            }
            card.addView(units);
            card.addView(ui.text("Размер текста соответствует настройкам телефона. Единицы меняют только отображение показателей.", 14, Ui.MUTED, false));
            addView(card);
        }
    }

    /**
     * Ids must be unique within a group for RadioGroup to track which button is checked. The 48dp
     * minimum height gives a usable touch target.
     */
    private RadioButton choice(Activity activity, Ui ui, String label, int id) {
        RadioButton choice = new RadioButton(activity);
        choice.setId(id);
        choice.setText(label);
        choice.setTextColor(Ui.INK);
        choice.setTextSize(16);
        choice.setMinHeight(ui.dp(48));
        choice.setPadding(ui.dp(4), ui.dp(6), ui.dp(4), ui.dp(6));
        choice.setLayoutParams(new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return choice;
    }

    /**
     * Recreate runs only after save succeeds, so a failed save never reloads the screen. Each
     * failure appends another error line, so repeated failures stack up. The choice string is used
     * only in the log message.
     */
    private void saveChoice(
            Ui ui, LinearLayout parent, Runnable save, String choice,
            Runnable recreate) {
        try {
            save.run();
            recreate.run();
        } catch (RuntimeException exception) {
            Log.e("VmesteAppearance",
                    "Cannot apply device setting " + choice, exception);
            TextView error = ui.text(
                    "Не удалось сохранить настройку. Повторите выбор.",
                    14, Ui.INK, false);
            parent.addView(error);
        }
    }
}
