/*
 * Holds one parsed GPX track: its points, timing, timestamped point count and source hash.
 */
package ru.valvafen.app.data;

import java.time.Instant;
import java.util.List;

public record GpxActivityDto(
        List<MapPoint> points,
        Double durationSeconds,
        Instant startedAt,
        int timestampedPoints,
        String sourceSha256
) {}
