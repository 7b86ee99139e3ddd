/*
 * Parses entry links of two forms: the valvafen scheme with host entry and one or two path
 * segments, or http(s) with path /s/<id>. The last segment is the id, and the action query
 * parameter defaults to open. One pending link is saved to, read from and conditionally cleared in
 * its own SharedPreferences file. publicUrl builds the web share address from the API base URL.
 */
package ru.valvafen.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Set;

import ru.valvafen.app.BuildConfig;

public final class EntryLinkStore {

  private static final Set<String> ACTIONS = Set.of("open", "rsvp", "message", "save", "react");

  private final SharedPreferences preferences;

  public EntryLinkStore(Context context) {
    preferences = context.getSharedPreferences("pending-entry-link", Context.MODE_PRIVATE);
  }

  public EntryLink parse(Uri uri) {
    if (uri == null) {
      return null;
    }
    var path = uri.getPathSegments();
    var application = "valvafen".equals(uri.getScheme())
      && "entry".equals(uri.getHost())
      && (path.size() == 1 || path.size() == 2);
    var web = ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
      && path.size() == 2
      && path.get(0).equals("s");
    if (!application && !web) {
      return null;
    }
    var entryId = path.get(path.size() - 1);
    var action = uri.getQueryParameter("action");
    if (action == null) {
      action = "open";
    }
    // The id must be 32 lowercase hex digits and the action one of ACTIONS; otherwise, for example
    // with action=share, the result is null.
    return entryId.matches("[a-f0-9]{32}") && ACTIONS.contains(action)
      ? new EntryLink(entryId, action)
      : null;
  }

  public void save(EntryLink link) {
    // commit() is synchronous, and a false result is turned into an exception.
    if (!preferences.edit()
        .putString("entryId", link.entryId())
        .putString("action", link.action())
        .commit()) {
      throw new IllegalStateException("Cannot save pending entry action id=" + link.entryId());
    }
  }

  public EntryLink read() {
    // With nothing saved the default id fails the pattern, so read() returns null.
    var id = preferences.getString("entryId", "");
    var action = preferences.getString("action", "open");
    return id.matches("[a-f0-9]{32}") && ACTIONS.contains(action)
      ? new EntryLink(id, action)
      : null;
  }

  public void clear(EntryLink expected) {
    // Clearing only when the stored link equals the expected one leaves a newer link saved in
    // between untouched; apply() writes asynchronously.
    if (expected.equals(read())) {
      preferences.edit().clear().apply();
    }
  }

  public static String publicUrl(String entryId) {
    if (!entryId.matches("[a-f0-9]{32}")) {
      throw new IllegalArgumentException("Invalid shared entry id=" + entryId);
    }
    var api = BuildConfig.API_URL;
    // Only a trailing /api is stripped before appending /s/<id>; any other base is used as it
    // stands.
    var origin = api.endsWith("/api") ? api.substring(0, api.length() - "/api".length()) : api;
    return origin + "/s/" + entryId;
  }
}
