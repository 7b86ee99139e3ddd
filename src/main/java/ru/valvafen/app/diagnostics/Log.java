/*
 * Static logging front end. initialize validates a JsonlFileSink and publishes it, and each e, w
 * or i call builds an event through the factory and formats it. The record is then appended to the
 * installed sink, or printed to standard error while no sink is installed. Failures never reach
 * callers: they are reported as an ERROR record on standard error, and the call returns 0 instead
 * of the record's UTF-8 byte count.
 */
package ru.valvafen.app.diagnostics;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public final class Log {
    private static final DiagnosticEventFactory EVENTS = new DiagnosticEventFactory();
    private static final DiagnosticEventFormatter FORMATTER = new DiagnosticEventFormatter();
    /**
     * Volatile so that a sink installed on one thread is seen by others, and pairing the sink with
     * its config means one read yields a matching pair.
     */
    private static volatile InstalledSink installed;

    private Log() {
    }

    /**
     * On failure it returns false and leaves any earlier sink installed; a later successful call
     * replaces it.
     */
    public static boolean initialize(File directory, DiagnosticsConfig config) {
        try {
            JsonlFileSink candidate = new JsonlFileSink(directory, config);
            candidate.prepare();
            installed = new InstalledSink(candidate, config);
            return true;
        } catch (Throwable exception) {
            fallback("initializeDiagnostics directory=" + directory + " config=" + config,
                    exception);
            return false;
        }
    }

    public static int e(String tag, String message) {
        return publish(LogLevel.ERROR, tag, message, null);
    }

    public static int e(String tag, String message, Throwable exception) {
        return publish(LogLevel.ERROR, tag, message, exception);
    }

    public static int w(String tag, String message) {
        return publish(LogLevel.WARNING, tag, message, null);
    }

    public static int w(String tag, String message, Throwable exception) {
        return publish(LogLevel.WARNING, tag, message, exception);
    }

    public static int w(String tag, Throwable exception) {
        return publish(LogLevel.WARNING, tag, null, exception);
    }

    public static int i(String tag, String message) {
        return publish(LogLevel.INFO, tag, message, null);
    }

    public static int i(String tag, String message, Throwable exception) {
        return publish(LogLevel.INFO, tag, message, exception);
    }

    public static String getStackTraceString(Throwable exception) {
        if (exception == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        exception.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    private static int publish(LogLevel level, String tag, String message, Throwable exception) {
        // Read once so the event's config and the target sink come from the same installation.
        InstalledSink current = installed;
        // Declared outside the try so that fallback can include the formatted record when only the
        // append failed; it stays null if creating or formatting the event failed.
        String record = null;
        try {
            DiagnosticEventDto event = EVENTS.create(level, tag, message, exception,
                    current == null ? null : current.config());
            record = FORMATTER.format(event);
            if (current == null) {
                System.err.println(record);
            } else {
                current.sink().append(record);
            }
            // The count excludes the newline that the sink adds.
            return record.getBytes(StandardCharsets.UTF_8).length;
        } catch (Throwable writeFailure) {
            fallback("writeDiagnosticRecord record=" + record + " channel=" + tag +
                    " message=" + message + " originalException=" +
                    getStackTraceStringSafely(exception), writeFailure);
            return 0;
        }
    }

    /**
     * Rendering can itself throw, so this falls back to the throwable's class name.
     */
    private static String getStackTraceStringSafely(Throwable exception) {
        try {
            return getStackTraceString(exception);
        } catch (Throwable renderFailure) {
            return "Cannot render original throwable type=" +
                    (exception == null ? null : exception.getClass().getName()) +
                    " failure=" + renderFailure;
        }
    }

    /**
     * Writes straight to standard error rather than through publish, so a failing sink cannot loop
     * back into this path; any failure here is swallowed.
     */
    private static void fallback(String message, Throwable exception) {
        try {
            InstalledSink current = installed;
            System.err.println(FORMATTER.format(EVENTS.create(LogLevel.ERROR,
                    "VmesteDiagnostics", message, exception, current == null ? null :
                            current.config())));
        } catch (Throwable ignored) {
        }
    }

    private record InstalledSink(JsonlFileSink sink, DiagnosticsConfig config) {
    }
}
