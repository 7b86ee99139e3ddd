package ru.valvafen.app.data;

public final class DiscussionPaging {
    private DiscussionPaging() {
    }

    /**
     * Returns null when paging ends. For example, offset 200 with 100 received gives 300.
     */
    public static Integer findNextOffset(int requestedOffset, int receivedComments) {
        // Pages hold 100 comments; a short page or an offset of 10000 ends paging.
        if (receivedComments < 100 || requestedOffset >= 10_000) {
            return null;
        }
        return requestedOffset + 100;
    }
}
