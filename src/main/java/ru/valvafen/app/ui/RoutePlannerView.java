/*
 * A vertical editor stacks a map, a summary line, undo/close/clear buttons, a reorderable point
 * list, an optional road-routing button and a save button. All edits go to one
 * RouteGeometryEditor. Each change that succeeds invalidates any road request and calls update.
 * update pushes the serialized geometry to the map, rewrites the summary, refreshes the list and
 * button states, and can notify the points listener. Road routing sends the control points to the
 * server. The result is applied only if no later edit, request, session change or detach has
 * happened since it was sent.
 */
package ru.valvafen.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.MapConfig;
import ru.valvafen.app.data.MapPoint;
import ru.valvafen.app.data.MapPointCodec;
import ru.valvafen.app.data.Measurements;
import ru.valvafen.app.data.RouteGeometryEditor;
import ru.valvafen.app.data.RoutePlanState;
import ru.valvafen.app.diagnostics.Log;

/** Tap-to-add route editor on top of the geographic map view. */
public final class RoutePlannerView extends LinearLayout {
    public interface OnSaveListener { void onSave(JSONArray points); }
    public interface OnPointsChangedListener { void onPointsChanged(JSONArray points); }
    /**
     * Holds control points (the user's taps) separately from geometry, which may be a
     * road-following polyline; saving and the map use geometry.
     */
    private final RouteGeometryEditor geometry = new RouteGeometryEditor();
    private final GeographicMapView map;
    private final RoutePointListView pointList;
    private final android.widget.Button undo, closeLoop, clear, routeRoads;
    private final android.widget.Button save;
    private final TextView summary;
    private OnSaveListener saveListener;
    private OnPointsChangedListener pointsListener;
    private ApiClient routingApi;
    private Supplier<String> sportSupplier;
    /**
     * True while a current road request is pending; it disables saving and the routing button.
     */
    private boolean routing;
    /**
     * Incremented by each new road request and by each invalidation; callbacks compare their
     * captured value against it to detect stale responses.
     */
    private long requestGeneration;

    public RoutePlannerView(Context context) { this(context, null); }

