/*
 * Decides whether an API failure is a definite rejection of a publication, which allows the
 * pending payload to be dropped.
 */
package ru.valvafen.app.data;

import org.json.JSONObject;

import ru.valvafen.app.diagnostics.Log;

public final class PublicationFailureClassifier {
    private PublicationFailureClassifier() {}

    public static boolean isKnownRejection(ApiClient.ApiException exception) {
        // Only 4xx statuses qualify; 401, 408 and 429 are excluded.
        if (exception.status < 400 || exception.status >= 500) return false;
        if (exception.status == 401 || exception.status == 408 || exception.status == 429) return false;
        try {
            // The body must be JSON with a non-empty "error" other than "idempotency_conflict"; a
            // missing or unparsable body is logged and gives false.
            String error = new JSONObject(exception.responseBody).getString("error");
            return !error.isEmpty() && !error.equals("idempotency_conflict");
        } catch (Exception parsingException) {
            Log.e("VmestePublication", "Cannot confirm rejection status=" + exception.status
                    + " response=" + exception.responseBody, parsingException);
            return false;
        }
    }
}
