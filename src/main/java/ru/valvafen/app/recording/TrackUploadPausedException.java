/*
 * Signals that an upload must be released, not marked failed.
 */
package ru.valvafen.app.recording;

public final class TrackUploadPausedException extends Exception {
    public TrackUploadPausedException(String message) { super(message); }
}
