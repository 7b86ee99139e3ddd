/*
 * One participant row: identity, display data, response status and organizer flag.
 */
package ru.valvafen.app.data;

public record EventParticipant(
        String userId,
        String name,
        String avatarMediaId,
        EventResponse status,
        boolean organizer,
        boolean needsReconfirmation) {}
