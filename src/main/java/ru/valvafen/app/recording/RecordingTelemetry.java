/*
 * Snapshot of one track's GPS signal, as returned by RecordingTelemetryStore.find.
 */
package ru.valvafen.app.recording;

public record RecordingTelemetry(
        String trackId,
        String signal,
        long acceptedAtNanos,
        Double speedMetersPerSecond,
        Float accuracyMeters
) {
}
