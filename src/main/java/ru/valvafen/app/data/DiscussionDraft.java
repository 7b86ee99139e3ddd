/*
 * Unsent comment text, its reply target and the comment being edited.
 */
package ru.valvafen.app.data;

public record DiscussionDraft(String body, String replyToId, String editingId) {
}
