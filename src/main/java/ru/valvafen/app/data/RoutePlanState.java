package ru.valvafen.app.data;

import java.util.List;

/**
 * Route plan snapshot: drawn geometry, its control points, and whether the geometry was
 * road-routed.
 */
public record RoutePlanState(
        List<MapPoint> geometry,
        List<MapPoint> controlPoints,
        boolean routed
) {
}
