package ru.valvafen.app.data;

public final class DiscussionPaging {
    private DiscussionPaging() {
    }

    /**
     * Returns null when paging ends. For example, offset 200 with 100 received gives 300.
     */
    public static Integer findNextOffset(int requestedOffset, int receivedComments) {
        // Pages hold 100 comments; a short page or an offset of 10000 ends paging.
        if (receivedComments < AppConfig.Comments.PAGE_SIZE || requestedOffset >= AppConfig.Comments.MAX_OFFSET) {
            return null;
        }
        return requestedOffset + AppConfig.Comments.PAGE_SIZE;
    }
}
