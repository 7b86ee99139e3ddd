/*
 * Shows a checkbox and a numeric field for hiding the start and end of a path by a distance in
 * meters, filled from a saved draft or from an initial distance. Each checkbox toggle and each
 * text edit runs the caller's change callback. getMeters checks the field only when it is called.
 * collectDraft keeps the raw text, so unfinished input can be restored later.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.AppConfig;

public final class EndpointPrivacyView extends LinearLayout {
    private final CheckBox enabled; private final EditText meters;
    public EndpointPrivacyView(Activity activity, Ui ui, double initial, JSONObject draft, Runnable changed) { super(activity); setOrientation(VERTICAL);
        // A null draft is treated as empty, so both controls fall back to values derived from
        // initial.
        JSONObject state = draft == null ? new JSONObject() : draft;
        // A saved "enabled" flag wins over initial; without one, hiding starts on only when
        // initial is positive.
        enabled= new CheckBox(activity); enabled.setText("Скрыть начало и конец пути"); enabled.setTextSize(16); enabled.setTextColor(Ui.INK); enabled.setChecked(state.optBoolean("enabled", initial>0)); addView(enabled);
        // When no positive distance is given, 200 m is prefilled so that turning hiding on shows a
        // usable value.
        meters=ui.field("Расстояние от старта и финиша, м", state.optString("meters", formatMeters(initial>0 ? initial : AppConfig.Privacy.DEFAULT_ENDPOINT_METERS))); meters.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); meters.setVisibility(enabled.isChecked()?VISIBLE:GONE); addView(meters);
        // The field is hidden while unchecked, matching getMeters, which then returns 0 whatever
        // the text holds.
        enabled.setOnCheckedChangeListener((button,checked)->{meters.setVisibility(checked?VISIBLE:GONE);changed.run();});
        // The callback fires on every text change, including the setText call made by setMeters.
        meters.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){changed.run();}public void afterTextChanged(Editable s){}});
    }
    /** Returns the endpoint hiding distance in meters, or 0 when hiding is off; rejects values outside 0..10000. */
    public double getMeters() { if (!enabled.isChecked()) return 0; try { double value = Double.parseDouble(meters.getText().toString().trim().replace(',', '.')); if (!Double.isFinite(value) || value < 0 || value > AppConfig.Privacy.MAX_ENDPOINT_METERS) throw new NumberFormatException("Endpoint privacy distance outside API bounds=" + value); return value; } catch (NumberFormatException error) { meters.setError("Укажите расстояние от 0 до " + Math.round(AppConfig.Privacy.MAX_ENDPOINT_METERS) + " м"); throw new IllegalArgumentException("Проверьте расстояние скрытия старта и финиша", error); } }
    /** Returns the current control state as draft JSON. */
    public JSONObject collectDraft() throws JSONException { return new JSONObject().put("enabled",enabled.isChecked()).put("meters",meters.getText().toString()); }
    /** Shows the given distance in the controls; a non-positive value turns hiding off. */
    public void setMeters(double value){enabled.setChecked(value>0);meters.setText(formatMeters(value>0?value:AppConfig.Privacy.DEFAULT_ENDPOINT_METERS));}
    /**
     * Enables or disables both controls together, leaving their values and visibility as they are.
     */
    public void setEditable(boolean editable){enabled.setEnabled(editable);meters.setEnabled(editable);}
    /**
     * Whole numbers lose their decimal part, so 200.0 becomes "200" while 150.5 stays "150.5";
     * Locale.ROOT keeps the digits independent of the device locale.
     */
    private static String formatMeters(double value){return value==Math.rint(value)?String.format(Locale.ROOT,"%.0f",value):String.valueOf(value);} }
