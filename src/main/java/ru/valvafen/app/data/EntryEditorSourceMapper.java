/*
 * Copies a cached entry JSON for use as editor source, returning an empty object for null. For an
 * activity or event with an id owned by the given account, it fills details.routeId and
 * details.routeVersion from details.routeSnapshot. This happens only when the snapshot id is 32
 * hex digits and its version a whole number of at least 1, without overwriting keys already
 * present. An invalid snapshot is only logged.
 */
package ru.valvafen.app.data;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.diagnostics.Log;

public final class EntryEditorSourceMapper {

  private EntryEditorSourceMapper() {
  }

  public static JSONObject copySource(JSONObject source, String kind, String accountId) {
    if (source == null) {
      return new JSONObject();
    }
    try {
      // Re-parsing the text gives a separate object, so the puts below never change the caller's
      // source.
      var result = new JSONObject(source.toString());
      if ((kind.equals("activities") || kind.equals("events"))
          && !result.optString("id").isEmpty()
          && result.optString("ownerId").equals(accountId)) {
        var details = result.optJSONObject("details");
        var snapshot = details == null ? null : details.optJSONObject("routeSnapshot");
        if (snapshot != null) {
          var routeId = snapshot.optString("id");
          var version = snapshot.opt("version");
          if (routeId.matches("[a-f0-9]{32}")
              && version instanceof Number number
              && number.doubleValue() >= 1
              && number.doubleValue() == number.intValue()) {
            if (!details.has("routeId")) {
              details.put("routeId", routeId);
            }
            // The version is added only when routeId, existing or just set, equals the snapshot
            // id, so a different stored route never gets this version.
            if (!details.has("routeVersion") && details.optString("routeId").equals(routeId)) {
              details.put("routeVersion", number.intValue());
            }
          } else {
            Log.w(
              "VmesteEditor",
              "Cannot restore cached owned plan reference kind=" + kind
                + " account=" + accountId + " entry=" + source
            );
          }
        }
      }
      return result;
    } catch (JSONException exception) {
      throw new IllegalArgumentException(
        "Cannot copy editor source kind=" + kind + " account=" + accountId + " entry=" + source, exception
      );
    }
  }
}