    public RoutePlannerView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.SURFACE);
        addView(text("Ручной маршрут", 17, Ui.INK));
        addView(text("Нажимайте на карту, чтобы добавить точки. Линия соединяет их напрямую; проверяйте дороги и доступность пути.", 13, Ui.MUTED));
        map = new GeographicMapView(context);
        map.setShowWaypoints(true);
        // Map taps go straight to addPoint, which throws for out-of-range coordinates.
        map.setOnMapTapListener(this::addPoint);
        LayoutParams mapParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(320));
        mapParams.topMargin = dp(8);
        addView(map, mapParams);
        summary = text("Нет точек", 14, Ui.INK);
        addView(summary);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        undo = button("Отменить", false, this::undoPoint);
        closeLoop = button("Замкнуть", false, this::closeLoop);
        clear = button("Очистить", false, () -> {
            // An empty route does nothing; otherwise the route is cleared only after the user
            // confirms.
            if (geometry.getState().controlPoints().isEmpty()) return;
            new AlertDialog.Builder(getContext())
                .setMessage("Очистить все точки маршрута?")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Очистить", (dialog, which) -> clearPoints())
                .show();
        });
        row.addView(undo, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(closeLoop, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(clear, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
        pointList = new RoutePointListView(context, new RoutePointListView.Host() {
            @Override public void move(int from, int to, long revision) {
                // The list reports the revision it was drawn with, so a move or remove aimed at
                // indices from an older geometry is ignored, as are edits while the view is
                // disabled.
                if (revision == geometry.getRevision() && isEnabled()) movePoint(from, to);
            }
            @Override public void remove(int position, long revision) {
                if (revision == geometry.getRevision() && isEnabled()) removePoint(position);
            }
        });
        addView(pointList);
        routeRoads = button("Построить по дорогам", true, this::routeAlongRoads);
        // Stays hidden until setRoadRouting supplies an API client.
        routeRoads.setVisibility(GONE);
        addView(routeRoads, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        save = button("Сохранить маршрут", true, () -> {
            // Needs at least two geometry points and a listener, the same rule update uses to
            // enable the button.
            if (geometry.getState().geometry().size() >= 2 && saveListener != null) saveListener.onSave(getPoints());
        });
        LayoutParams saveParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); saveParams.topMargin = dp(8); addView(save, saveParams);
        // Starts without fitting the map or notifying, which disables the buttons that need
        // points.
        update(false, false);
    }

    /**
     * Converts dp to pixels and rounds; for example, at density 2.75, dp(320) gives 880.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4)); return view;
    }
    private android.widget.Button button(String label, boolean primary, Runnable action) {
        android.widget.Button button = new android.widget.Button(getContext());
        button.setText(label); new Ui(getContext()).styleButton(button, primary ? Ui.BLUE : Color.WHITE);
        button.setPadding(dp(4), dp(4), dp(4), dp(4)); button.setOnClickListener(view -> action.run()); return button;
    }

    /** Exposed so owners can wire their own map interactions. */
    public GeographicMapView getMapView() { return map; }
    public void setMapConfig(MapConfig mapConfig) { map.setMapConfig(mapConfig); }
    public void setCenter(double latitude, double longitude) { map.setCenter(latitude, longitude); }
    public void setCenter(double latitude, double longitude, float zoomLevel) { map.setCenter(latitude, longitude, zoomLevel); }

    /** Loads an existing route, replacing the current points. */
    public void setPoints(JSONArray points) {
        // Decoding runs before invalidation, so input that fails to decode leaves the current
        // route and any pending request untouched.
        List<MapPoint> parsed = MapPointCodec.decode(points);
        invalidateRoadRequest();
        geometry.replace(parsed);
        // Fits the map to the loaded route but does not notify, so loading a route is not reported
        // as an edit.
        update(true, false);
    }

    /** Serializes the current route geometry. */
    public JSONArray getPoints() { return MapPointCodec.encode(geometry.getState().geometry()); }

    /**
     * Shows the button that converts the explicit user points into a road-following
     * polyline via the server's routing endpoint.
     */
    public void setRoadRouting(ApiClient api, Supplier<String> sportCode) {
        // The update refreshes the enabled state of the button that has just become visible.
        routingApi = api; sportSupplier = sportCode; routeRoads.setVisibility(VISIBLE); update(false, false);
    }

    private void routeAlongRoads() {
        // Allows one request at a time and needs an API client and at least two control points.
        if (routing || routingApi == null || geometry.getState().controlPoints().size() < 2) return;
        List<MapPoint> waypoints = geometry.getState().controlPoints();
        // When there are more control points than the configured maximum, an explanation is shown
        // and nothing is sent.
        if (waypoints.size() > AppConfig.RoutePlanner.MAX_ROAD_CONTROL_POINTS) {
            new AlertDialog.Builder(getContext()).setMessage("Для построения по дорогам используйте до 25 опорных точек. Импортированный GPX можно сохранить как есть.")
                .setPositiveButton("Понятно", null).show();
            return;
        }
        JSONObject body = new JSONObject(); JSONArray points = new JSONArray();
        for (MapPoint point : waypoints) {
            // Each waypoint becomes a [latitude, longitude] pair, for example [[10.5, 20.25],
            // [10.6, 20.3]].
            points.put(new JSONArray(List.of(point.latitude(), point.longitude())));
        }
        try { body.put("sport", sportSupplier.get()); body.put("waypoints", points); }
        catch (org.json.JSONException exception) {
            Log.e("VmesteRoute", "Cannot prepare routing coordinates=" + points, exception);
            new AlertDialog.Builder(getContext()).setMessage("Не удалось подготовить точки").setPositiveButton("Понятно", null).show();
            return;
        }
        // The captured revision lets the editor reject a result computed for older points.
        // Incrementing the generation makes any earlier response stale. The captured session lets
        // a result be dropped if the signed-in account has changed.
        long revision = geometry.getRevision();
        long generation = ++requestGeneration;
        ApiClient.Session account = routingApi.captureSession();
        // Set before sending, so save and routing stay disabled while waiting.
        routing = true; update(false, false);
        routingApi.request("POST", "/routing", body, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                // A stale result returns without touching routing or the geometry.
                if (!isRoadRequestCurrent(generation, account)) {
                    Log.i("VmesteRoute", "Ignoring obsolete road result request=" + generation
                        + " currentRequest=" + requestGeneration + " revision=" + revision
                        + " currentRevision=" + geometry.getRevision()
                        + " attached=" + isAttachedToWindow() + " account=" + account
                        + " response=" + response);
                    return;
                }
                routing = false;
                try {
                    List<MapPoint> routed = MapPointCodec.decode(response.optJSONArray("points"));
                    // If the editor rejects the result, the view only refreshes to re-enable the
                    // buttons; if it accepts, the map fits to the routed line and the listener is
                    // notified.
                    if (!geometry.applyRoadResult(revision, waypoints, routed)) { update(false, false); return; }
                    update(true, true);
                } catch (RuntimeException exception) {
                    Log.e("VmesteRoute", "Cannot apply road geometry revision=" + revision
                        + " waypoints=" + waypoints + " response=" + response, exception);
                    // Calls this callback's own fail. The request is still current at this point,
                    // so the error dialog is shown.
                    fail("Не удалось прочитать путь. Ваши точки сохранены.");
                }
            }
            @Override public void fail(String message) {
                if (!isRoadRequestCurrent(generation, account)) {
                    Log.i("VmesteRoute", "Ignoring obsolete road failure request=" + generation
                        + " currentRequest=" + requestGeneration + " revision=" + revision
                        + " currentRevision=" + geometry.getRevision()
                        + " attached=" + isAttachedToWindow() + " account=" + account
                        + " error=" + message);
                    return;
                }
                // Clears the pending state and refreshes before the error dialog is shown.
                routing = false; update(false, false); if (isAttachedToWindow()) new AlertDialog.Builder(getContext()).setTitle("Не удалось построить путь").setMessage(message).setPositiveButton("Понятно", null).show();
            }
        });
    }

    /**
     * A request counts as current only if nothing newer has started or been invalidated, an API
     * client is still set, the session matches and the view is attached.
     */
    private boolean isRoadRequestCurrent(long generation, ApiClient.Session account) {
        return generation == requestGeneration && routingApi != null
            && account.equals(routingApi.captureSession()) && isAttachedToWindow();
    }

    /**
     * Bumping the generation turns any in-flight response stale; routing is cleared so the next
     * update re-enables the buttons.
     */
    private void invalidateRoadRequest() { requestGeneration++; routing = false; }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); update(false, false); }
    /**
     * A response that arrives after detach is ignored.
     */
    @Override protected void onDetachedFromWindow() { invalidateRoadRequest(); super.onDetachedFromWindow(); }

    /**
     * Whether save is enabled depends on a listener being set, so the buttons are refreshed.
     */
    public void setOnSaveListener(OnSaveListener listener) { saveListener = listener; update(false, false); }
    /**
     * Does not fire immediately; only later edits notify the listener.
     */
    public void setOnPointsChangedListener(OnPointsChangedListener listener) { pointsListener = listener; }
    public void setSaveButtonVisible(boolean visible) { save.setVisibility(visible ? VISIBLE : GONE); }

    /** Adds a validated point to the end of the route. */
    public void addPoint(double latitude, double longitude) {
        // Rejects NaN, infinite or out-of-range values; a latitude of 90 is accepted and 91
        // throws.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
            || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("Некорректная точка маршрута");
        }
        // At 50000 control points the tap is refused with a summary message, which the next update
        // replaces.
        if (geometry.getState().controlPoints().size() >= 50000) {
            summary.setText("Достигнут предел: 50000 точек");
            return;
        }
        invalidateRoadRequest();
        geometry.append(latitude, longitude);
        update(false, true);
    }

    /**
     * Invalidation and notification happen only when the editor reports a change.
     */
    public void undoPoint() { if (geometry.undo()) { invalidateRoadRequest(); update(false, true); } }
    public void closeLoop() { if (geometry.closeLoop()) { invalidateRoadRequest(); update(false, true); } }
    public void clearPoints() {
        if (geometry.clear()) {
            invalidateRoadRequest();
            update(false, true);
        }
    }

    public void movePoint(int from, int to) {
        if (geometry.move(from, to)) {
            invalidateRoadRequest();
            update(false, true);
        }
    }

    /**
     * Unlike the other edits, this invalidates and notifies without checking any result from the
     * editor.
     */
    public void removePoint(int index) {
        geometry.remove(index);
        invalidateRoadRequest();
        update(false, true);
    }

    public double getDistanceMeters() { return geometry.calculateDistance(); }

    /**
     * fitToPoints zooms the map to the route; notifyChange sends the serialized geometry to the
     * points listener.
     */
    private void update(boolean fitToPoints, boolean notifyChange) {
        map.setPoints(getPoints(), fitToPoints);
        RoutePlanState state = geometry.getState();
        summary.setText(state.controlPoints().isEmpty()
            ? "Добавьте старт на карте"
            : String.format(Locale.forLanguageTag("ru"), "%d точек · %s%s%s", state.controlPoints().size(), Measurements.formatDistance(getDistanceMeters()), state.routed() ? " по дорогам" : " по прямым отрезкам", geometry.isClosed() ? " · круг" : ""));
        // Passes the revision so that the list's move and remove callbacks can be checked against
        // it.
        pointList.showPoints(state.controlPoints(), geometry.getRevision());
        undo.setEnabled(geometry.canUndo()); clear.setEnabled(!state.controlPoints().isEmpty());
        // Closing the loop needs at least three control points, room below the cap, and a route
        // that is not already closed.
        closeLoop.setEnabled(state.controlPoints().size() >= 3
            && state.controlPoints().size() < 50000
            && !geometry.isClosed());
        // Uses the geometry size rather than the control points, since a routed line is what gets
        // saved.
        save.setEnabled(state.geometry().size() >= 2 && saveListener != null && !routing);
        routeRoads.setEnabled(state.controlPoints().size() >= 2 && !routing);
        routeRoads.setText(routing ? "Строим путь…" : "Построить по дорогам");
        if (notifyChange && pointsListener != null) pointsListener.onPointsChanged(getPoints());
    }
}
