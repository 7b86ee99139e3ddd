/*
 * Builds a spinner from EntryOptions' place categories and their labels, so that positions in the
 * spinner match positions in a value list. The first label becomes a prompt that depends on filter
 * mode. A selected value not in the categories is appended as an extra option and preselected.
 * getValue() maps the spinner's position back to the stored value.
 */
package ru.valvafen.app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.valvafen.app.data.EntryOptions;

/** Spinner for a place entry category; an unknown selected value is kept as an extra option. */
public final class PlaceCategorySelectorView extends AppCompatSpinner {
    /**
     * Index-aligned with the adapter's labels; an unmodifiable copy.
     */
    private final List<String> values;

    public PlaceCategorySelectorView(Context context, String selected, boolean filter) {
        super(context);
        List<String> options = new ArrayList<>(Arrays.asList(EntryOptions.PLACE_CATEGORIES));
        List<String> labels = new ArrayList<>(Arrays.asList(EntryOptions.PLACE_CATEGORY_LABELS));
        // Filter mode shows "all categories", edit mode asks to choose one.
        labels.set(0, filter ? "Все категории" : "Выберите категорию");
        int position = options.indexOf(selected);
        // Example: with five known categories and selected "kiosk", "kiosk" goes to index 5,
        // labelled "Другая: kiosk", and index 5 is selected.
        if (position < 0) {
            options.add(selected);
            labels.add("Другая: " + selected);
            position = options.size() - 1;
        }
        values = List.copyOf(options);
        setContentDescription("Категория места");
        // At least 48dp tall.
        setMinimumHeight(Math.round(48 * getResources().getDisplayMetrics().density));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, labels) {
            /* Labels wrap over several lines instead of being ellipsized. */
            @Override public View getView(int position, View reusable, ViewGroup parent) {
                View row = super.getView(position, reusable, parent);
                wrap(row);
                return row;
            }
            @Override public View getDropDownView(int position, View reusable, ViewGroup parent) {
                View row = super.getDropDownView(position, reusable, parent);
                wrap(row);
                return row;
            }
            private void wrap(View row) {
                if (!(row instanceof TextView)) return;
                TextView label = (TextView) row;
                label.setSingleLine(false);
                label.setEllipsize(null);
                // 8dp padding on every side of the row.
                int padding = Math.round(8 * getResources().getDisplayMetrics().density);
                label.setPadding(padding, padding, padding, padding);
                label.setMinimumHeight(Math.round(48 * getResources().getDisplayMetrics().density));
            }
        };
        setAdapter(adapter);
        setSelection(position);
    }

    public String getValue() {
        // No selection gives -1, which Math.max turns into 0, the first value.
        return values.get(Math.max(0, getSelectedItemPosition()));
    }
}
