/*
 * Holds an editable route plan with a bounded undo history and a revision counter that rises on
 * every change, including replace and undo. Each manual edit builds a new control-point list,
 * validates it through createManual, pushes the old state and installs the new one, so geometry
 * equals the control points and routed is false. applyRoadResult is an optimistic commit: geometry
 * computed from a revision and control-point snapshot is dropped if either no longer matches.
 * replace also wipes the undo history.
 */
package ru.valvafen.app.data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public final class RouteGeometryEditor {
    /**
     * Cap on the point count, checked by copyPoints, append and closeLoop.
     */
    private static final int MAX_ROUTE_POINTS = 50_000;

    /**
     * Oldest state at the front and newest at the back; undo pops from the back.
     */
    private final Deque<RoutePlanState> history = new ArrayDeque<>();
    private RoutePlanState state = createManual(Collections.emptyList());
    /**
     * Starts at 0 and only increases, so a snapshot taken before any change is detectably stale.
     */
    private long revision;

    public RoutePlanState getState() {
        return state;
    }

    public long getRevision() {
        return revision;
    }

    public void replace(List<MapPoint> points) {
        // Validates before clearing history, so a rejected list leaves state and history
        // untouched.
        RoutePlanState candidate = createManual(points);
        history.clear();
        state = candidate;
        revision++;
    }

    public void append(double latitude, double longitude) {
        List<MapPoint> current = state.controlPoints();
        if (current.size() >= MAX_ROUTE_POINTS) {
            throw new IllegalArgumentException("Достигнут предел точек маршрута");
        }
        // The new point joins the last point's segment, or segment 0 on an empty route, with time
        // 0.
        int segment = current.isEmpty() ? 0 : current.get(current.size() - 1).segment();
        List<MapPoint> next = new ArrayList<>(current);
        next.add(new MapPoint(latitude, longitude, 0d, segment));
        applyManual(next);
    }

    public boolean move(int fromIndex, int toIndex) {
        List<MapPoint> current = state.controlPoints();
        // Both indices refer to the current list, so toIndex must be below its size.
        requireIndex(current, fromIndex);
        requireIndex(current, toIndex);
        if (fromIndex == toIndex) {
            return false;
        }
        List<MapPoint> next = new ArrayList<>(current);
        // Removing first and then inserting puts the point at toIndex in the final list, for
        // example [A,B,C] with move(0,2) gives [B,C,A].
        MapPoint moved = next.remove(fromIndex);
        next.add(toIndex, moved);
        applyManual(next);
        return true;
    }

    public void remove(int index) {
        List<MapPoint> next = new ArrayList<>(state.controlPoints());
        requireIndex(next, index);
        next.remove(index);
        applyManual(next);
    }

    public boolean closeLoop() {
        List<MapPoint> current = state.controlPoints();
        // Closing appends a copy of the first point, which needs at least three points, room for
        // one more, and a route that is not already closed.
        if (current.size() < 3 || current.size() >= MAX_ROUTE_POINTS || isClosed()) {
            return false;
        }
        MapPoint first = current.get(0);
        int segment = current.get(current.size() - 1).segment();
        List<MapPoint> next = new ArrayList<>(current);
        next.add(new MapPoint(first.latitude(), first.longitude(), 0d, segment));
        applyManual(next);
        return true;
    }

    public boolean clear() {
        if (state.controlPoints().isEmpty()) {
            return false;
        }
        applyManual(Collections.emptyList());
        return true;
    }

    public boolean canUndo() {
        return !history.isEmpty();
    }

    public boolean undo() {
        if (history.isEmpty()) {
            return false;
        }
        state = history.removeLast();
        revision++;
        return true;
    }

    public boolean applyRoadResult(
            long expectedRevision,
            List<MapPoint> expectedControlPoints,
            List<MapPoint> geometry
    ) {
        // A revision or control-point mismatch means the route was edited after the snapshot, so
        // the result is ignored without throwing.
        if (expectedRevision != revision
                || !state.controlPoints().equals(expectedControlPoints)) {
            return false;
        }
        List<MapPoint> roadGeometry = copyPoints(geometry);
        // These checks run before remember, so a rejected result leaves state and history
        // unchanged.
        if (roadGeometry.size() < 2 || expectedControlPoints.size() < 2
                || expectedControlPoints.size() > AppConfig.RoutePlanner.MAX_ROAD_CONTROL_POINTS) {
            throw new IllegalArgumentException("Дорожный путь должен содержать минимум две точки");
        }
        remember();
        // Control points are kept beside the road geometry, so the next manual edit restarts from
        // them and discards the routed geometry.
        state = new RoutePlanState(roadGeometry, List.copyOf(expectedControlPoints), true);
        revision++;
        return true;
    }

    public boolean isClosed() {
        List<MapPoint> path = state.controlPoints();
        // Tested on control points, not road geometry: closed when the first and last are less
        // than 1 apart by MapProjection.distance.
        return path.size() >= 3
                && MapProjection.distance(path.get(0), path.get(path.size() - 1)) < 1d;
    }

    public double calculateDistance() {
        return MapProjection.calculateDistance(state.geometry());
    }

    private void applyManual(List<MapPoint> candidateControls) {
        // Built before remember, so invalid input throws before history is touched.
        RoutePlanState next = createManual(candidateControls);
        remember();
        state = next;
        revision++;
    }

    private void remember() {
        history.addLast(state);
        // Drops the oldest entries once the history exceeds UNDO_LIMIT.
        while (history.size() > AppConfig.RoutePlanner.UNDO_LIMIT) {
            history.removeFirst();
        }
    }

    private static RoutePlanState createManual(List<MapPoint> points) {
        List<MapPoint> copy = copyPoints(points);
        // Geometry and control points share one list, which marks an unrouted plan.
        return new RoutePlanState(copy, copy, false);
    }

    private static List<MapPoint> copyPoints(List<MapPoint> input) {
        if (input.size() > MAX_ROUTE_POINTS) {
            throw new IllegalArgumentException(
                    "В маршруте слишком много точек: " + input.size()
            );
        }
        for (MapPoint point : input) {
            // Rejects null points, non-finite values, latitude beyond ±90, longitude beyond ±180,
            // negative time and negative segment.
            if (point == null
                    || !Double.isFinite(point.latitude())
                    || !Double.isFinite(point.longitude())
                    || !Double.isFinite(point.timeSeconds())
                    || Math.abs(point.latitude()) > 90d
                    || Math.abs(point.longitude()) > 180d
                    || point.timeSeconds() < 0d
                    || point.segment() < 0) {
                throw new IllegalArgumentException(
                        "Некорректная точка планового пути: " + point
                );
            }
        }
        return List.copyOf(input);
    }

    private static void requireIndex(List<MapPoint> points, int index) {
        if (index < 0 || index >= points.size()) {
            throw new IllegalArgumentException(
                    "Точка маршрута не найдена: index="
                            + index
                            + " count="
                            + points.size()
            );
        }
    }
}
