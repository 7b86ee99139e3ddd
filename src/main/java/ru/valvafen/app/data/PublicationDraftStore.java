/*
 * Holds an unconfirmed publication payload and its attempt metadata in SharedPreferences, so a
 * send can be retried with identical content. With a packed key, the form, "submission" and
 * "submissionAttempt" share one JSON string under that key; without one they are separate keys.
 * begin stores the payload before sending, confirmRejected drops it after a definite rejection,
 * and clearPublished removes it after success. saveForm writes the form only while nothing is
 * pending. Public methods lock on the preferences object, and the observed flags let this instance
 * notice when data it saw has been removed by someone else.
 */
package ru.valvafen.app.data;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class PublicationDraftStore {
    private final SharedPreferences preferences;
    private final String packedKey;
    /**
     * Set once this instance has seen or written the packed key; a later absence means it was
     * removed elsewhere.
     */
    private boolean observedContainer;
    /**
     * Set once a pending payload has been read or stored.
     */
    private boolean observedPending;

    public PublicationDraftStore(SharedPreferences preferences, String packedKey) {
        this.preferences = preferences;
        this.packedKey = packedKey;
        observedContainer = packedKey != null && preferences.contains(packedKey);
    }

    public PublicationDraftStore(SharedPreferences preferences) {
        this(preferences, null);
    }

    private JSONObject readContainer() throws JSONException {
        // Only ever raises the flag, never clears it.
        observedContainer |= packedKey != null && preferences.contains(packedKey);
        return packedKey == null
                ? new JSONObject()
                : new JSONObject(preferences.getString(packedKey, "{}"));
    }

    public String readPendingPayload() throws JSONException {
        synchronized (preferences) {
            JSONObject container = readContainer();
            String payload = readPayload(container);
            observedPending = observedPending || payload != null;
            return payload;
        }
    }

    private String readPayload(JSONObject container) throws JSONException {
        if (packedKey == null) {
            String value = preferences.getString("submission", "");
            // Re-parsing gives the same string form as the normalized payloads it is compared
            // with.
            return value.isEmpty() ? null : new JSONObject(value).toString();
        }
        return container.has("submission") && !container.isNull("submission")
                ? container.getJSONObject("submission").toString()
                : null;
    }

    /**
     * The unpacked layout yields an empty object when nothing is stored, while the packed layout
     * yields null when the entry is absent.
     */
    private JSONObject readAttempt(JSONObject container) throws JSONException {
        return packedKey == null
                ? new JSONObject(preferences.getString("submissionAttempt", "{}"))
                : container.optJSONObject("submissionAttempt");
    }

    public PublicationAttempt begin(String payload) throws JSONException {
        // The JSON round-trip normalizes the payload and throws on invalid JSON before the lock is
        // taken.
        String normalizedPayload = new JSONObject(payload).toString();
        synchronized (preferences) {
            JSONObject container = readContainer();
            String current = readPayload(container);
            JSONObject currentAttempt = readAttempt(container);
            // Refuses to resend once a container this instance saw has disappeared.
            if (packedKey != null && observedContainer && !preferences.contains(packedKey)) {
                throw new IllegalStateException("Previously opened publication draft was already acknowledged or removed key="
                        + packedKey + " supplied=" + normalizedPayload);
            }
            // A pending payload can only be retried unchanged.
            if (current != null && !current.equals(normalizedPayload)) {
                throw new IllegalStateException("Unconfirmed publication payload is immutable key="
                        + packedKey + " existing=" + current + " supplied=" + normalizedPayload);
            }
            // Example: no attempt gives 1, and a stored number 2 gives 3. An unpacked empty
            // attempt object reads as 0 and so gives 1.
            int number = currentAttempt == null ? 1 : currentAttempt.optInt("number", 0) + 1;
            // True when a payload is already pending and its last attempt is missing or still
            // uncertain; a first send has no pending payload, so this is false.
            boolean previousUncertain = current != null
                    && (currentAttempt == null || currentAttempt.optBoolean("uncertain", true));
            // Each new attempt starts uncertain until a rejection is confirmed.
            JSONObject attempt = new JSONObject()
                    .put("number", number)
                    .put("uncertain", true);
            // Written with a synchronous commit that throws if storage fails.
            writePending(container, normalizedPayload, attempt);
            observedPending = true;
            observedContainer |= packedKey != null;
            return new PublicationAttempt(normalizedPayload, number, previousUncertain);
        }
    }

    private void writePending(JSONObject container, String payload, JSONObject attempt)
            throws JSONException {
        SharedPreferences.Editor editor = preferences.edit();
        if (packedKey == null) {
            editor.putString("submission", payload)
                    .putString("submissionAttempt", attempt.toString());
        } else {
            container.put("submission", new JSONObject(payload))
                    .put("submissionAttempt", attempt);
            editor.putString(packedKey, container.toString());
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Cannot durably store publication attempt key="
                    + packedKey + " payload=" + payload + " metadata=" + attempt);
        }
    }

    public boolean confirmRejected(PublicationAttempt attempt, ApiClient.ApiException exception)
            throws JSONException {
        // Returns false when an earlier attempt was still uncertain or the failure is not a known
        // rejection, leaving the payload stored for a retry.
        if (attempt.uncertainBefore() || !PublicationFailureClassifier.isKnownRejection(exception)) return false;
        synchronized (preferences) {
            JSONObject container = readContainer();
            String current = readPayload(container);
            JSONObject currentAttempt = readAttempt(container);
            // Acts only if the stored payload and attempt number still match; after a newer begin
            // the number differs and nothing changes.
            if (!attempt.payload().equals(current) || currentAttempt == null
                    || currentAttempt.optInt("number") != attempt.number()) return false;
            // The payload is removed but the attempt is kept with uncertain false. The next begin
            // then sees no payload, reports previousUncertain false, and continues the numbering.
            currentAttempt.put("uncertain", false);
            SharedPreferences.Editor editor = preferences.edit();
            if (packedKey == null) {
                editor.remove("submission").putString("submissionAttempt", currentAttempt.toString());
            } else {
                container.remove("submission");
                container.put("submissionAttempt", currentAttempt);
                editor.putString(packedKey, container.toString());
            }
            if (!editor.commit()) {
                throw new IllegalStateException("Cannot store confirmed rejection key=" + packedKey
                        + " attempt=" + attempt.number());
            }
            return true;
        }
    }

    public boolean saveForm(JSONObject form) throws JSONException {
        if (packedKey == null) throw new IllegalStateException("Packed form key is required");
        synchronized (preferences) {
            JSONObject container = readContainer();
            // && binds tighter than ||, so either a vanished key this instance had seen or a
            // pending payload alone makes this return false.
            if ((observedPending || observedContainer) && !preferences.contains(packedKey)
                    || readPayload(container) != null) return false;
            // Works on a copy so the caller's object is not changed. Any "submission" in the form
            // is stripped, and the stored attempt metadata is carried over so numbering continues.
            JSONObject packed = new JSONObject(form.toString());
            packed.remove("submission");
            JSONObject metadata = readAttempt(container);
            if (metadata != null) packed.put("submissionAttempt", metadata);
            // apply writes asynchronously, unlike the commit paths, so true does not mean the form
            // is on disk yet.
            preferences.edit().putString(packedKey, packed.toString()).apply();
            observedContainer = true;
            return true;
        }
    }

    public boolean clearPublished(String payload) throws JSONException {
        String normalizedPayload = new JSONObject(payload).toString();
        synchronized (preferences) {
            JSONObject container = readContainer();
            // Clears only a matching payload; a different pending payload stays.
            if (!normalizedPayload.equals(readPayload(container))) return false;
            SharedPreferences.Editor editor = preferences.edit();
            if (packedKey == null) editor.remove("submission").remove("submissionAttempt");
            else editor.remove(packedKey);
            if (!editor.commit()) {
                throw new IllegalStateException("Cannot acknowledge published draft key=" + packedKey
                        + " payload=" + normalizedPayload);
            }
            return true;
        }
    }
}
