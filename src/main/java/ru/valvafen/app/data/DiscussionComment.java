/*
 * One discussion comment. DiscussionCommentMapper stores an absent parentId, replyToId or editedAt
 * as an empty string.
 */
package ru.valvafen.app.data;

public record DiscussionComment(
        String id,
        String authorId,
        String authorName,
        String parentId,
        String replyToId,
        int depth,
        String body,
        String createdAt,
        int likes,
        String editedAt) {
}
