/*
 * Reads the items array of a comment payload into an unmodifiable list of DiscussionComment
 * records, keeping array order.
 */
package ru.valvafen.app.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscussionCommentMapper {
    private DiscussionCommentMapper() {
    }

    public static List<DiscussionComment> parse(JSONObject payload) throws JSONException {
        JSONArray rows = payload.getJSONArray("items");
        List<DiscussionComment> comments = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            // A JSON null or absent parentId, replyToId or editedAt becomes an empty string, which
            // DiscussionThreads reads as having no parent. Any missing required field throws
            // JSONException.
            comments.add(new DiscussionComment(row.getString("id"), row.getString("authorId"),
                    row.getString("authorName"), row.isNull("parentId") ? "" : row.getString("parentId"),
                    row.isNull("replyToId") ? "" : row.getString("replyToId"),
                    row.getInt("depth"), row.getString("body"), row.getString("createdAt"), row.getInt("likes"),
                    row.isNull("editedAt") ? "" : row.getString("editedAt")));
        }
        return List.copyOf(comments);
    }
}
