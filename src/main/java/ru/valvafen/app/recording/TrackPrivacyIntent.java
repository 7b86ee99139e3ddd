/*
 * Record of a track id, intent id, two timestamps and entry id.
 */
package ru.valvafen.app.recording;

public record TrackPrivacyIntent(
        String trackId,
        String intentId,
        long requestedAt,
        long acknowledgedAt,
        String entryId
) {
}
