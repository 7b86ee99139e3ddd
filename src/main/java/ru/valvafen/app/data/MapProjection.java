/*
 * Does projection math on the unit square and measures route lengths. projectX and projectY map
 * degrees into the square, with longitude wrapped and latitude clamped so Y stays in range, and
 * the unproject methods reverse them. calculateDistance sums haversine distances between
 * consecutive points of the same segment.
 */
package ru.valvafen.app.data;

import java.util.List;

// Web Mercator projection into the unit square [0, 1] x [0, 1].
public final class MapProjection {
    /**
     * Clamping to this latitude keeps projected Y inside [0, 1].
     */
    public static final double MAX_LATITUDE = 85.05112878;

    private MapProjection() {
    }

    public static double clampLatitude(double latitude) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }

    public static double wrapLongitude(double longitude) {
        // The double modulo also handles negatives: -190 gives ((-10 % 360) + 360) % 360 - 180 =
        // 170, and 180 maps to -180.
        return ((((longitude + 180.0) % 360.0) + 360.0) % 360.0) - 180.0;
    }

    public static double projectX(double longitude) {
        return (wrapLongitude(longitude) + 180.0) / 360.0;
    }

    public static double projectY(double latitude) {
        var radians = Math.toRadians(clampLatitude(latitude));
        // Y grows southward: the equator gives 0.5 and MAX_LATITUDE gives 0.
        return (1.0 - Math.log(Math.tan(radians) + 1.0 / Math.cos(radians)) / Math.PI) / 2.0;
    }

    public static double unprojectLatitude(double y) {
        // Reverses projectY; y 0.5 gives 0 degrees and y 1 gives -MAX_LATITUDE.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    public static double unprojectLongitude(double x) {
        return wrapLongitude(x * 360.0 - 180.0);
    }

    // Shortest signed difference in projected X, in the range [-0.5, 0.5).
    public static double wrapDelta(double value) {
        // Example: 0.9 becomes 0.9 - floor(1.4) = -0.1, the shorter way across the antimeridian.
        return value - Math.floor(value + 0.5);
    }

    // Haversine distance in meters.
    public static double distance(MapPoint first, MapPoint second) {
        var deltaLatitude = Math.toRadians(second.latitude() - first.latitude());
        var deltaLongitude = Math.toRadians(second.longitude() - first.longitude());
        var a = Math.pow(Math.sin(deltaLatitude / 2.0), 2.0)
                + Math.cos(Math.toRadians(first.latitude()))
                * Math.cos(Math.toRadians(second.latitude()))
                * Math.pow(Math.sin(deltaLongitude / 2.0), 2.0);
        // Uses an Earth radius of 6,371 km; max(0, ...) stops rounding from making a just above 1
        // yield a NaN root.
        return 6_371_000.0 * 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0.0, 1.0 - a)));
    }

    public static double calculateDistance(List<MapPoint> points) {
        var result = 0.0;
        for (var index = 1; index < points.size(); index++) {
            var previous = points.get(index - 1);
            var current = points.get(index);
            // Only neighbours in list order are paired, so a jump between segments adds nothing.
            if (previous.segment() == current.segment()) {
                result += distance(previous, current);
            }
        }
        return result;
    }
}
