/*
 * Chooses a camera that frames a list of route points inside a viewport of given pixel size and
 * density. Each point is projected with MapProjection, the bounding box is taken with X unwrapped
 * around the first point, the box is padded, and the scale that fits it is turned into a clamped
 * zoom. When requested, points that are alone in their segment are left out of the framing, using
 * the same per-segment counts that countIsolatedPoints checks.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapCameraFitter {
    private MapCameraFitter() {
    }

    /**
     * Maps each segment number to how many points carry it; points of one segment add up even when
     * they are not adjacent in the list.
     */
    private static Map<Integer, Integer> countSegments(List<MapPoint> points) {
        var counts = new HashMap<Integer, Integer>();
        for (var point : points) {
            counts.put(point.segment(), counts.getOrDefault(point.segment(), 0) + 1);
        }
        return counts;
    }

    // Counts single-point segments, but only when at least one segment forms a real path.
    public static int countIsolatedPoints(List<MapPoint> points) {
        var counts = countSegments(points);
        var hasRoute = false;
        for (var count : counts.values()) {
            hasRoute = hasRoute || count > 1;
        }
        if (!hasRoute) {
            return 0;
        }
        var result = 0;
        for (var count : counts.values()) {
            if (count == 1) {
                result++;
            }
        }
        return result;
    }

    public static MapCamera fit(
            List<MapPoint> source,
            double widthPx,
            double heightPx,
            double density,
            boolean showIsolatedPoints
    ) {
        // Rejects empty input and nonpositive sizes or density before any point is read or divided
        // by.
        if (source.isEmpty() || widthPx <= 0.0 || heightPx <= 0.0 || density <= 0.0) {
            throw new IllegalArgumentException("Не заданы точки или размеры карты");
        }
        var points = source;
        // Filtering runs only when countIsolatedPoints is above zero, which requires some segment
        // with more than one point, so the filtered list is never empty.
        if (!showIsolatedPoints && countIsolatedPoints(source) > 0) {
            var counts = countSegments(source);
            points = new ArrayList<MapPoint>();
            for (var point : source) {
                if (counts.get(point.segment()) > 1) {
                    points.add(point);
                }
            }
        }
        var firstX = MapProjection.projectX(points.get(0).longitude());
        var x0 = firstX;
        var x1 = firstX;
        // Y bounds start inverted so the first point sets both of them.
        var y0 = 1.0;
        var y1 = 0.0;
        // X coordinates are unwrapped relative to the first point so routes crossing the antimeridian stay compact.
        for (var point : points) {
            var x = firstX + MapProjection.wrapDelta(MapProjection.projectX(point.longitude()) - firstX);
            var y = MapProjection.projectY(point.latitude());
            x0 = Math.min(x0, x);
            x1 = Math.max(x1, x);
            y0 = Math.min(y0, y);
            y1 = Math.max(y1, y);
        }
        // Padding is 24 and 20 times density, capped at 12% of the width and 18% of the height.
        var paddingX = Math.min(24.0 * density, widthPx * 0.12);
        var paddingY = Math.min(20.0 * density, heightPx * 0.18);
        // The smaller axis scale wins so both extents fit; the 1e-8 floor turns a single point or
        // a flat route into a huge scale instead of a division by zero.
        var scale = Math.min(
                (widthPx - paddingX * 2.0) / Math.max(1e-8, x1 - x0),
                (heightPx - paddingY * 2.0) / Math.max(1e-8, y1 - y0)
        );
        // Scale is pixels per unit square, so log2(scale / (256 * density)) is the zoom; for
        // example density 1 and scale 1024 give 2, and the result is clamped to 0..19.
        var zoom = (float) Math.max(
                0.0,
                Math.min(19.0, Math.log(scale / (256.0 * density)) / Math.log(2.0))
        );
        var centerX = (x0 + x1) / 2.0;
        // Subtracting the floor brings an unwrapped center back into [0, 1); for example 1.02
        // becomes about 0.02.
        return new MapCamera(centerX - Math.floor(centerX), (y0 + y1) / 2.0, zoom);
    }
}
