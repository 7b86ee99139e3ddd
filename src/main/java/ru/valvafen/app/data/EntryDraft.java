/*
 * Immutable record for one listed editor draft; the seven-argument constructor sets accountId and
 * clientId to empty strings.
 */
package ru.valvafen.app.data;

public record EntryDraft(
  String key,
  String kind,
  String objectId,
  String communityId,
  String title,
  boolean pending,
  String sourceEntryJson,
  String accountId,
  String clientId
) {
  public EntryDraft(
      String key,
      String kind,
      String objectId,
      String communityId,
      String title,
      boolean pending,
      String sourceEntryJson
  ) {
    this(key, kind, objectId, communityId, title, pending, sourceEntryJson, "", "");
  }
}
