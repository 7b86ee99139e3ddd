/*
 * Renders the read-only facts of one entry from its details JSON, choosing rows by the kind
 * string: events, routes, bikes, lost or posts. Surface and difficulty come first, then
 * kind-specific text, maps and a gallery, then buttons for attached entries. Buttons that link to
 * other entries pass an id to the caller's openEntry callback. A saved route snapshot instead
 * opens its own dialog.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.EntryOptions;
import ru.valvafen.app.data.MapMarker;
import ru.valvafen.app.data.Measurements;

/**
 * All child views are added once in the constructor, so showing different details requires a new
 * view.
 */
public final class EntryFactsView extends LinearLayout {
    /**
     * The order of this list sets the order of component rows for bikes.
     */
    private static final List<Component> COMPONENTS = List.of(
        new Component("frame", "Рама"), new Component("fork", "Вилка"),
        new Component("wheels", "Колёса"), new Component("drivetrain", "Трансмиссия"),
        new Component("brakes", "Тормоза"), new Component("other", "Другие компоненты"));

    public EntryFactsView(
        Activity activity, Ui ui, ApiClient api, String kind, JSONObject details, java.util.function.Consumer<String> openEntry
    ) {
        super(activity); setOrientation(VERTICAL);
        // A missing key yields an empty string, which makes addChoice skip the row.
        addChoice(ui, "Покрытие", details.optString("surface"), EntryOptions.SURFACES, EntryOptions.SURFACE_LABELS);
        addChoice(ui, "Сложность", details.optString("difficulty"), EntryOptions.DIFFICULTIES, EntryOptions.DIFFICULTY_LABELS);
        if (kind.equals("events")) {
            // distanceKm is in kilometres and is multiplied into meters for formatDistance, so
            // 12.5 becomes 12500; a null value is skipped.
            if (details.has("distanceKm") && !details.isNull("distanceKm")) addView(ui.text("Дистанция " + Measurements.formatDistance(details.optDouble("distanceKm") * 1000), 16, Ui.INK, false));
            addNumber(ui, "Около", details, "expectedDurationMinutes", "мин");
            // Pace bounds are seconds per kilometre. The row is omitted when both bounds are
            // missing or null, because isNull is true for absent keys.
            String paceRange=range(details,"paceMinSecondsPerKm","paceMaxSecondsPerKm",true); if(!paceRange.isEmpty()) addView(ui.text("Темп: "+paceRange+" "+Measurements.getPaceUnit(),16,Ui.INK,false));
            String speedRange=range(details,"speedMinKmh","speedMaxKmh",false); if(!speedRange.isEmpty()) addView(ui.text("Скорость: "+speedRange+" "+Measurements.getSpeedUnit(),16,Ui.INK,false));
            // Any policy other than "regroup" is shown as each rider keeping their own pace.
            String waiting=details.optString("waitingPolicy"); if(!waiting.isEmpty()) addView(ui.text(waiting.equals("regroup")?"Ждём отстающих":"Каждый своим темпом", 16,Ui.INK,false));
            // The start marker needs both start coordinates, and the finish marker is added only
            // when both finish coordinates exist. The map centres on the start.
            if(details.has("startLatitude")&&details.has("startLongitude")){GeographicMapView preview=new GeographicMapView(activity);List<MapMarker> markers=new java.util.ArrayList<>();markers.add(new MapMarker("start",details.optDouble("startLatitude"),details.optDouble("startLongitude"),"Старт",Ui.BLUE));if(details.has("finishLatitude")&&details.has("finishLongitude"))markers.add(new MapMarker("finish",details.optDouble("finishLatitude"),details.optDouble("finishLongitude"),"Финиш",Ui.ORANGE));preview.setCenter(details.optDouble("startLatitude"),details.optDouble("startLongitude"));preview.setMarkers(markers);addView(ui.text("Место старта и финиша",14,Ui.MUTED,true));addView(preview,new LayoutParams(LayoutParams.MATCH_PARENT,ui.dp(230)));}
        }
        // Route distance is passed in meters as stored, followed by the estimated duration.
        if (kind.equals("routes")) { addView(ui.text("План · " + Measurements.formatDistance(details.optDouble("distanceMeters")), 20, Ui.INK, true)); addNumber(ui,"Около",details,"estimatedDurationMinutes","мин"); }
        if (kind.equals("bikes")) {
            JSONObject components=details.optJSONObject("components");
            // A component row appears only when the components object exists and that field is
            // non-empty.
            for (Component c:COMPONENTS) if(components!=null && !components.optString(c.field()).isEmpty()) addView(ui.text(c.label()+": "+components.optString(c.field()),16,Ui.INK,false));
            if(!details.optString("distinguishingMarks").isEmpty()) addView(ui.text("Особые приметы: "+details.optString("distinguishingMarks"),16,Ui.INK,false));
            // The serial-number photo is shown through a one-item media gallery built from its id.
            if(!details.optString("serialMediaId").isEmpty()){addView(ui.text("Фото серийного номера · только вам",14,Ui.MUTED,true));addView(new MediaGalleryView(activity,ui,api,new JSONArray().put(details.optString("serialMediaId"))));}
        }
        if (kind.equals("lost")) {
            if(!details.optString("publicDistinguishingMarks").isEmpty()) addView(ui.text(details.optString("publicDistinguishingMarks"),16,Ui.INK,false));
            // The last-seen spot is drawn as a single [latitude, longitude] point with waypoints
            // shown, not as a marker.
            if(details.has("lastSeenLatitude")&&details.has("lastSeenLongitude")){GeographicMapView spotMap=new GeographicMapView(activity);spotMap.setShowWaypoints(true);spotMap.setPoints(new JSONArray().put(new JSONArray().put(Double.valueOf(details.optDouble("lastSeenLatitude"))).put(Double.valueOf(details.optDouble("lastSeenLongitude")))));addView(ui.text("Место пропажи, указанное владельцем",14,Ui.MUTED,false));addView(spotMap,new LayoutParams(LayoutParams.MATCH_PARENT,ui.dp(230)));}
        }
        // The attached-activity button needs an activityId that is neither null nor empty.
        if (kind.equals("posts") && !details.isNull("activityId") && !details.optString("activityId").isEmpty()) addView(ui.button("Прикреплённая тренировка", Color.WHITE, () -> openEntry.accept(details.optString("activityId"))));
        JSONObject snapshot = details.optJSONObject("routeSnapshot");
        // A route snapshot, for any kind, takes precedence over a post's routeId link and opens
        // the saved plan version in a dialog.
        if (snapshot != null) addView(ui.button("План · " + snapshot.optString("title") + " · версия " + snapshot.optInt("version"), Color.WHITE, () -> showPlan(activity, ui, snapshot)));
        else if (kind.equals("posts") && !details.isNull("routeId") && !details.optString("routeId").isEmpty()) addView(ui.button("Прикреплённый маршрут", Color.WHITE, () -> openEntry.accept(details.optString("routeId"))));
        JSONArray poiIds = details.optJSONArray("poiIds");
        // id is copied into a loop-local variable so each lambda captures its own value; buttons
        // are numbered from 1.
        for (int index = 0; poiIds != null && index < poiIds.length(); index++) { String id = poiIds.optString(index); addView(ui.button("Место на маршруте " + (index + 1), Color.WHITE, () -> openEntry.accept(id))); }
    }
    /**
     * Looks up the label at the same index in the parallel keys and labels arrays; an unmatched
     * code is shown raw, and with duplicate keys the last match wins.
     */
    private void addChoice(Ui ui,String label,String value,String[] keys,String[] labels){if(value.isEmpty())return; String pretty=value; for(int i=0;i<keys.length;i++)if(keys[i].equals(value))pretty=labels[i]; addView(ui.text(label+": "+pretty,16,Ui.INK,false));}
    /**
     * Only missing or null keys skip the row, so a stored 0 still shows.
     */
    private void addNumber(Ui ui,String label,JSONObject details,String key,String unit){if(details.has(key)&&!details.isNull(key))addView(ui.text(label+" "+number(details.optDouble(key))+" "+unit,16,Ui.INK,false));}
    /** Formats an optional minimum/maximum range as pace or speed; empty when both ends are missing. */
    private static String range(JSONObject details,String minKey,String maxKey,boolean pace){
        String min=details.isNull(minKey)?"":pace?Measurements.formatPaceValueSecondsPerKilometer(details.optDouble(minKey)):Measurements.formatSpeedValueFromKmh(details.optDouble(minKey));
        String max=details.isNull(maxKey)?"":pace?Measurements.formatPaceValueSecondsPerKilometer(details.optDouble(maxKey)):Measurements.formatSpeedValueFromKmh(details.optDouble(maxKey));
        // With one bound the text reads "до max" or "от min"; with both bounds a dash joins them.
        if(min.isEmpty()&&max.isEmpty())return"";return min.isEmpty()?"до "+max:max.isEmpty()?"от "+min:min+"–"+max;
    }
    /**
     * Whole values drop the decimal part, and others keep one digit with the Russian decimal
     * comma, so 45.0 gives "45" and 47.5 gives "47,5".
     */
    private static String number(double value){return String.format(java.util.Locale.forLanguageTag("ru"),value==Math.rint(value)?"%.0f":"%.1f",value);}
    /**
     * Shows the snapshot title and version, plus a map of details.points when present, in a
     * scrollable dialog that has only a close button.
     */
    private static void showPlan(Activity activity, Ui ui, JSONObject snapshot) { LinearLayout content = ui.column(); content.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12)); content.addView(ui.text(snapshot.optString("title") + " · версия " + snapshot.optInt("version"), 20, Ui.INK, true)); JSONObject details = snapshot.optJSONObject("details"); if (details != null && details.optJSONArray("points") != null) { GeographicMapView map = new GeographicMapView(activity); map.setPoints(details.optJSONArray("points")); content.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(350))); } ScrollView view = new ScrollView(activity); view.addView(content); new AlertDialog.Builder(activity).setTitle("Сохранённый план").setView(view).setPositiveButton("Закрыть", null).show(); }
    /** Bike component field name and its display label. */
    private record Component(String field, String label) {}
}
