/*
 * One page of participants together with an optional offset for requesting more.
 */
package ru.valvafen.app.data;

import java.util.List;

public record EventParticipantPage(List<EventParticipant> items, Integer nextOffset) {}
