/*
 * Serialises a DiagnosticEventDto to one JSON object by hand, with fields in a fixed order and
 * null values written as JSON null. Throwables become nested objects holding an id, type, message,
 * stack frames, cause and suppressed list. They are written from an explicit stack instead of by
 * recursion, so deep cause chains do not deepen the call stack, and a throwable met again is
 * written as a reference to its id. Every string value goes through one escaper.
 */
package ru.valvafen.app.diagnostics;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Locale;

public final class DiagnosticEventFormatter {
    public String format(DiagnosticEventDto event) {
        StringBuilder json = new StringBuilder();
        json.append('{');
        appendField(json, "timestamp", event.timestamp());
        json.append(',');
        // level must be non-null here, unlike the other string fields.
        appendField(json, "level", event.level().name().toLowerCase(Locale.ROOT));
        json.append(',');
        appendField(json, "channel", event.channel());
        json.append(',');
        appendField(json, "project", event.project());
        json.append(',');
        appendField(json, "environment", event.environment());
        json.append(',');
        appendField(json, "version", event.version());
        json.append(',');
        appendField(json, "apiBaseUrl", event.apiBaseUrl());
        // processId is an Integer, and a null one appends the text null, which is still valid
        // JSON.
        json.append(",\"processId\":").append(event.processId());
        json.append(",\"threadId\":").append(event.threadId());
        json.append(',');
        appendField(json, "threadName", event.threadName());
        json.append(",\"caller\":");
        appendFrame(json, event.caller());
        json.append(',');
        appendField(json, "message", event.message());
        json.append(",\"exception\":");
        appendThrowable(json, event.exception());
        return json.append('}').toString();
    }

    // Iterative walk over cause and suppressed chains; repeated throwables become references.
    private void appendThrowable(StringBuilder json, Throwable outer) {
        // Identity keys, so distinct throwables that are equal by equals still get separate ids,
        // and a cause cycle ends in a reference.
        IdentityHashMap<Throwable, Integer> ids = new IdentityHashMap<>();
        Deque<ThrowableToken> stack = new ArrayDeque<>();
        stack.push(new ThrowableToken(outer, null));
        while (!stack.isEmpty()) {
            ThrowableToken token = stack.pop();
            // Literal tokens are checked first, so a token holding neither a throwable nor a
            // literal writes null.
            if (token.literal() != null) {
                json.append(token.literal());
                continue;
            }
            Throwable throwable = token.exception();
            if (throwable == null) {
                json.append("null");
                continue;
            }
            Integer existing = ids.get(throwable);
            if (existing != null) {
                json.append("{\"reference\":").append(existing).append('}');
                continue;
            }
            // Ids count up from 1 in output order.
            int id = ids.size() + 1;
            ids.put(throwable, id);
            json.append("{\"id\":").append(id).append(',');
            appendField(json, "type", throwable.getClass().getName());
            json.append(',');
            appendField(json, "message", throwable.getMessage());
            json.append(",\"stack\":[");
            StackTraceElement[] frames = throwable.getStackTrace();
            for (int index = 0; index < frames.length; index++) {
                if (index > 0) {
                    json.append(',');
                }
                appendFrame(json, frames[index]);
            }
            json.append("],\"cause\":");
            // Tokens are pushed in reverse of their output order. They pop as the cause, then
            // ,"suppressed":[, then each suppressed entry with commas between, then ] and }. The
            // cause is finished before the suppressed list, because its own tokens land on top.
            stack.push(new ThrowableToken(null, "}"));
            stack.push(new ThrowableToken(null, "]"));
            Throwable[] suppressed = throwable.getSuppressed();
            // Pushing from the last index down makes suppressed[0] pop first, with a comma token
            // between neighbours only.
            for (int index = suppressed.length - 1; index >= 0; index--) {
                stack.push(new ThrowableToken(suppressed[index], null));
                if (index > 0) {
                    stack.push(new ThrowableToken(null, ","));
                }
            }
            stack.push(new ThrowableToken(null, ",\"suppressed\":["));
            stack.push(new ThrowableToken(throwable.getCause(), null));
        }
    }

    private void appendFrame(StringBuilder json, StackTraceElement frame) {
        if (frame == null) {
            json.append("null");
            return;
        }
        json.append('{');
        appendField(json, "class", frame.getClassName());
        json.append(',');
        appendField(json, "method", frame.getMethodName());
        json.append(',');
        appendField(json, "file", frame.getFileName());
        // getLineNumber can be negative when the line is unknown, and that number is written
        // unchanged.
        json.append(",\"line\":").append(frame.getLineNumber());
        json.append(",\"native\":").append(frame.isNativeMethod());
        json.append('}');
    }

    private void appendField(StringBuilder json, String name, String value) {
        appendString(json, name);
        json.append(':');
        appendString(json, value);
    }

    private void appendString(StringBuilder json, String value) {
        if (value == null) {
            json.append("null");
            return;
        }
        json.append('"');
        for (int index = 0; index < value.length(); index++) {
            char symbol = value.charAt(index);
            if (symbol == '"' || symbol == '\\') {
                json.append('\\').append(symbol);
            } else if (symbol < 0x20
                    || Character.isSurrogate(symbol)
                    || symbol == '\u2028'
                    || symbol == '\u2029') {
                json.append("\\u");
                json.append(HEX.charAt((symbol >>> 12) & 0xF));
                json.append(HEX.charAt((symbol >>> 8) & 0xF));
                json.append(HEX.charAt((symbol >>> 4) & 0xF));
                json.append(HEX.charAt(symbol & 0xF));
            } else {
                json.append(symbol);
            }
        }
        json.append('"');
    }

    /**
     * Lowercase hex digits indexed by a 4-bit value.
     */
    private static final String HEX = "0123456789abcdef";

    /**
     * Stack entry holding either a throwable still to write or literal JSON text to emit as is.
     */
    private record ThrowableToken(Throwable exception, String literal) {}
}
