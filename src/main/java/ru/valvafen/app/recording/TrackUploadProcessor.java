/*
 * Publishes one claimed upload task, first sending any unacknowledged private-audience intent with
 * a PUT and then POSTing the queued payload to `/activities`. Before each network step it checks
 * that the run may proceed and still holds the task's lease, and it throws
 * `TrackUploadPausedException` when either check fails. Privacy requests that fail are wrapped in
 * `TrackPrivacyException`. A success stores the returned entry id through `TrackStore`.
 */
package ru.valvafen.app.recording;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackUploadProcessor {
    public interface Transport {
        JSONObject request(String method, String path, JSONObject body) throws Exception;
    }

    private final TrackStore store;
    private final Transport transport;
    /**
     * Polled before each network step; false pauses the upload.
     */
    private final BooleanSupplier canProceed;

    public TrackUploadProcessor(TrackStore store, Transport transport, BooleanSupplier canProceed) {
        this.store = store;
        this.transport = transport;
        this.canProceed = canProceed;
    }

    public JSONObject publish(TrackStore.UploadTask task) throws Exception {
        requireCurrentTask(task);
        applyPrivateIntent(task);
        // Checked again because the privacy request blocks and the lease can expire meanwhile.
        requireCurrentTask(task);
        JSONObject payload = new JSONObject(task.payload());
        // The payload must carry the task's track id as `clientId`, so a mismatched row is never
        // posted under the wrong id.
        if (!task.trackId().equals(payload.optString("clientId"))) {
            throw new JSONException("Queued clientId does not match track=" + task.trackId());
        }
        JSONObject response;
        try {
            response = transport.request("POST", "/activities", payload);
        } catch (Exception error) {
            // After a failed POST, a pending privacy intent is still sent; if that also fails, its
            // error is thrown with the POST error suppressed inside.
            if (store.isPrivacyPending(task.trackId()) && canProceed.getAsBoolean()) {
                try {
                    applyPrivateIntent(task);
                } catch (Exception privacyError) {
                    privacyError.addSuppressed(error);
                    throw privacyError;
                }
            }
            throw error;
        }
        requireCurrentTask(task);
        // Sent again after success, so an intent recorded while the POST was in flight is applied
        // too.
        applyPrivateIntent(task);
        JSONObject item = response.optJSONObject("item");
        // Accepts either shape: `{"item":{"id":"a1"}}` gives "a1", and `{"id":"b2"}` gives "b2".
        String entryId = item == null ? response.optString("id") : item.optString("id");
        if (entryId.isEmpty()) throw new JSONException("Activity success has no entry id: " + response);
        store.markUploadSucceeded(task, entryId);
        return response;
    }

    private void applyPrivateIntent(TrackStore.UploadTask task) throws Exception {
        TrackPrivacyIntent intent = store.getPrivateIntent(task.trackId());
        // A positive `acknowledgedAt` means the server already confirmed this intent.
        if (intent == null || intent.acknowledgedAt() > 0) return;
        requireCurrentTask(task);
        JSONObject body = new JSONObject()
                .put("audience", "private")
                .put("intentId", intent.intentId());
        try {
            JSONObject response = transport.request(
                    "PUT", "/activities/client/" + task.trackId() + "/privacy", body);
            // Every field must echo the request, and `entryId` must be present even when null.
            if (!response.getString("clientId").equals(task.trackId())
                    || !response.getString("intentId").equals(intent.intentId())
                    || !"private".equals(response.getString("audience"))
                    || !response.getBoolean("applied")
                    || !response.has("entryId")) {
                throw new JSONException("Privacy acknowledgement mismatch: " + response);
            }
            // A JSON null entry id is stored as an empty string.
            String entryId = response.isNull("entryId") ? "" : response.getString("entryId");
            store.acknowledgePrivate(intent, entryId, System.currentTimeMillis());
        } catch (Exception error) {
            // Any failure in the request or the checks above is wrapped, including a missing
            // field.
            throw new TrackPrivacyException("Cannot acknowledge private activity account="
                    + store.getAccountId() + " track=" + task.trackId()
                    + " intent=" + intent.intentId() + " body=" + body, error);
        }
    }

    private void requireCurrentTask(TrackStore.UploadTask task) throws TrackUploadPausedException {
        // Fails when the run may not continue or the store no longer treats this claim as the
        // current lease.
        if (!canProceed.getAsBoolean() || !store.isCurrentUpload(task)) {
            throw new TrackUploadPausedException("Upload no longer owns active lease account="
                    + store.getAccountId() + " track=" + task.trackId() + " attempt=" + task.attempt());
        }
    }
}
