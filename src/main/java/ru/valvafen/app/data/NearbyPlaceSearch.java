/*
 * Builds the latitude/longitude boxes and request paths for a nearby-place query, and decides
 * whether a place lies inside the query circle. createBounds yields one or two boxes, and
 * buildPath is called per box and page offset. isWithinRadius then filters results by true
 * distance, since a box covers more area than the circle.
 */
package ru.valvafen.app.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class NearbyPlaceSearch {
    private static final double EARTH_RADIUS_METERS = 6_371_000.0;

    private NearbyPlaceSearch() {
        // Static utility.
    }

    public static List<GeoBounds> createBounds(double latitude, double longitude, double radiusMeters) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || !Double.isFinite(radiusMeters)
                || Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0 || radiusMeters <= 0.0) {
            throw new IllegalArgumentException("Invalid nearby place query latitude=" + latitude
                    + " longitude=" + longitude + " radiusMeters=" + radiusMeters);
        }
        // Radius as an angle on a spherical Earth: 111195 m is about 0.01745 rad, or 1.0 degree,
        // giving south -1 and north 1 at latitude 0.
        double angularRadius = radiusMeters / EARTH_RADIUS_METERS;
        double latitudeRad = Math.toRadians(latitude);
        double south = Math.max(-90.0, latitude - Math.toDegrees(angularRadius));
        double north = Math.min(90.0, latitude + Math.toDegrees(angularRadius));
        // When the circle reaches a pole, every longitude is inside, so one full-width band is
        // returned.
        if (south <= -90.0 || north >= 90.0) {
            return List.of(new GeoBounds(south, north, -180.0, 180.0));
        }
        // The longitude half-width grows toward the poles as 1/cos(latitude). Clamping to 1 keeps
        // asin defined and caps the half-width at 90 degrees. At latitude 0 with the 1-degree
        // radius above, the half-width is 1 degree.
        double deltaLongitude = Math.toDegrees(Math.asin(Math.min(1.0,
                Math.sin(angularRadius) / Math.cos(latitudeRad))));
        double west = MapProjection.wrapLongitude(longitude - deltaLongitude);
        double east = MapProjection.wrapLongitude(longitude + deltaLongitude);
        // A wrapped west above the wrapped east means the box crosses ±180, so it is split into
        // two boxes that meet there.
        if (west > east) {
            return List.of(new GeoBounds(south, north, west, 180.0), new GeoBounds(south, north, -180.0, east));
        }
        return List.of(new GeoBounds(south, north, west, east));
    }

    public static String buildPath(GeoBounds bounds, String category, int offset) {
        try {
            return "/places?limit=" + AppConfig.Places.DUPLICATE_PAGE_SIZE
                    + "&offset=" + offset
                    + "&south=" + bounds.south() + "&north=" + bounds.north()
                    + "&west=" + bounds.west() + "&east=" + bounds.east()
                    + "&category=" + URLEncoder.encode(category, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 encoder unavailable", exception);
        }
    }

    public static boolean isWithinRadius(
            double queryLatitude,
            double queryLongitude,
            double placeLatitude,
            double placeLongitude,
            double radiusMeters) {
        return MapProjection.distance(
                new MapPoint(queryLatitude, queryLongitude, 0.0, 0),
                new MapPoint(placeLatitude, placeLongitude, 0.0, 0)) <= radiusMeters;
    }
}
