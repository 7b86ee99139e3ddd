/*
 * Builds a closed polygon that approximates a circle of the zone's radius on a spherical Earth, so
 * a privacy zone can be drawn on a map. The center and radius are checked first. Each of the
 * evenly spaced bearings then gets a destination point, computed from 3D unit vectors for the
 * center and its local north and east directions. The vertices are converted back to latitude and
 * longitude.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.List;

public final class PrivacyZoneGeometry {
    /**
     * Number of distinct vertices; the returned list has one more, because the first point is
     * repeated to close the ring.
     */
    private static final int CIRCLE_SIDES = 64;
    private static final double EARTH_RADIUS_METERS = 6_371_000.0;

    private PrivacyZoneGeometry() {}

    public static List<MapPoint> createBoundary(PrivacyZone zone) {
        if (!Double.isFinite(zone.latitude()) || !Double.isFinite(zone.longitude())
                || !Double.isFinite(zone.radiusMeters())
                || Math.abs(zone.latitude()) > 90.0 || Math.abs(zone.longitude()) > 180.0
                || zone.radiusMeters() < AppConfig.Privacy.MIN_ZONE_METERS
                || zone.radiusMeters() > AppConfig.Privacy.MAX_ZONE_METERS) {
            throw new IllegalArgumentException("Invalid private map circle=" + zone);
        }
        List<MapPoint> boundary = new ArrayList<>();
        double latitude = Math.toRadians(zone.latitude());
        double longitude = Math.toRadians(zone.longitude());
        // Turns arc length into an angle in radians; for example 500 m gives 500 / 6,371,000 ≈
        // 7.85e-5 rad.
        double angularDistance = zone.radiusMeters() / EARTH_RADIUS_METERS;
        double centerX = Math.cos(latitude) * Math.cos(longitude);
        double centerY = Math.cos(latitude) * Math.sin(longitude);
        double centerZ = Math.sin(latitude);
        // The north tangent at the center points toward the pole along the meridian; the east
        // tangent below has no z part, so it needs no z variable.
        double northX = -Math.sin(latitude) * Math.cos(longitude);
        double northY = -Math.sin(latitude) * Math.sin(longitude);
        double northZ = Math.cos(latitude);
        double eastX = -Math.sin(longitude);
        double eastY = Math.cos(longitude);
        double cosDistance = Math.cos(angularDistance);
        double sinDistance = Math.sin(angularDistance);
        for (int index = 0; index < CIRCLE_SIDES; index++) {
            double bearing = 2.0 * Math.PI * index / CIRCLE_SIDES;
            double cosBearing = Math.cos(bearing);
            double sinBearing = Math.sin(bearing);
            // Moves along the great circle from the center toward the bearing: cos(d) times the
            // center plus sin(d) times the tangent direction (north·cos b + east·sin b).
            double x = centerX * cosDistance + (northX * cosBearing + eastX * sinBearing) * sinDistance;
            double y = centerY * cosDistance + (northY * cosBearing + eastY * sinBearing) * sinDistance;
            // The east term drops out here because the east vector's z component is zero.
            double z = centerZ * cosDistance + sinDistance * cosBearing * northZ;
            // Latitude is the angle between z and the point's distance from the axis; longitude is
            // wrapped back into range after atan2.
            double pointLatitude = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
            double pointLongitude = MapProjection.wrapLongitude(Math.toDegrees(Math.atan2(y, x)));
            boundary.add(new MapPoint(pointLatitude, pointLongitude, 0.0, 0));
        }
        // Repeats the first vertex so the ring is closed, giving 65 points in total.
        boundary.add(boundary.get(0));
        return List.copyOf(boundary);
    }
}
