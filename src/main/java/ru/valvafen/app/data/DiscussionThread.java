package ru.valvafen.app.data;

import java.util.List;

/**
 * One root comment together with every comment filed beneath it.
 */
public record DiscussionThread(DiscussionComment root, List<DiscussionComment> replies) {
}
