/*
 * Converts a publication response JSON into a PublicationReceipt and back. A status of "unknown"
 * gives an unpublished receipt. Any other status must be "accepted", with a matching kind and a
 * non-empty entryId, and any embedded entry must carry that same id. createResponse reparses the
 * stored entry JSON, or builds a placeholder marked publicationReceipt when none was kept.
 */
package ru.valvafen.app.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class PublicationReceiptMapper {
    private PublicationReceiptMapper() {
    }

    public static PublicationReceipt parse(
            JSONObject response,
            String expectedKind
    ) throws JSONException {
        String status = response.getString("status");
        // "unknown" returns before kind or entryId are read, so a response without them is still
        // accepted here.
        if (status.equals("unknown")) {
            return new PublicationReceipt(false, "", expectedKind, null);
        }
        if (!status.equals("accepted")
                || response.isNull("entryId")
                || !response.getString("kind").equals(expectedKind)
                || response.getString("entryId").isEmpty()) {
            throw new JSONException(
                    "Publication receipt mismatch expectedKind=" + expectedKind
                            + " response=" + response
            );
        }
        JSONObject entry = response.isNull("entry")
                ? null
                : response.getJSONObject("entry");
        // An entry with no id fails this check, because entryId has already been required to be
        // non-empty.
        if (entry != null && !entry.optString("id").equals(response.getString("entryId"))) {
            throw new JSONException("Publication entry id mismatch response=" + response);
        }
        return new PublicationReceipt(
                true,
                response.getString("entryId"),
                expectedKind,
                entry == null ? null : entry.toString()
        );
    }

    public static JSONObject createResponse(
            PublicationReceipt receipt
    ) throws JSONException {
        return receipt.entryJson() == null
                ? new JSONObject()
                .put("publicationReceipt", true)
                .put("id", receipt.entryId())
                .put("kind", receipt.kind())
                .put("entry", JSONObject.NULL)
                : new JSONObject(receipt.entryJson());
    }
}
