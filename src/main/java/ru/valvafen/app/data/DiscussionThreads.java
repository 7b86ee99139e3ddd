/*
 * Groups a flat comment list into two-level threads. Each comment is filed under the top-most
 * ancestor reachable through parentId, so replies of any depth are flattened into one replies
 * list. Threads and replies follow the position where each comment id first appears in the input.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DiscussionThreads {
    private DiscussionThreads() {
    }

    public static List<DiscussionThread> group(List<DiscussionComment> comments) {
        Map<String, DiscussionComment> byId = new LinkedHashMap<>();
        for (DiscussionComment comment : comments) {
            // Keep one copy per comment id; a later duplicate replaces the earlier one.
            byId.put(comment.id(), comment);
        }
        Map<String, List<DiscussionComment>> grouped = new LinkedHashMap<>();
        for (DiscussionComment comment : byId.values()) {
            String rootId = findRoot(comment, byId);
            // The entry is created even for a root itself, so a comment with no replies still
            // yields a thread.
            grouped.computeIfAbsent(rootId, key -> new ArrayList<>());
            if (!rootId.equals(comment.id())) {
                grouped.get(rootId).add(comment);
            }
        }
        List<DiscussionThread> threads = new ArrayList<>();
        for (Map.Entry<String, List<DiscussionComment>> entry : grouped.entrySet()) {
            // Keys are always comment ids, so the root lookup always finds a comment.
            threads.add(new DiscussionThread(byId.get(entry.getKey()), List.copyOf(entry.getValue())));
        }
        return List.copyOf(threads);
    }

    /**
     * The walk stops at a parent id absent from the input, so such a comment roots its own thread.
     * If A's parent is B and B's parent is A, each becomes a root with no replies.
     */
    private static String findRoot(DiscussionComment comment, Map<String, DiscussionComment> byId) {
        DiscussionComment current = comment;
        Set<String> visited = new HashSet<>();
        while (!current.parentId().isEmpty() && byId.containsKey(current.parentId())) {
            // A parent cycle makes the comment its own root.
            if (!visited.add(current.id())) return comment.id();
            current = byId.get(current.parentId());
        }
        return current.id();
    }

    /**
     * Matches the root first, then each reply by id.
     */
    public static boolean contains(DiscussionThread thread, String commentId) {
        if (thread.root().id().equals(commentId)) return true;
        for (DiscussionComment reply : thread.replies()) {
            if (reply.id().equals(commentId)) return true;
        }
        return false;
    }
}
