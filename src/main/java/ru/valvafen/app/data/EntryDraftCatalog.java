/*
 * Reads and deletes editor drafts stored as JSON strings in a SharedPreferences file named after
 * the account. list() keeps only keys of three shapes: lost- plus 32 hex digits, kind:new or
 * kind:<32 hex>, and posts or events followed by :community:<32 hex>. It skips non-string values
 * and empty drafts and returns EntryDraft records sorted by title. remove() deletes a listed draft
 * only if it belongs to this account, has no pending submission and still has the clientId seen
 * when listing, all checked and committed under a lock on the preferences object.
 */
package ru.valvafen.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.diagnostics.Log;

public final class EntryDraftCatalog {

  /**
   * Kinds accepted as the first key segment of editor drafts; label() has a label for each.
   */
  private static final Set<String> KINDS = Set.of("posts", "activities", "routes", "events", "places", "listings", "bikes", "communities");
  /**
   * Only these kinds may also be stored as community drafts.
   */
  private static final Set<String> COMMUNITY_KINDS = Set.of("posts", "events");

  private final SharedPreferences preferences;
  private final String accountId;

  public EntryDraftCatalog(Context context, String accountId) {
    this.accountId = accountId;
    preferences = context.getSharedPreferences("drafts-" + accountId, Context.MODE_PRIVATE);
  }

  public List<EntryDraft> list() {
    var result = new ArrayList<EntryDraft>();
    for (var entry : preferences.getAll().entrySet()) {
      var key = entry.getKey();
      if (!(entry.getValue() instanceof String raw)) {
        continue;
      }
      // The -1 limit keeps trailing empty parts, so 'posts:new:' gives three parts and is
      // rejected, while the default limit would drop the empty part and accept it as an editor
      // draft.
      var parts = key.split(":", -1);
      var rescue = key.matches("lost-[a-f0-9]{32}");
      var community = parts.length == 3
        && COMMUNITY_KINDS.contains(parts[0])
        && parts[1].equals("community")
        && parts[2].matches("[a-f0-9]{32}");
      var editor = parts.length == 2
        && KINDS.contains(parts[0])
        && (parts[1].equals("new") || parts[1].matches("[a-f0-9]{32}"));
      if (!rescue && !community && !editor) {
        continue;
      }
      try {
        var draft = new JSONObject(raw);
        // Rescue drafts are kept even when empty; every other draft must pass hasContent.
        if (!rescue && !hasContent(draft)) {
          continue;
        }
        var kind = rescue ? "lost" : parts[0];
        // For 'lost-<hex>' the id is the hex after the prefix; for 'routes:new' or a community key
        // it is empty; for 'routes:<hex>' it is the second segment.
        var objectId = rescue
          ? key.substring("lost-".length())
          : community || parts[1].equals("new")
          ? ""
          : parts[1];
        var source = draft.optJSONObject("sourceEntry");
        // A blank draft title falls back to the sourceEntry title, and if that is blank too the
        // kind's label is used when building the record.
        var title = draft.optString("title").isBlank() && source != null
          ? source.optString("title")
          : draft.optString("title");
        result.add(
          new EntryDraft(
            key,
            kind,
            objectId,
            community ? parts[2] : "",
            title.isBlank() ? label(kind) : title,
            hasPendingSubmission(draft),
            source == null ? "" : source.toString(),
            accountId,
            draft.optString("clientId")
          )
        );
      } catch (JSONException exception) {
        // A draft that does not parse is logged and skipped, so one bad value does not fail the
        // whole list.
        Log.e("VmesteDrafts", "Cannot read draft key=" + key, exception);
      }
    }
    // Titles compare by String natural order, which is case-sensitive; the sort is stable, so
    // equal titles keep the iteration order of getAll(), which Map does not define.
    result.sort(
      Comparator
        .comparing(EntryDraft::title)
    );
    return result;
  }

  /**
   * Throws IllegalArgumentException for another account's draft and IllegalStateException when the
   * stored value is unreadable, pending, replaced or not committed; a key already gone returns
   * quietly.
   */
  public void remove(EntryDraft draft) {
    if (!accountId.equals(draft.accountId())) {
      throw new IllegalArgumentException(
        "Draft belongs to another account expected=" + accountId +
        " supplied=" + draft.accountId() + " key=" + draft.key()
      );
    }
    // Holding this monitor makes the read, checks and removal one step for callers that
    // synchronise on the same preferences object.
    synchronized (preferences) {
      var current = preferences.getString(draft.key(), null);
      if (current == null) {
        return;
      }
      final JSONObject packed;
      try {
        packed = new JSONObject(current);
      } catch (JSONException exception) {
        throw new IllegalStateException(
          "Cannot safely delete unreadable draft account=" + accountId +
          " key=" + draft.key() + " raw=" + current,
          exception
        );
      }
      if (hasPendingSubmission(packed)) {
        throw new IllegalStateException(
          "Pending publication requires acknowledgement account=" + accountId +
          " key=" + draft.key() + " current=" + current
        );
      }
      // A draft listed without a clientId holds an empty string, which matches a stored draft
      // lacking clientId because optString returns empty for a missing key.
      if (!draft.clientId().equals(packed.optString("clientId"))) {
        throw new IllegalStateException(
          "Draft was replaced after listing account=" + accountId +
          " key=" + draft.key() + " expectedClientId=" + draft.clientId() +
          " current=" + current
        );
      }
      // commit() writes synchronously and reports failure, so a false result becomes an exception
      // instead of a silent loss.
      if (!preferences.edit().remove(draft.key()).commit()) {
        throw new IllegalStateException(
          "Cannot delete draft account=" + accountId + " key=" + draft.key() + " current=" + current
        );
      }
    }
  }

  /** A non-empty submission marks a publication still awaiting acknowledgement. */
  private boolean hasPendingSubmission(JSONObject draft) {
    // isNull is true for a missing key or JSON null; any other value counts unless it converts to
    // empty text, so a nested object still counts as pending.
    return !draft.isNull("submission") && !draft.optString("submission").isEmpty();
  }

  /** A title, a description, a pending submission, a media item, a route point or a filled extra keeps a form. */
  private boolean hasContent(JSONObject draft) {
    if (!draft.optString("title").isBlank()
        || !draft.optString("description").isBlank()
        || hasPendingSubmission(draft)) {
      return true;
    }
    // Each array counts only when present and non-empty; a non-array value gives null from
    // optJSONArray and is ignored.
    if (Stream.of("mediaIds", "points")
        .map(draft::optJSONArray)
        .anyMatch(values -> values != null && values.length() > 0)) {
      return true;
    }
    // A missing or non-array extras value gives null, which the range below treats as length zero.
    var extras = draft.optJSONArray("extras");
    // Extras count only once one of their text fields is filled.
    return IntStream.range(0, extras == null ? 0 : extras.length())
      .mapToObj(index -> extras.optString(index))
      .anyMatch(value -> !value.isBlank());
  }

  /**
   * Kinds without a case, including the empty string, get the generic draft label.
   */
  public static String label(String kind) {
    return switch (kind) {
      case "posts" -> "Публикация";
      case "activities" -> "Тренировка";
      case "routes" -> "Маршрут";
      case "events" -> "Встреча";
      case "places" -> "Место";
      case "listings" -> "Объявление";
      case "bikes" -> "Паспорт велосипеда";
      case "communities" -> "Сообщество";
      case "lost" -> "Поиск велосипеда";
      default -> "Черновик";
    };
  }

}
