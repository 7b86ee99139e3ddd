// Stand-in for the app's backend, for tests and the local start: recorded activities and their privacy.
// POST /activities checks what is particular to an activity (a path, the audience) and hands it on to the generic
// create of EntriesStub (registered after this file; it also checks the plan's route and version); a clientId
// received before is answered with its activity. PUT /activities/client/{clientId}/privacy narrows it to
// "private", before or after it came.
package stubs;

import static stubs.BackendStub.obj;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.BackendStub.ApiError;
import stubs.BackendStub.Call;

final class TracksStub {
    private static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
    private final BackendStub stub;
    /** "<userId> <clientId>" → the entry id of the activity received. */
    private final Map<String, String> received = new HashMap<>();
    /** Activities narrowed to "private", kept also for those not received yet. */
    private final Set<String> narrowed = new HashSet<>();

    TracksStub(BackendStub stub) {
        this.stub = stub;
        stub.route("POST", "/activities", this::create);
        stub.route("PUT", "/activities/client/(" + UUID + ")/privacy", this::makePrivate);
    }

    private BackendStub.Reply create(Call c) throws Exception {
        String key = c.user() + " " + c.body().optString("clientId");
        JSONObject body = c.body(), known = stub.entries.get(received.getOrDefault(key, ""));
        if (known != null) return BackendStub.ok(stub.entriesStub.view(c.user(), known));
        if (!received.containsKey(key)) {
            if (!body.optString("clientId").matches(UUID)) throw new ApiError(400, "invalid_client_id", "Некорректный clientId");
            if (!body.optString("sport").matches("run|ride")) throw new ApiError(400, "invalid_sport", "Выберите бег или велосипед");
            if (!body.optString("audience").matches("followers|private")) throw new ApiError(400, "invalid_audience", "Тренировку видят подписчики или только автор");
            JSONArray communities = body.optJSONArray("communityIds");
            if (body.optString("audience").equals("private") && communities != null && communities.length() > 0)
                throw new ApiError(400, "private_in_community", "Личную тренировку нельзя добавить в сообщества");
            JSONObject details = body.optJSONObject("details");
            JSONArray points = details == null ? null : details.optJSONArray("points");
            if (points == null || points.length() < 2)
                throw new ApiError(422, "track_too_short", "В тренировке нет пути: нужно не меньше двух точек GPS");
            if (narrowed.contains(key)) body.put("audience", "private").put("communityIds", new JSONArray());
        }
        BackendStub.Reply reply = c.pass();
        if (reply.status == 200 && !received.containsKey(key)) {
            String id = new JSONObject(new String(reply.body, java.nio.charset.StandardCharsets.UTF_8)).getString("id");
            received.put(key, id);
            stub.entries.get(id).put("communityIds", body.optJSONArray("communityIds") == null ? new JSONArray() : body.getJSONArray("communityIds"));
        }
        return reply;
    }

    private BackendStub.Reply makePrivate(Call c) throws Exception {
        String clientId = c.group(1), intentId = c.str("intentId"), key = c.user() + " " + clientId;
        if (!c.body().optString("audience").equals("private")) throw new ApiError(400, "invalid_audience", "Доступ можно только сузить до «Только я»");
        narrowed.add(key);
        JSONObject entry = received.containsKey(key) ? stub.entries.get(received.get(key)) : null;
        if (entry != null) entry.put("audience", "private").put("communityIds", new JSONArray());
        stub.log("activity-private " + clientId + " " + (entry == null ? "before-arrival" : entry.getString("id")));
        return BackendStub.ok(obj("clientId", clientId, "intentId", intentId, "audience", "private", "applied", true,
                "entryId", entry == null ? null : entry.getString("id")));
    }
}
