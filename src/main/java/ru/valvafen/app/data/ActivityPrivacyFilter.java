/*
 * Builds a public copy of a recorded track by dropping every point within the given radius of the
 * track's first or last point, or inside any privacy zone. Kept points are copied into new
 * MapPoint objects with rewritten segment numbers, so each run of hidden points splits the public
 * track into separate pieces.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.List;

public final class ActivityPrivacyFilter {
    private ActivityPrivacyFilter() {
    }

    public static List<MapPoint> hidePrivatePoints(
            List<MapPoint> trackPoints,
            double endpointRadiusMeters,
            List<PrivacyZone> hiddenZones
    ) {
        List<MapPoint> publicPoints = new ArrayList<>();
        if (trackPoints.isEmpty()) {
            return publicPoints;
        }
        // A positive radius always hides the first and last points, since their distance to
        // themselves is zero, so a track of one or two points would come out empty anyway.
        if (endpointRadiusMeters > 0 && trackPoints.size() < 3) {
            return publicPoints;
        }
        MapPoint startPoint = trackPoints.get(0);
        MapPoint finishPoint = trackPoints.get(trackPoints.size() - 1);
        boolean erasedPoint = false;
        MapPoint previousPublicPoint = null;
        int publicSegment = 0;
        for (MapPoint trackPoint : trackPoints) {
            boolean hiddenPoint = false;
            if (endpointRadiusMeters > 0) {
                // The comparison is strict, so a point exactly at the radius stays public; a
                // radius of zero or less turns this check off.
                hiddenPoint = MapProjection.distance(startPoint, trackPoint) < endpointRadiusMeters
                        || MapProjection.distance(finishPoint, trackPoint) < endpointRadiusMeters;
            }
            for (PrivacyZone hiddenZone : hiddenZones) {
                MapPoint hiddenCenter = new MapPoint(
                        hiddenZone.latitude(),
                        hiddenZone.longitude(),
                        0,
                        0
                );
                hiddenPoint |= MapProjection.distance(hiddenCenter, trackPoint)
                        < hiddenZone.radiusMeters();
            }
            if (hiddenPoint) {
                erasedPoint = true;
                continue;
            }
            // A new segment starts after a hidden gap or where the source track changed segment.
            if (previousPublicPoint != null
                    && (erasedPoint || previousPublicPoint.segment() != trackPoint.segment())) {
                // Example: source points A, B, C, D and E, all in segment 0, with C hidden, give A
                // and B in segment 0 and D and E in segment 1.
                publicSegment++;
            }
            publicPoints.add(new MapPoint(
                    trackPoint.latitude(),
                    trackPoint.longitude(),
                    trackPoint.timeSeconds(),
                    publicSegment
            ));
            previousPublicPoint = trackPoint;
            erasedPoint = false;
        }
        return publicPoints;
    }
}
