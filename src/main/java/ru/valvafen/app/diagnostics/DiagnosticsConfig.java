/*
 * Immutable settings for diagnostic records and rotated JSONL files; JsonlFileSink.prepare checks
 * the file limits.
 */
package ru.valvafen.app.diagnostics;

public record DiagnosticsConfig(
        String project,
        String environment,
        String version,
        String apiBaseUrl,
        Integer processId,
        String filePrefix,
        long maxFileBytes,
        int maxRetainedFiles,
        long maxArchiveAgeMillis
) {
}
