/*
 * Decides whether an API failure means the server has ended the stored session. Only a 401 whose
 * JSON body carries one of two error codes counts.
 */
package ru.valvafen.app.auth;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.diagnostics.Log;

public final class AuthSessionGuard {
  private AuthSessionGuard() {}

  // Возвращает true, если сервер явно сообщил, что сохранённый сеанс больше недействителен.
  public static boolean isExpiredSession(ApiClient.ApiException error) {
    if (error.status != 401) {
      return false;
    }
    try {
      // optString returns an empty string when the key is absent, so a 401 without an error field
      // yields false.
      String code = new JSONObject(error.responseBody).optString("error");
      return code.equals("auth_required") || code.equals("session_expired");
    } catch (JSONException exception) {
      Log.e("VmesteAuth", "Cannot inspect session error response=" + error.responseBody, exception);
      return false;
    }
  }
}
