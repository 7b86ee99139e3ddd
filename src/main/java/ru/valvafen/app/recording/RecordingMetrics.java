/*
 * Builds Russian user-facing text for average speed, current speed and GPS signal status. The
 * public formatters share hasFreshFix to judge whether the latest accepted fix is recent enough.
 * They also share formatSpeed, which renders rides as km/h and every other sport as pace per
 * kilometer.
 */
package ru.valvafen.app.recording;

import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.Measurements;

public final class RecordingMetrics {
    private RecordingMetrics() {
    }

    public static String formatAverage(String sport, long elapsedMillis, double movingDistanceMeters) {
        if (elapsedMillis <= 0 || !Double.isFinite(movingDistanceMeters) || movingDistanceMeters <= 0) {
            return "Среднее: нет данных";
        }
        // Average speed is distance over elapsed seconds. For example, 5000 m in 1,500,000 ms
        // gives 5000 / 1500 ≈ 3.33 m/s, which is about 12 km/h for a ride or a 300 s/km pace
        // otherwise.
        return formatSpeed(sport, movingDistanceMeters / (elapsedMillis / 1000.0), true);
    }

    public static String formatCurrent(String sport, RecordingTelemetry telemetry, long nowNanos, boolean recording) {
        // A null telemetry is caught by hasFreshFix before signal() is called, so the signal check
        // never runs on null.
        if (!recording || !hasFreshFix(telemetry, nowNanos) || !telemetry.signal().equals("ready")) {
            return "Сейчас: нет данных";
        }
        return formatSpeed(sport, telemetry.speedMetersPerSecond(), false);
    }

    public static String formatSignal(RecordingTelemetry telemetry, long nowNanos, boolean recording) {
        if (!recording) return "GPS на паузе";
        // When no fix has been accepted yet, a "weak" signal is reported as weak and anything else
        // as still searching.
        if (telemetry == null || telemetry.acceptedAtNanos() <= 0) {
            return telemetry != null && telemetry.signal().equals("weak")
                    ? "GPS: слабый сигнал"
                    : "Ищем GPS…";
        }
        if (!hasFreshFix(telemetry, nowNanos)) return "GPS: сигнал потерян, ждём точку";
        if (telemetry.signal().equals("weak")) return "GPS: слабый сигнал";
        return telemetry.accuracyMeters() == null
                ? "GPS найден"
                : "GPS · точность ±" + Measurements.formatSmallDistance(telemetry.accuracyMeters());
    }

    // A fix counts as fresh for up to 15 seconds after it was accepted.
    private static boolean hasFreshFix(RecordingTelemetry telemetry, long nowNanos) {
        // A nowNanos earlier than the accept time is treated as stale rather than as a negative
        // age.
        return telemetry != null
                && telemetry.acceptedAtNanos() > 0
                && nowNanos >= telemetry.acceptedAtNanos()
                && nowNanos - telemetry.acceptedAtNanos() <= AppConfig.Recording.MAX_LOCATION_AGE_NANOS;
    }

    private static String formatSpeed(String sport, Double speedMetersPerSecond, boolean average) {
        String prefix = average ? "Среднее: " : "Сейчас: ";
        if (speedMetersPerSecond == null
                || !Double.isFinite(speedMetersPerSecond)
                || speedMetersPerSecond < 0) {
            return prefix + "нет данных";
        }
        // Rides convert m/s to km/h by multiplying by 3.6; all other sports show pace.
        if (sport.equals("ride")) {
            return prefix + Measurements.formatSpeedFromKmh(speedMetersPerSecond * 3.6);
        }
        // Zero speed, or a pace above Integer.MAX_VALUE seconds, shows a dash with the pace unit
        // instead of a number.
        if (speedMetersPerSecond <= 0 || 1000.0 / speedMetersPerSecond > Integer.MAX_VALUE) {
            return prefix + "— " + Measurements.getPaceUnit();
        }
        return prefix + Measurements.formatPaceSecondsPerKilometer(1000.0 / speedMetersPerSecond);
    }
}
