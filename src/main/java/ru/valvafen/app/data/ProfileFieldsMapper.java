/*
 * Converts profile fields to and from JSON and builds a patch holding only the changed fields. It
 * also merges a user's later edits over server-confirmed values. A null birthday or gender maps to
 * JSON null in both directions.
 */
package ru.valvafen.app.data;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileFieldsMapper {
    private ProfileFieldsMapper() {}

    public static ProfileFields parse(JSONObject response) throws JSONException {
        String birthday = response.isNull("birthday") ? null : response.getString("birthday");
        String gender = response.isNull("gender") ? null : response.getString("gender");
        // "unspecified" counts as unset, so serialize later writes null instead of that word.
        if ("unspecified".equals(gender)) gender = null;
        // Name and bio are required; getString throws JSONException if either is missing.
        return new ProfileFields(response.getString("name"), response.getString("bio"), birthday, gender);
    }

    public static JSONObject serialize(ProfileFields fields) throws JSONException {
        return new JSONObject()
                .put("name", fields.name()).put("bio", fields.bio())
                .put("birthday", fields.birthday() == null ? JSONObject.NULL : fields.birthday())
                .put("gender", fields.gender() == null ? JSONObject.NULL : fields.gender());
    }

    /**
     * Name and bio are compared with equals, so both must be non-null. A cleared birthday or
     * gender is sent as explicit null rather than left out, and identical inputs give an empty
     * patch.
     */
    public static JSONObject buildPatch(ProfileFields source, ProfileFields target)
            throws JSONException {
        JSONObject patch = new JSONObject();
        if (!source.name().equals(target.name()))
            patch.put("name", target.name());
        if (!source.bio().equals(target.bio()))
            patch.put("bio", target.bio());
        if (!Objects.equals(source.birthday(), target.birthday())) {
            patch.put("birthday", target.birthday() == null
                    ? JSONObject.NULL : target.birthday());
        }
        if (!Objects.equals(source.gender(), target.gender())) {
            patch.put("gender", target.gender() == null
                    ? JSONObject.NULL : target.gender());
        }
        return patch;
    }

    /**
     * For each field, a draft value the user has not touched since the request takes the confirmed
     * value; otherwise the draft value is kept. Example: requested name "Ann", draft "Ann",
     * confirmed "Anna" → "Anna"; requested bio "", draft bio "hi" → "hi".
     */
    public static ProfileFields rebase(
            ProfileFields requested,
            ProfileFields currentDraft,
            ProfileFields confirmed) {
        return new ProfileFields(
                requested.name().equals(currentDraft.name()) ? confirmed.name() : currentDraft.name(),
                requested.bio().equals(currentDraft.bio()) ? confirmed.bio() : currentDraft.bio(),
                Objects.equals(requested.birthday(), currentDraft.birthday())
                        ? confirmed.birthday() : currentDraft.birthday(),
                Objects.equals(requested.gender(), currentDraft.gender())
                        ? confirmed.gender() : currentDraft.gender());
    }
}
