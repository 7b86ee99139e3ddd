/*
 * Builds the map filter dialog, where the set of controls depends on `scope`, and passes the
 * edited filters to `apply`. The current filters are serialized to JSON once, only to seed the
 * controls. Each `addField` or `addChoice` call adds a widget to the column and registers an
 * `Input` or `Choice` record in a list. When Apply is pressed, a fresh JSON copy of `current` is
 * overwritten with values read back through those records, then parsed, validated and handed to
 * `apply`. Any failure is shown in the red error line and the dialog stays open.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

import ru.valvafen.app.data.CatalogFilterMapper;
import ru.valvafen.app.data.CatalogFilters;
import ru.valvafen.app.data.EntryOptions;
import ru.valvafen.app.data.TrainingPace;

final class GeoCatalogFiltersDialog {
    private GeoCatalogFiltersDialog() {}

    public static AlertDialog show(Activity activity, Ui ui, String scope, CatalogFilters current, Consumer<CatalogFilters> apply) {
        LinearLayout column = ui.column();
        column.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        JSONObject value = CatalogFilterMapper.serialize(current);
        List<Input> textFields = new ArrayList<>();
        List<Choice> choiceFields = new ArrayList<>();
        CheckBox mine = new CheckBox(activity);
        mine.setText("Только мои");
        mine.setChecked(current.mine());
        column.addView(mine);
        // The joined checkbox is created in every scope so that Apply can read it, but it is only
        // shown for these scopes, and its value is forced to false elsewhere.
        boolean communityScope = scope.equals("events") || scope.equals("posts") || scope.equals("activities");
        CheckBox joined = new CheckBox(activity);
        joined.setText("Из моих сообществ");
        joined.setChecked(current.joinedCommunitiesOnly());
        if (communityScope) column.addView(joined);
        CheckBox free = new CheckBox(activity);
        free.setText("Только со свободными местами");
        free.setChecked(current.hasFreePlaces());
        if (scope.equals("events")) column.addView(free);
        // The sport choice appears in every scope, and its empty value "" stands for no sport
        // filter.
        addChoice(activity, ui, column, choiceFields, value, "sport", "Вид спорта", new String[]{"", "run", "ride", "all"}, new String[]{"Все", "Бег", "Велосипед", "Любой спорт"});
        if (scope.equals("routes") || scope.equals("events")) {
            addField(activity, ui, column, textFields, value, "distanceMinKm", "Дистанция от, км", false, false);
            addField(activity, ui, column, textFields, value, "distanceMaxKm", "Дистанция до, км", false, false);
            addChoice(activity, ui, column, choiceFields, value, "surface", "Покрытие", EntryOptions.SURFACES, EntryOptions.SURFACE_LABELS);
            addChoice(activity, ui, column, choiceFields, value, "difficulty", "Сложность", EntryOptions.DIFFICULTIES, EntryOptions.DIFFICULTY_LABELS);
        }
        if (scope.equals("events")) {
            addField(activity, ui, column, textFields, value, "dateFrom", "Дата от", true, false);
            addField(activity, ui, column, textFields, value, "dateTo", "Дата до", true, false);
            addField(activity, ui, column, textFields, value, "paceMinSecondsPerKm", "Темп от, мин:сек/км", false, true);
            addField(activity, ui, column, textFields, value, "paceMaxSecondsPerKm", "Темп до, мин:сек/км", false, true);
            addField(activity, ui, column, textFields, value, "speedMinKmh", "Скорость от, км/ч", false, false);
            addField(activity, ui, column, textFields, value, "speedMaxKmh", "Скорость до, км/ч", false, false);
        }
        // A category selector exists only for places; in other scopes it is null, and every later
        // use checks for that.
        PlaceCategorySelectorView categorySelector = scope.equals("places")
                ? new PlaceCategorySelectorView(activity, current.category(), true) : null;
        if (categorySelector != null) {
            column.addView(ui.text("Категория места", 13, Ui.MUTED, false));
            column.addView(categorySelector);
        }
        if (scope.equals("lost")) {
            // Here the empty value is last, so an item stored with an empty status selects the
            // "Все" option at index 2.
            addChoice(activity, ui, column, choiceFields, value, "status", "Статус", new String[]{"active", "recovered", ""}, new String[]{"Ищут", "Найдены", "Все"});
        }
        TextView error = ui.text("", 14, 0xffc32d34, false);
        column.addView(error);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        // Wrapping the column in a ScrollView keeps long forms, such as the events scope with its
        // many fields, reachable on small screens.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Фильтры карты")
                .setView(scroll)
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Сбросить", (ignored, which) -> apply.accept(CatalogFilterMapper.parse(new JSONObject())))
                .setPositiveButton("Применить", null)
                .create();
        // `getButton` only returns the button once the dialog has been shown, which is why the
        // listener is attached in `onShow`.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                // Starting from `current` keeps the values of keys that have no control in this
                // scope.
                JSONObject next = CatalogFilterMapper.serialize(current);
                CatalogFilterMapper.put(next, "mine", mine.isChecked());
                CatalogFilterMapper.put(next, "joinedCommunitiesOnly", communityScope && joined.isChecked());
                CatalogFilterMapper.put(next, "hasFreePlaces", scope.equals("events") && free.isChecked());
                for (Input input : textFields) {
                    String rawValue = input.field.getText().toString().trim();
                    Object parsed;
                    // An empty field is written as JSONObject.NULL, which clears that filter.
                    if (rawValue.isEmpty()) parsed = JSONObject.NULL;
                    else if (input.date || input.key.equals("category")) parsed = rawValue;
                    else if (input.pace) parsed = (double) TrainingPace.parseSeconds(rawValue);
                    else parsed = Double.valueOf(rawValue.replace(',', '.'));
                    CatalogFilterMapper.put(next, input.key, parsed);
                }
                for (Choice choice : choiceFields) {
                    // The spinner position indexes into `values`, which also holds any extra
                    // option that `addChoice` appended, so the stored value itself round-trips.
                    CatalogFilterMapper.put(next, choice.key, choice.values.get(choice.field.getSelectedItemPosition()));
                }
                if (categorySelector != null) CatalogFilterMapper.put(next, "category", categorySelector.getValue());
                CatalogFilters filters = CatalogFilterMapper.parse(next);
                // `validate` may throw, and its message becomes the error text.
                CatalogFilterMapper.validate(filters);
                apply.accept(filters);
                dialog.dismiss();
            } catch (Exception exception) {
                // A number parse failure gets a generic hint; any other exception shows its own
                // message.
                error.setText(exception instanceof NumberFormatException
                        ? "Проверьте числовые значения" : exception.getMessage());
            }
        }));
        dialog.show();
        return dialog;
    }

    private static void addField(Activity activity, Ui ui, LinearLayout parent, List<Input> fields, JSONObject current, String key, String label, boolean date, boolean pace) {
        // `isNull` is true both for a missing key and for JSON null, so both start as an empty
        // field.
        String raw = current.isNull(key) ? "" : current.optString(key);
        // Pace is stored as seconds and shown as m:ss, so 330 becomes "5:30" (330/60 = 5, 330%60 =
        // 30).
        if (pace && !raw.isEmpty()) {
            int seconds = current.optInt(key);
            raw = (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
        }
        EditText field = ui.field(label, raw);
        if (date) {
            // Making the field non-focusable means a tap opens the picker instead of the keyboard,
            // while a long press clears the date.
            field.setFocusable(false);
            field.setOnLongClickListener(view -> {
                field.setText("");
                return true;
            });
            field.setOnClickListener(view -> {
                // An empty field opens the picker on today's date.
                LocalDate initial = field.getText().length() == 0 ? LocalDate.now() : LocalDate.parse(field.getText().toString());
                // DatePickerDialog uses zero-based months, hence the +1 when reading the result
                // and the -1 when seeding the picker.
                new DatePickerDialog(activity, (picker, year, month, day) ->
                        field.setText(LocalDate.of(year, month + 1, day).toString()),
                        initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth()).show();
            });
        } else if (!pace && !key.equals("category")) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fields.add(new Input(key, field, date, pace));
        parent.addView(field);
    }

    private static void addChoice(Activity activity, Ui ui, LinearLayout parent, List<Choice> fields, JSONObject current,
                                  String key, String label, String[] sourceValues, String[] sourceLabels) {
        // The copies are mutable ArrayLists because `Arrays.asList` has a fixed size and an extra
        // option may be appended; copying also leaves the source arrays untouched.
        List<String> optionValues = new ArrayList<>(Arrays.asList(sourceValues));
        List<String> optionLabels = new ArrayList<>(Arrays.asList(sourceLabels));
        String selected = current.optString(key);
        int selectedIndex = optionValues.indexOf(selected);
        // An unknown stored value is kept as an extra option labelled with itself
        if (selectedIndex < 0 && !selected.isEmpty()) {
            selectedIndex = optionValues.size();
            optionValues.add(selected);
            optionLabels.add(selected);
        }
        parent.addView(ui.text(label, 13, Ui.MUTED, false));
        Spinner spinner = new Spinner(activity);
        spinner.setContentDescription(label);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, optionLabels));
        // When nothing is selected, or the empty stored value is not among the options, the first
        // option is chosen.
        spinner.setSelection(Math.max(0, selectedIndex));
        fields.add(new Choice(key, optionValues, spinner));
        parent.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(48)));
    }

    /**
     * Stores the key of one text field, its widget, and the flags that pick how its text is parsed
     * on Apply.
     */
    private record Input(String key, EditText field, boolean date, boolean pace) {}

    /**
     * `values` holds one entry per spinner row, in the same order as the labels.
     */
    private record Choice(String key, List<String> values, Spinner field) {}
}
