/*
 * Decides whether a location fix can be used: coordinates and accuracy must be finite and in
 * range, accuracy positive, and the fix no older than maximumAgeMillis on the elapsed-realtime
 * clock.
 */
package ru.valvafen.app.data;

public final class MapLocationRules {
    private MapLocationRules() {
    }

    public static boolean isUsable(
            MapLocationFix fix,
            long elapsedRealtimeNanos,
            long currentElapsedRealtimeNanos,
            long maximumAgeMillis
    ) {
        // Age is cut to whole milliseconds, so 5,999,999 ns counts as 5 ms and passes a 5 ms
        // limit.
        return Double.isFinite(fix.latitude())
                && Double.isFinite(fix.longitude())
                && Double.isFinite(fix.accuracyMeters())
                && Math.abs(fix.latitude()) <= 90
                && Math.abs(fix.longitude()) <= 180
                && fix.accuracyMeters() > 0
                && elapsedRealtimeNanos > 0
                && currentElapsedRealtimeNanos >= elapsedRealtimeNanos
                && maximumAgeMillis >= 0
                && (currentElapsedRealtimeNanos - elapsedRealtimeNanos) / 1_000_000 <= maximumAgeMillis;
    }
}
