/*
 * The participation state of the current user for one event, with counts and permission flags. The
 * boxed Integer fields may be null.
 */
package ru.valvafen.app.data;

public record EventParticipation(
        EventResponse status,
        int attending,
        Integer capacity,
        Integer expectedParticipants,
        Integer freePlaces,
        int reservedOffers,
        Integer waitlistPosition,
        String offerExpiresAt,
        boolean needsReconfirmation,
        boolean canRespond,
        boolean canAcceptOffer,
        boolean organizer) {}
