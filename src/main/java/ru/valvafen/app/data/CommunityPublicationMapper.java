/*
 * Converts a community permission payload into a CommunityPublicationChoice. It also answers
 * whether a post or event may be created and whether a post needs approval.
 */
package ru.valvafen.app.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityPublicationMapper {
    private CommunityPublicationMapper() {
    }

    public static CommunityPublicationChoice parse(String requestedId, String title, JSONObject payload) throws JSONException {
        String id = payload.getString("communityId");
        // The payload must describe the requested community. A mismatch is raised as a JSON error
        // rather than returned.
        if (!requestedId.equals(id)) {
            throw new JSONException("Community membership mismatch id=" + requestedId + " response=" + payload);
        }
        String policy = payload.getString("publicationPolicy");
        // Only the policies members and approval are accepted. Any other value fails parsing.
        if (!policy.equals("members") && !policy.equals("approval")) {
            throw new JSONException("Unknown community publication policy response=" + payload);
        }
        return new CommunityPublicationChoice(id, title, payload.getBoolean("canPublishPost"),
                payload.getBoolean("canCreateEvent"), payload.getBoolean("canPublishImmediately"), policy);
    }

    public static boolean canCreate(CommunityPublicationChoice community, String entity) {
        // Any entity name other than posts or events yields false.
        return entity.equals("posts") ? community.canPublishPost() : entity.equals("events") && community.canCreateEvent();
    }

    public static boolean needsApproval(CommunityPublicationChoice community, String entity) {
        // Approval is needed only for posts under the approval policy, and only when immediate
        // publishing is not granted. Events never need it here.
        return entity.equals("posts") &&
                community.publicationPolicy().equals("approval") &&
                !community.canPublishImmediately();
    }
}
