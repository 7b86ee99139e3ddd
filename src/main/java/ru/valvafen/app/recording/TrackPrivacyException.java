/*
 * Checked exception that wraps a cause together with a message.
 */
package ru.valvafen.app.recording;

public final class TrackPrivacyException extends Exception {
    public TrackPrivacyException(String message, Throwable cause) {
        super(message, cause);
    }
}
