package ru.valvafen.app.data;

/**
 * Publishing permissions and policy for one community, plus its display title.
 */
public record CommunityPublicationChoice(
        String id,
        String title,
        boolean canPublishPost,
        boolean canCreateEvent,
        boolean canPublishImmediately,
        String publicationPolicy
) {
}
