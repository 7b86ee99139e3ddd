package ru.valvafen.app.data;

/**
 * An entry id and the action requested for it by a shared link.
 */
public record EntryLink(String entryId, String action) {
}
