package ru.valvafen.app.diagnostics;

/**
 * One log event as captured: time, level, channel, message, optional throwable, deployment details
 * from config, and the emitting thread and calling frame.
 */
public record DiagnosticEventDto(
        String timestamp,
        LogLevel level,
        String channel,
        String message,
        Throwable exception,
        String project,
        String environment,
        String version,
        String apiBaseUrl,
        Integer processId,
        long threadId,
        String threadName,
        StackTraceElement caller
) {
}
