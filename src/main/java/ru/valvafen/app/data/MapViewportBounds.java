/*
 * Turns a camera and viewport size into the geographic bounds of the visible area, and tests
 * whether a coordinate lies within such bounds. calculate converts zoom into pixels per unit
 * square, takes half the viewport in projected units around the center, and unprojects the edges.
 * contains is an inclusive box test to be applied to each returned bound.
 */
package ru.valvafen.app.data;

import java.util.List;

public final class MapViewportBounds {
    private MapViewportBounds() {
    }

    public static List<GeoBounds> calculate(MapCamera camera, int widthPx, int heightPx, double basePx) {
        if (widthPx <= 0 || heightPx <= 0 || !Double.isFinite(basePx) || basePx <= 0
                || !Double.isFinite(camera.centerX()) || !Double.isFinite(camera.centerY())
                || !Float.isFinite(camera.zoom())) {
            throw new IllegalArgumentException("Невозможно определить видимую область карты");
        }
        // Example: zoom 2 with basePx 256 gives 1024 px per unit square, so an 800 px width spans
        // 0.78 units.
        var scale = Math.pow(2.0, camera.zoom()) * basePx;
        var halfWidth = widthPx / (scale * 2.0);
        var halfHeight = heightPx / (scale * 2.0);
        // Y is clamped to [0, 1], so a view past the poles stops at the Mercator limit latitudes;
        // larger Y lies further south.
        var south = MapProjection.unprojectLatitude(Math.min(1.0, camera.centerY() + halfHeight));
        var north = MapProjection.unprojectLatitude(Math.max(0.0, camera.centerY() - halfHeight));
        // A view at least one full world wide covers every longitude.
        if (halfWidth >= 0.5) {
            return List.of(new GeoBounds(south, north, -180.0, 180.0));
        }
        var west = MapProjection.unprojectLongitude(camera.centerX() - halfWidth);
        var east = MapProjection.unprojectLongitude(camera.centerX() + halfWidth);
        // A viewport crossing the antimeridian is split into two bounds.
        return west <= east
                ? List.of(new GeoBounds(south, north, west, east))
                : List.of(new GeoBounds(south, north, west, 180.0), new GeoBounds(south, north, -180.0, east));
    }

    public static boolean contains(GeoBounds bounds, double latitude, double longitude) {
        return latitude >= bounds.south()
                && latitude <= bounds.north()
                && longitude >= bounds.west()
                && longitude <= bounds.east();
    }
}
