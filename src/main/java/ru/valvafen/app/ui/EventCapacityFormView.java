/*
 * Form for an event's expected attendance, an optional hard seat limit and a cancellation reason.
 * The constructor takes each field's starting value from `draft` if present, then from `details`;
 * for the limit it uses `capacitySeed` instead of `details`. The capacity field is visible only
 * while the switch is on, and the reason field only after `setCancelled(true)`. Every edit or
 * toggle calls `changed`. `collectDraft` snapshots the raw inputs under the keys the constructor
 * reads back, `writeDetails` validates and writes them into event details, and `createSummary`
 * builds display text.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.EventCapacityRules;

public final class EventCapacityFormView extends LinearLayout {
    private final EditText expected;
    private final EditText capacity;
    private final Switch hardLimit;
    private final EditText cancellationReason;

    public EventCapacityFormView(Activity activity, Ui ui, JSONObject details, JSONObject draft,
                                 String capacitySeed, Runnable changed) {
        super(activity);
        setOrientation(VERTICAL);
        // Draft values win over saved details. capacitySeed, when given, overrides the capacity
        // stored in details.
        JSONObject saved = draft == null ? new JSONObject() : draft;
        // A JSON null or missing capacity becomes an empty string.
        String initialCapacity = details.isNull("capacity") ? "" : details.optString("capacity");
        if (capacitySeed != null) initialCapacity = capacitySeed;

        expected = ui.field("Ожидаем участников, необязательно",
                saved.optString("expected", details.isNull("expectedParticipants")
                        ? "" : details.optString("expectedParticipants")));
        expected.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(expected);
        addView(ui.text("Прогноз помогает подготовиться и не ограничивает запись",
                13, Ui.MUTED, false));

        hardLimit = new Switch(activity);
        hardLimit.setText("Ограничить число мест");
        hardLimit.setTextSize(16);
        hardLimit.setTextColor(Ui.INK);
        hardLimit.setContentDescription("Ограничить число мест");
        hardLimit.setPadding(0, ui.dp(8), 0, ui.dp(8));
        // Without a draft value, the switch starts on only if there is an initial capacity; for
        // example, a stored capacity of 12 starts it on, and null starts it off.
        hardLimit.setChecked(saved.optBoolean("hardLimit", !initialCapacity.isEmpty()));
        addView(hardLimit, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)));

        capacity = ui.field("Мест, включая организатора",
                saved.optString("capacity", initialCapacity));
        capacity.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The listener below is attached after `setChecked`, so the starting state neither runs
        // `changed` nor toggles visibility; visibility is set here by hand instead.
        capacity.setVisibility(hardLimit.isChecked() ? VISIBLE : GONE);
        addView(capacity);
        hardLimit.setOnCheckedChangeListener((ignored, checked) -> {
            capacity.setVisibility(checked ? VISIBLE : GONE);
            changed.run();
        });

        cancellationReason = ui.field("Причина отмены",
                saved.optString("cancellationReason", details.isNull("cancellationReason")
                        ? "" : details.optString("cancellationReason")));
        cancellationReason.setSingleLine(false);
        // Stays hidden until `setCancelled(true)`, whatever text it was filled with.
        cancellationReason.setVisibility(GONE);
        addView(cancellationReason);

        // One watcher for all three fields. It is attached after the fields get their starting
        // text, so filling them does not run `changed`.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                changed.run();
            }
            @Override public void afterTextChanged(Editable value) {}
        };
        expected.addTextChangedListener(watcher);
        capacity.addTextChangedListener(watcher);
        cancellationReason.addTextChangedListener(watcher);
    }

    public void setCancelled(boolean cancelled) {
        cancellationReason.setVisibility(cancelled ? VISIBLE : GONE);
    }

    /**
     * Stores the raw, unvalidated text and the switch state under the keys the constructor reads
     * from `draft`, so a draft passed back in restores the form.
     */
    public JSONObject collectDraft() throws JSONException {
        return new JSONObject()
                .put("expected", expected.getText().toString())
                .put("capacity", capacity.getText().toString())
                .put("hardLimit", hardLimit.isChecked())
                .put("cancellationReason", cancellationReason.getText().toString());
    }

    /**
     * Writes the validated fields into `details` and may throw. An empty expected count becomes
     * JSON null. Capacity is null whenever the switch is off, whatever the field holds. The two
     * counts are already written when a reason check throws.
     */
    public void writeDetails(JSONObject details, boolean cancelled) throws JSONException {
        String expectedValue = expected.getText().toString().trim();
        details.put("expectedParticipants", expectedValue.isEmpty()
                ? JSONObject.NULL : EventCapacityRules.parseCount(expectedValue, "Прогноз участников"));
        details.put("capacity", hardLimit.isChecked()
                ? EventCapacityRules.parseCount(capacity.getText().toString().trim(), "Число мест")
                : JSONObject.NULL);
        String reason = cancellationReason.getText().toString().trim();
        if (cancelled && reason.isEmpty()) throw new IllegalArgumentException("Укажите причину отмены встречи");
        if (cancelled && reason.length() > AppConfig.Events.MAX_CANCELLATION_REASON_LENGTH) {
            throw new IllegalArgumentException("Причина отмены: не больше 1000 символов");
        }
        // When not cancelled, any `cancellationReason` already in `details` is left as it is.
        if (cancelled) details.put("cancellationReason", reason);
    }

    /**
     * Shows the expected count only when it is filled in. The capacity text is used as typed,
     * untrimmed and unparsed.
     */
    public String createSummary() {
        String expectedValue = expected.getText().toString().trim();
        String capacityGuidance = hardLimit.isChecked()
                ? "Мест: " + capacity.getText() + " · включая организатора"
                : "Без ограничения мест";
        return expectedValue.isEmpty()
                ? capacityGuidance : "Ожидаем участников: " + expectedValue + "\n" + capacityGuidance;
    }
}
