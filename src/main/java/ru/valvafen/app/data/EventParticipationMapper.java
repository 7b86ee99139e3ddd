/*
 * Turns server JSON into participation records. parse reads the current user's participation
 * object, and parseParticipants reads a page of participant rows plus the next offset. Both share
 * parseStatus to map lowercase status strings to EventResponse, and nullableInteger to turn an
 * absent or JSON-null number into null. Required keys are read with getters that throw
 * JSONException when a key is missing or mistyped, so one bad field rejects the whole object.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventParticipationMapper {
    private EventParticipationMapper() {}

    /**
     * The JSON key isOrganizer feeds the organizer component. A null offerExpiresAt becomes an
     * empty string rather than null.
     */
    public static EventParticipation parse(JSONObject object) throws JSONException {
        return new EventParticipation(
                parseStatus(object.getString("status")),
                object.getInt("attending"),
                nullableInteger(object, "capacity"),
                nullableInteger(object, "expectedParticipants"),
                nullableInteger(object, "freePlaces"),
                object.getInt("reservedOffers"),
                nullableInteger(object, "waitlistPosition"),
                object.isNull("offerExpiresAt") ? "" : object.getString("offerExpiresAt"),
                object.getBoolean("needsReconfirmation"),
                object.getBoolean("canRespond"),
                object.getBoolean("canAcceptOffer"),
                object.getBoolean("isOrganizer"));
    }

    public static EventParticipantPage parseParticipants(JSONObject object)
            throws JSONException {
        // A missing items array throws. An empty array yields a page with no items.
        JSONArray source = object.getJSONArray("items");
        List<EventParticipant> items = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            items.add(
                    new EventParticipant(
                            item.getString("userId"),
                            item.getString("name"),
                            item.isNull("avatarMediaId")
                                    ? ""
                                    : item.getString("avatarMediaId"),
                            parseStatus(item.getString("status")),
                            item.getBoolean("isOrganizer"),
                            item.getBoolean("needsReconfirmation")));
        }
        // The items list is copied into an unmodifiable list before it goes into the page.
        return new EventParticipantPage(
                List.copyOf(items), nullableInteger(object, "nextOffset"));
    }

    private static Integer nullableInteger(JSONObject object, String key)
            throws JSONException {
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // gives null.
        return object.isNull(key) ? null : object.getInt(key);
    }

    /**
     * Unknown strings throw JSONException instead of defaulting, so a single unrecognised
     * participant status fails the whole page parse.
     */
    private static EventResponse parseStatus(String value) throws JSONException {
        return switch (value) {
            case "none" -> EventResponse.NONE;
            case "yes" -> EventResponse.YES;
            case "maybe" -> EventResponse.MAYBE;
            case "no" -> EventResponse.NO;
            case "waitlist" -> EventResponse.WAITLIST;
            case "offered" -> EventResponse.OFFERED;
            default ->
                    throw new JSONException("Unknown event participation status: " + value);
        };
    }
}
