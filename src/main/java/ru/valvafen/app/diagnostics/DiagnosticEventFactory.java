/*
 * Builds a DiagnosticEventDto for the current thread, stamped with the current instant. Project,
 * environment, version, API base URL and process id come from the config. With no config, a fixed
 * project name and nulls are used. The caller is found in the current thread's stack trace by
 * locating the outermost logging frame and taking the next frame after it.
 */
package ru.valvafen.app.diagnostics;

import java.time.Instant;

public final class DiagnosticEventFactory {
    public DiagnosticEventDto create(
            LogLevel level,
            String channel,
            String message,
            Throwable exception,
            DiagnosticsConfig config
    ) {
        Thread thread = Thread.currentThread();
        StackTraceElement[] stack = thread.getStackTrace();
        return new DiagnosticEventDto(
                Instant.now().toString(),
                level,
                channel,
                message,
                exception,
                config == null ? "vmeste-android" : config.project(),
                config == null ? null : config.environment(),
                config == null ? null : config.version(),
                config == null ? null : config.apiBaseUrl(),
                config == null ? null : config.processId(),
                thread.getId(),
                thread.getName(),
                findCaller(stack)
        );
    }

    public StackTraceElement findCaller(StackTraceElement[] stack) {
        int loggerFrame = -1;
        // Keeps the highest matching index, the logging frame closest to application code, so
        // nested Log and factory frames above it are all skipped.
        for (int index = 0; index < stack.length; index++) {
            String className = stack[index].getClassName();
            if (className.equals(Log.class.getName())
                    || className.equals(DiagnosticEventFactory.class.getName())) {
                loggerFrame = index;
            }
        }
        // Without any Log or factory frame, no caller can be identified.
        if (loggerFrame < 0) {
            return null;
        }
        for (int index = loggerFrame + 1; index < stack.length; index++) {
            // Thread frames after the logging frame are skipped.
            if (!stack[index].getClassName().equals(Thread.class.getName())) {
                return stack[index];
            }
        }
        return null;
    }
}
