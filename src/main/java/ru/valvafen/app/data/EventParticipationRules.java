/*
 * Decides which response buttons to offer the current user, using only the fields of an
 * EventParticipation.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EventParticipationRules {
    private EventParticipationRules() {}

    public static List<EventActionType> chooseActions(EventParticipation participation) {
        // Organizers, and users the server forbids from responding, get no actions at all.
        if (participation.organizer() || !participation.canRespond()) {
            return Collections.emptyList();
        }
        List<EventActionType> actions = new ArrayList<>();
        // A YES that needs reconfirmation offers RECONFIRM in place of the join-type action.
        if (participation.needsReconfirmation()
                && participation.status() == EventResponse.YES) {
            actions.add(EventActionType.RECONFIRM);
        } else if (participation.status() == EventResponse.OFFERED) {
            if (participation.canAcceptOffer()) {
                actions.add(EventActionType.ACCEPT_OFFER);
            }
        } else if (participation.status() != EventResponse.YES
                && (participation.status() != EventResponse.WAITLIST
                || participation.freePlaces() == null
                || participation.freePlaces() > 0)) {
            // For status NONE with freePlaces 0 this adds WAITLIST, and with freePlaces 3 or null
            // it adds JOIN. For status WAITLIST with freePlaces 0 it adds nothing.
            actions.add(
                    participation.freePlaces() != null
                                    && participation.freePlaces() == 0
                            ? EventActionType.WAITLIST
                            : EventActionType.JOIN);
        }
        // MAYBE and DECLINE follow any primary action and are left out only when they match the
        // current status.
        if (participation.status() != EventResponse.MAYBE) {
            actions.add(EventActionType.MAYBE);
        }
        if (participation.status() != EventResponse.NO) {
            actions.add(EventActionType.DECLINE);
        }
        return List.copyOf(actions);
    }
}
