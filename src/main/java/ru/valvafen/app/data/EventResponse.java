/*
 * The participation states, parsed from lowercase strings by EventParticipationMapper.
 */
package ru.valvafen.app.data;

public enum EventResponse {
    NONE,
    YES,
    MAYBE,
    NO,
    WAITLIST,
    OFFERED
}
