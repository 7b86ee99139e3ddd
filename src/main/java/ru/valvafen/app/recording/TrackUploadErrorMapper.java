/*
 * Classifies track upload failures: finds an ApiClient.ApiException in a cause chain, decides
 * whether the error may be retried, and maps a 409 response body to a RecordingPlanRejection.
 * Cause chains are walked with an identity set, so a chain that loops back on itself ends the
 * loop.
 */
package ru.valvafen.app.recording;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.diagnostics.Log;

public final class TrackUploadErrorMapper {
    private TrackUploadErrorMapper() {}

    public static ApiClient.ApiException findHttpFailure(Throwable error) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = error;
        // seen.add returns false for an exception met before, which stops a cyclic chain.
        while (current != null && seen.add(current)) {
            if (current instanceof ApiClient.ApiException exception)
                return exception;
            current = current.getCause();
        }
        return null;
    }

    public static boolean isRetryable(Exception error) {
        ApiClient.ApiException http = findHttpFailure(error);
        // Retries 401, 408, 429 and every status of 500 or above; for example, 404 gives false.
        if (http != null)
            return http.status == 401 || http.status == 408 || http.status == 429 || http.status >= 500;
        // With no HTTP failure, a JSONException anywhere in the chain is not retryable and any
        // other exception is.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = error;
        while (current != null && seen.add(current)) {
            if (current instanceof JSONException) return false;
            current = current.getCause();
        }
        return true;
    }

    public static RecordingPlanRejection findPlanRejection(Exception error) {
        // Only a direct ApiException with status 409 is read; causes are not searched here.
        if (!(error instanceof ApiClient.ApiException exception) || exception.status != 409) return null;
        try {
            String code = new JSONObject(exception.responseBody).optString("error");
            for (RecordingPlanRejection rejection : RecordingPlanRejection.values())
                if (rejection.getCode().equals(code)) return rejection;
        } catch (JSONException parseError) {
            // An unparsable body is logged and the method returns null.
            Log.w("VmesteRecording", "Cannot interpret plan rejection response=" + exception.responseBody, parseError);
        }
        return null;
    }
}
