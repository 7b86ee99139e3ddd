// Stand-in for the app's backend, for tests and the local start: communities, membership, submissions, community chat and event participation.
// Communities and events are the entries (kind communities / events) kept in BackendStub.entries; posts, events and
// activities name their community in details.communityId or communityIds and are sorted in as they are first seen.
// EntriesStub asks it who belongs to a community (member, shared) and whether an event is full.
package stubs;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.BackendStub.ApiError;
import stubs.BackendStub.Call;
import stubs.BackendStub.Reply;

import static stubs.BackendStub.hex;
import static stubs.BackendStub.obj;
import static stubs.BackendStub.ok;
import static stubs.BackendStub.put;

final class CommunitiesStub {
    static final int PAGE = 20, CHAT_PAGE = 100, PEOPLE_PAGE = 10, OFFER_HOURS = 12, INVITATION_DAYS = 14;
    private static final String ID = "([a-f0-9]{32})";
    /** A change of these (the time, the start, the route) asks participants to confirm again, as the event editor tells. */
    private static final String[] SIGNIFICANT = {"startsAt", "startLatitude", "startLongitude", "routeId", "routeVersion"};

    private static final class Community {
        final Map<String, String> roles = new LinkedHashMap<>();
        final Set<String> requests = new LinkedHashSet<>(), excluded = new LinkedHashSet<>(), seen = new HashSet<>(), content = new LinkedHashSet<>();
        final Map<String, Invitation> invitations = new LinkedHashMap<>();
        final Map<String, Submission> submissions = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, Map<String, String>> readers = new HashMap<>();
        String publicationPolicy = "members";
    }
    private static final class Invitation {
        final String id = hex(16), communityId, userId; String status = "pending"; final long expiresAt;
        Invitation(String communityId, String userId) { this.communityId = communityId; this.userId = userId; expiresAt = System.currentTimeMillis() + INVITATION_DAYS * 86_400_000L; }
    }
    private static final class Submission {
        final String entryId, authorId; String status = "pending", reason, clientId, digest; int revision = 1;
        Submission(String entryId, String authorId) { this.entryId = entryId; this.authorId = authorId; }
    }
    private static final class Rsvp { String status; long order; Instant offerExpiresAt; String snapshot; }

    private final BackendStub stub;
    private final Map<String, Community> communities = new HashMap<>();
    private final Map<String, Invitation> invitations = new HashMap<>();
    private final Map<String, Map<String, Rsvp>> events = new HashMap<>();
    private long sequence;

    CommunitiesStub(BackendStub stub) {
        this.stub = stub;
        stub.communities = this;
        String base = "/communities/" + ID;
        stub.routeFirst("GET", "/communities", c -> "true".equals(c.query("joined")) ? joined(c) : null);
        stub.route("GET", base + "/membership", c -> ok(membership(c.group(1), community(c.group(1)), c.user())));
        stub.route("POST", base + "/join", this::join);
        stub.route("DELETE", base + "/join", this::leave);
        stub.route("GET", base + "/(members|requests|exclusions)", this::people);
        stub.route("POST", base + "/requests/" + ID + "/decision", this::decideRequest);
        stub.route("DELETE", base + "/exclusions/" + ID, c -> {
            Community com = team(c); com.excluded.remove(c.group(2));
            return ok(obj("userId", c.group(2), "excluded", false));
        });
        stub.route("DELETE", base + "/members/" + ID, this::exclude);
        stub.route("PATCH", base + "/members/" + ID, this::changeRole);
        stub.route("POST", base + "/transfer-ownership", this::transfer);
        stub.route("PATCH", base + "/settings", this::settings);
        stub.route("GET", base + "/invitations", c -> {
            Community com = team(c); JSONArray items = new JSONArray();
            for (Invitation i : com.invitations.values()) items.put(obj("id", i.id, "recipientName", name(i.userId), "status", status(i)));
            return ok(obj("items", items));
        });
        stub.route("POST", base + "/invitations", this::invite);
        stub.route("DELETE", base + "/invitations/" + ID, c -> {
            Invitation i = team(c).invitations.get(c.group(2));
            if (i == null) throw new ApiError(404, "not_found", "Приглашение не найдено");
            if (!status(i).equals("pending")) throw new ApiError(409, "invitation_closed", "Приглашение уже не действует");
            i.status = "revoked";
            return ok(obj("id", i.id, "status", i.status));
        });
        stub.route("GET", "/me/community-invitations", c -> {
            String me = c.user(); JSONArray items = new JSONArray();
            for (Invitation i : invitations.values()) if (i.userId.equals(me))
                items.put(obj("id", i.id, "communityId", i.communityId, "communityName", title(i.communityId), "status", status(i)));
            return ok(obj("items", items));
        });
        stub.route("POST", "/community-invitations/" + ID + "/accept", this::accept);
        stub.route("GET", base + "/(posts|events|activities)", this::contentList);
        stub.route("DELETE", base + "/content/" + ID, this::detach);
        stub.route("GET", base + "/submissions", this::submissions);
        stub.route("POST", base + "/submissions", this::submit);
        stub.route("POST", base + "/submissions/" + ID + "/decision", this::decide);
        stub.route("DELETE", base + "/submissions/" + ID, c -> {
            Community com = community(c.group(1)); Submission s = com.submissions.get(c.group(2));
            if (s == null || !s.authorId.equals(c.user())) throw new ApiError(404, "not_found", "Заявка не найдена");
            if (!s.status.equals("pending")) throw new ApiError(409, "submission_closed", "Заявка уже рассмотрена");
            s.status = "withdrawn";
            return ok(submission(com, s, c.user()));
        });
        stub.route("GET", base + "/messages", this::messages);
        stub.route("POST", base + "/messages", this::send);
        stub.route("POST", base + "/messages/read", c -> {
            Community com = member(c); String me = c.user(), now = chatTime();
            for (JSONObject m : com.messages) if (!m.optString("senderId").equals(me)) com.readers.get(m.optString("id")).putIfAbsent(me, now);
            return ok(obj("read", true));
        });
        stub.route("GET", "/events/" + ID + "/rsvp", c -> ok(rsvp(c.group(1), c.user())));
        stub.route("POST", "/events/" + ID + "/rsvp", this::respond);
        stub.route("POST", "/events/" + ID + "/rsvp/(accept-offer|reconfirm)", this::confirm);
        stub.route("GET", "/events/" + ID + "/participants", this::participants);
    }

    // ---- communities

    private JSONObject entry(String id, String kind, String missing) {
        JSONObject entry = stub.entries.get(id);
        if (entry == null || !kind.equals(entry.optString("kind"))) throw new ApiError(404, "not_found", missing);
        return entry;
    }

    private Community community(String id) {
        JSONObject entry = entry(id, "communities", "Сообщество не найдено");
        Community com = communities.computeIfAbsent(id, key -> new Community());
        if (com.roles.isEmpty()) com.roles.put(entry.optString("ownerId"), "owner");
        sync(id, com);
        return com;
    }

    /** Sorts in the entries that name this community and were not seen yet; notes edits of submitted ones. */
    private void sync(String id, Community com) {
        for (JSONObject e : stub.entries.values()) {
            String kind = e.optString("kind");
            JSONObject details = e.optJSONObject("details");
            JSONArray ids = e.optJSONArray("communityIds");
            boolean named = (kind.equals("posts") || kind.equals("events")) && details != null && id.equals(details.optString("communityId"))
                    || kind.equals("activities") && ids != null && ids.toString().contains("\"" + id + "\"");
            if (!named || !com.seen.add(e.optString("id"))) continue;
            String author = e.optString("ownerId"), role = com.roles.get(author);
            if (role != null && !immediate(com, role)) {
                Submission s = new Submission(e.optString("id"), author);
                s.digest = digest(e);
                com.submissions.put(s.entryId, s);
            } else if (role != null) com.content.add(e.optString("id"));
        }
        for (Submission s : com.submissions.values()) {
            JSONObject e = stub.entries.get(s.entryId);
            if (e != null && !digest(e).equals(s.digest)) { s.digest = digest(e); s.revision++; }
        }
    }

    private static String digest(JSONObject e) { return e.optString("title") + "\n" + e.optString("description") + "\n" + e.opt("details"); }

    private static boolean team(String role) { return role != null && !role.equals("member"); }
    private static boolean immediate(Community com, String role) { return team(role) || com.publicationPolicy.equals("members"); }

    private String joinPolicy(String id) {
        JSONObject entry = stub.entries.get(id), details = entry.optJSONObject("details");
        return entry.optString("audience").equals("private") || details != null && details.optString("joinPolicy").equals("approval") ? "approval" : "open";
    }

    private JSONObject membership(String id, Community com, String user) {
        String role = com.roles.get(user);
        boolean joined = role != null, team = team(role), owner = "owner".equals(role);
        return obj("communityId", id, "joined", joined, "role", role,
                "status", joined ? "member" : com.excluded.contains(user) ? "excluded" : com.requests.contains(user) ? "pending" : "none",
                "joinPolicy", joinPolicy(id), "publicationPolicy", com.publicationPolicy,
                "canManageMembers", team, "canReviewRequests", team, "canManageRoles", owner || "admin".equals(role),
                "canTransferOwnership", owner, "canReviewSubmissions", team, "canPublishPost", joined, "canCreateEvent", team,
                "canShareActivity", joined, "canPublishImmediately", joined && immediate(com, role));
    }

    /** Whether the user belongs to the community with this id (false when there is none; its owner alone until it is first used). */
    boolean member(String id, String user) {
        Community com = communities.get(id); JSONObject entry = stub.entries.get(id);
        return com != null ? com.roles.containsKey(user) : entry != null && entry.optString("kind").equals("communities") && entry.optString("ownerId").equals(user);
    }

    /** Whether the user belongs to a community whose content holds the entry. */
    boolean shared(String entryId, String user) {
        for (Community com : communities.values()) if (com.roles.containsKey(user) && com.content.contains(entryId)) return true;
        return false;
    }

    private Community member(Call c) {
        Community com = community(c.group(1));
        if (!com.roles.containsKey(c.user())) throw new ApiError(403, "not_member", "Доступно участникам сообщества");
        return com;
    }

    private Community team(Call c) {
        Community com = community(c.group(1));
        if (!team(com.roles.get(c.user()))) throw new ApiError(403, "forbidden", "Доступно команде сообщества");
        return com;
    }

    private String name(String user) { BackendStub.Account a = stub.accounts.get(user); return a == null ? "Участник" : a.name; }
    private String title(String id) { JSONObject e = stub.entries.get(id); return e == null ? "Сообщество" : e.optString("title"); }

    private Reply joined(Call c) {
        String me = c.user();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : new ArrayList<>(stub.entries.values()))
            if (e.optString("kind").equals("communities") && community(e.optString("id")).roles.containsKey(me)) found.add(obj("id", e.optString("id"), "title", e.optString("title")));
        return page(found, c, 30);
    }

    private Reply join(Call c) throws Exception {
        String id = c.group(1), me = c.user(); Community com = community(id);
        if (com.excluded.contains(me)) throw new ApiError(403, "excluded", "Вы исключены из сообщества");
        if (!com.roles.containsKey(me)) {
            if (joinPolicy(id).equals("open")) { com.roles.put(me, "member"); com.requests.remove(me); }
            else com.requests.add(me);
            String owner = com.roles.entrySet().stream().filter(e -> e.getValue().equals("owner")).map(Map.Entry::getKey).findFirst().orElse(null);
            stub.settings.notify(owner, me, "communities", obj("body", c.account().name + (com.roles.containsKey(me) ? ": новый участник «" : ": заявка в «")
                    + stub.entries.get(id).optString("title") + "»", "targetKind", "entry", "targetId", id, "scopeKind", "community", "scopeId", id));
        }
        return ok(membership(id, com, me));
    }

    private Reply leave(Call c) {
        String id = c.group(1), me = c.user(); Community com = community(id);
        if ("owner".equals(com.roles.get(me))) throw new ApiError(409, "owner_cannot_leave", "Сначала передайте сообщество другому участнику");
        com.roles.remove(me); com.requests.remove(me);
        return ok(membership(id, com, me));
    }

    private Reply people(Call c) {
        Community com = c.group(2).equals("members") ? member(c) : team(c);
        List<JSONObject> items = new ArrayList<>();
        switch (c.group(2)) {
            case "members" -> com.roles.forEach((user, role) -> items.add(obj("userId", user, "name", name(user), "role", role)));
            case "requests" -> com.requests.forEach(user -> items.add(obj("userId", user, "name", name(user))));
            default -> com.excluded.forEach(user -> items.add(obj("userId", user, "name", name(user))));
        }
        return page(items, c, PAGE);
    }

    private Reply decideRequest(Call c) {
        Community com = team(c); String user = c.group(2), decision = c.str("decision");
        if (!com.requests.contains(user)) throw new ApiError(404, "not_found", "Заявка не найдена");
        if (!decision.equals("accept") && !decision.equals("reject")) throw new ApiError(400, "invalid_decision", "Неизвестное решение");
        com.requests.remove(user);
        if (decision.equals("accept")) com.roles.put(user, "member");
        return ok(obj("userId", user, "decision", decision));
    }

    /** Whether the actor may act on the target's role: the owner on anyone else, an admin on moderators and members, a moderator (excluding only) on members. */
    private static void mayManage(String actor, String target, boolean excluding) {
        boolean allowed = target != null && !target.equals("owner") && (actor.equals("owner")
                || actor.equals("admin") && !target.equals("admin") || excluding && actor.equals("moderator") && target.equals("member"));
        if (!allowed) throw new ApiError(403, "forbidden", "Недостаточно прав");
    }

    private Reply exclude(Call c) {
        Community com = team(c); String user = c.group(2);
        if (user.equals(c.user())) throw new ApiError(409, "self", "Нельзя исключить себя");
        mayManage(com.roles.get(c.user()), com.roles.get(user), true);
        com.roles.remove(user); com.excluded.add(user);
        return ok(obj("userId", user, "excluded", true));
    }

    private Reply changeRole(Call c) {
        Community com = team(c); String user = c.group(2), actor = com.roles.get(c.user()), role = c.str("role");
        if (user.equals(c.user()) || actor.equals("moderator")) throw new ApiError(403, "forbidden", "Недостаточно прав");
        mayManage(actor, com.roles.get(user), false);
        if (!List.of("admin", "moderator", "member").contains(role) || role.equals("admin") && !actor.equals("owner"))
            throw new ApiError(400, "invalid_role", "Эту роль назначить нельзя");
        com.roles.put(user, role);
        return ok(obj("userId", user, "role", role));
    }

    private Reply transfer(Call c) {
        String id = c.group(1), me = c.user(), user = c.str("userId"); Community com = community(id);
        if (!"owner".equals(com.roles.get(me))) throw new ApiError(403, "forbidden", "Передать сообщество может только владелец");
        if (user.equals(me) || !com.roles.containsKey(user)) throw new ApiError(409, "not_member", "Новый владелец должен быть участником");
        com.roles.put(user, "owner"); com.roles.put(me, "admin");
        JSONObject entry = stub.entries.get(id);
        put(entry, "ownerId", user); put(entry, "ownerName", name(user));
        return ok(membership(id, com, me));
    }

    private Reply settings(Call c) {
        String id = c.group(1); Community com = team(c); JSONObject body = c.body();
        String publication = body.optString("publicationPolicy", com.publicationPolicy), join = body.optString("joinPolicy", null);
        if (!publication.equals("members") && !publication.equals("approval") || join != null && !join.equals("open") && !join.equals("approval"))
            throw new ApiError(400, "invalid_policy", "Неизвестное правило");
        if (join != null && stub.entries.get(id).optString("audience").equals("private"))
            throw new ApiError(409, "private_community", "В закрытое сообщество вступают только по заявке");
        com.publicationPolicy = publication;
        if (join != null) {
            JSONObject entry = stub.entries.get(id), details = entry.optJSONObject("details");
            if (details == null) put(entry, "details", details = new JSONObject());
            put(details, "joinPolicy", join);
            if (join.equals("open")) for (String user : com.requests) com.roles.put(user, "member");
            if (join.equals("open")) com.requests.clear();
        }
        return ok(membership(id, com, c.user()));
    }

    private static String status(Invitation i) {
        if (i.status.equals("pending") && i.expiresAt < System.currentTimeMillis()) i.status = "expired";
        return i.status;
    }

    private Reply invite(Call c) {
        Community com = team(c); String user = c.str("userId");
        if (!stub.accounts.containsKey(user)) throw new ApiError(404, "not_found", "Пользователь не найден");
        if (com.roles.containsKey(user)) throw new ApiError(409, "already_member", "Уже в сообществе");
        for (Invitation i : com.invitations.values())
            if (i.userId.equals(user) && status(i).equals("pending")) throw new ApiError(409, "already_invited", "Приглашение уже отправлено");
        Invitation i = new Invitation(c.group(1), user);
        com.invitations.put(i.id, i); invitations.put(i.id, i);
        return ok(obj("id", i.id, "recipientName", name(user), "status", i.status));
    }

    private Reply accept(Call c) {
        Invitation i = invitations.get(c.group(1)); String me = c.user();
        if (i == null || !i.userId.equals(me)) throw new ApiError(404, "not_found", "Приглашение не найдено");
        if (!status(i).equals("pending")) throw new ApiError(409, "invitation_closed", "Приглашение уже не действует");
        Community com = community(i.communityId);
        i.status = "accepted";
        com.excluded.remove(me); com.requests.remove(me); com.roles.putIfAbsent(me, "member");
        return ok(membership(i.communityId, com, me));
    }

    // ---- content and submissions

    private Reply contentList(Call c) throws Exception {
        Community com = member(c); String kind = c.group(2), me = c.user(); boolean team = team(com.roles.get(me));
        List<JSONObject> items = new ArrayList<>();
        for (String id : com.content) {
            JSONObject e = stub.entries.get(id);
            if (e == null || !e.optString("kind").equals(kind)) continue;
            JSONObject copy = new JSONObject(e.toString()), permissions = copy.optJSONObject("permissions");
            if (permissions == null) put(copy, "permissions", permissions = new JSONObject());
            put(permissions, "canRemoveFromCommunity", team || e.optString("ownerId").equals(me));
            items.add(0, copy);
        }
        return page(items, c, 30);
    }

    private Reply detach(Call c) {
        Community com = member(c); String id = c.group(2); JSONObject e = stub.entries.get(id);
        if (!com.content.contains(id)) throw new ApiError(404, "not_found", "Публикации нет в сообществе");
        if (!team(com.roles.get(c.user())) && (e == null || !e.optString("ownerId").equals(c.user()))) throw new ApiError(403, "forbidden", "Недостаточно прав");
        com.content.remove(id);
        return ok(obj("entryId", id, "removed", true));
    }

    private JSONObject submission(Community com, Submission s, String me) {
        boolean team = team(com.roles.get(me)), pending = s.status.equals("pending");
        return obj("entryId", s.entryId, "entry", stub.entries.get(s.entryId), "authorName", name(s.authorId), "status", s.status,
                "reason", s.reason, "canReview", team && pending, "canWithdraw", pending && s.authorId.equals(me), "revision", s.revision);
    }

    private Reply submissions(Call c) {
        boolean mine = "true".equals(c.query("mine"));
        Community com = mine ? member(c) : team(c); String me = c.user(), status = c.query("status");
        List<JSONObject> items = new ArrayList<>();
        for (Submission s : com.submissions.values())
            if ((!mine || s.authorId.equals(me)) && (status == null || s.status.equals(status))) items.add(0, submission(com, s, me));
        return page(items, c, 30);
    }

    private Reply submit(Call c) {
        Community com = member(c); String me = c.user(), id = c.str("entryId"), clientId = c.str("clientId");
        JSONObject e = stub.entries.get(id);
        if (e == null || !e.optString("ownerId").equals(me)) throw new ApiError(404, "not_found", "Тренировка не найдена");
        Submission s = com.submissions.get(id);
        if (s != null && clientId.equals(s.clientId)) return ok(submission(com, s, me));
        if (!e.optString("kind").equals("activities") || !e.optString("audience").equals("followers"))
            throw new ApiError(409, "audience", "Доступны тренировки с аудиторией «Подписчики»");
        if (com.content.contains(id) || s != null && s.status.equals("pending")) throw new ApiError(409, "already_shared", "Тренировка уже отправлена в сообщество");
        com.seen.add(id);
        s = new Submission(id, me);
        s.clientId = clientId; s.digest = digest(e);
        if (immediate(com, com.roles.get(me))) { s.status = "approved"; com.content.add(id); }
        com.submissions.put(id, s);
        return ok(submission(com, s, me));
    }

    private Reply decide(Call c) {
        Community com = team(c); Submission s = com.submissions.get(c.group(2)); String decision = c.str("decision");
        if (s == null) throw new ApiError(404, "not_found", "Заявка не найдена");
        if (!s.status.equals("pending")) throw new ApiError(409, "submission_closed", "Заявка уже рассмотрена");
        if (c.body().optInt("revision") != s.revision) throw new ApiError(409, "revision_changed", "Публикация изменилась");
        if (!decision.equals("approve") && !decision.equals("reject")) throw new ApiError(400, "invalid_decision", "Неизвестное решение");
        s.status = decision.equals("approve") ? "approved" : "rejected";
        String reason = c.body().optString("reason").trim();
        s.reason = reason.isEmpty() ? null : reason;
        if (s.status.equals("approved")) com.content.add(s.entryId);
        return ok(submission(com, s, c.user()));
    }

    // ---- community chat

    private static String chatTime() { return OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    private Reply messages(Call c) throws Exception {
        Community com = member(c); String me = c.user();
        int offset = offset(c), others = com.roles.size() - 1, end = Math.max(0, com.messages.size() - offset);
        JSONArray items = new JSONArray();
        for (int i = Math.max(0, end - CHAT_PAGE); i < end; i++) {
            JSONObject m = new JSONObject(com.messages.get(i).toString());
            Map<String, String> read = com.readers.get(m.optString("id"));
            put(m, "readAt", m.optString("senderId").equals(me) ? m.optString("createdAt") : read.get(me));
            put(m, "readCount", read.size()); put(m, "memberCount", others);
            items.put(m);
        }
        return ok(obj("items", items, "nextOffset", end > CHAT_PAGE ? offset + CHAT_PAGE : null));
    }

    private Reply send(Call c) {
        Community com = member(c); String me = c.user(); JSONObject body = c.body();
        String clientId = body.optString("clientId"), text = body.optString("body").trim();
        JSONArray media = body.optJSONArray("mediaIds");
        for (JSONObject m : com.messages) if (m.optString("senderId").equals(me) && !clientId.isEmpty() && clientId.equals(m.optString("clientId"))) return ok(m);
        if (text.isEmpty() && (media == null || media.length() == 0) && body.isNull("latitude"))
            throw new ApiError(400, "empty_message", "Напишите сообщение");
        JSONObject m = obj("id", String.format("%016x", ++sequence) + hex(8), "senderId", me, "senderName", name(me), "body", text,
                "mediaIds", media == null ? new JSONArray() : media, "createdAt", chatTime(), "clientId", clientId, "contextId", null,
                "latitude", body.isNull("latitude") ? null : body.opt("latitude"), "longitude", body.isNull("longitude") ? null : body.opt("longitude"));
        com.messages.add(m); com.readers.put(m.optString("id"), new LinkedHashMap<>());
        return ok(m);
    }

    // ---- events

    private Map<String, Rsvp> event(String id) {
        JSONObject entry = entry(id, "events", "Встреча не найдена");
        Map<String, Rsvp> answers = events.computeIfAbsent(id, key -> new LinkedHashMap<>());
        Integer capacity = capacity(entry);
        Instant now = Instant.now();
        for (Rsvp r : answers.values()) if (r.status.equals("offered") && r.offerExpiresAt.isBefore(now)) r.status = "none";
        // Places freed (or added) go to the waitlist in order, as offers with a deadline.
        while (capacity != null && free(entry, answers) > 0) {
            Rsvp first = answers.values().stream().filter(r -> r.status.equals("waitlist")).min(Comparator.comparingLong(r -> r.order)).orElse(null);
            if (first == null) break;
            first.status = "offered"; first.offerExpiresAt = now.plusSeconds(OFFER_HOURS * 3600L);
        }
        return answers;
    }

    private static Integer capacity(JSONObject entry) {
        JSONObject details = entry.optJSONObject("details");
        return details == null || details.isNull("capacity") ? null : details.optInt("capacity");
    }

    /** Whether the event has a limit of places and none is free. */
    boolean full(String id) { Map<String, Rsvp> answers = event(id); JSONObject entry = stub.entries.get(id); return capacity(entry) != null && free(entry, answers) == 0; }

    private static long count(Map<String, Rsvp> answers, String status) { return answers.values().stream().filter(r -> r.status.equals(status)).count(); }
    private static int free(JSONObject entry, Map<String, Rsvp> answers) {
        return (int) Math.max(0, capacity(entry) - 1 - count(answers, "yes") - count(answers, "offered"));
    }

    private static String snapshot(JSONObject entry) {
        JSONObject details = entry.optJSONObject("details"), out = new JSONObject();
        for (String key : SIGNIFICANT) if (details != null) put(out, key, details.opt(key));
        return out.toString();
    }

    private static boolean cancelled(JSONObject entry) {
        JSONObject details = entry.optJSONObject("details");
        return details != null && details.optString("status").equals("cancelled");
    }

    private JSONObject rsvp(String id, String me) {
        Map<String, Rsvp> answers = event(id); JSONObject entry = stub.entries.get(id);
        boolean organizer = entry.optString("ownerId").equals(me);
        Rsvp mine = answers.get(me);
        String status = organizer ? "yes" : mine == null ? "none" : mine.status;
        Integer capacity = capacity(entry), position = null;
        if (status.equals("waitlist")) position = (int) answers.values().stream().filter(r -> r.status.equals("waitlist") && r.order <= mine.order).count();
        JSONObject details = entry.optJSONObject("details");
        return obj("status", status, "attending", 1 + count(answers, "yes"), "capacity", capacity,
                "expectedParticipants", details == null || details.isNull("expectedParticipants") ? null : details.optInt("expectedParticipants"),
                "freePlaces", capacity == null ? null : free(entry, answers), "reservedOffers", count(answers, "offered"), "waitlistPosition", position,
                "offerExpiresAt", status.equals("offered") ? mine.offerExpiresAt.atOffset(ZoneOffset.UTC).toString() : null,
                "needsReconfirmation", !organizer && status.equals("yes") && !mine.snapshot.equals(snapshot(entry)),
                "canRespond", !organizer && !cancelled(entry), "canAcceptOffer", status.equals("offered"), "isOrganizer", organizer);
    }

    private Reply respond(Call c) throws Exception {
        String id = c.group(1), me = c.user(), status = c.str("status");
        if (!List.of("yes", "maybe", "no", "waitlist").contains(status)) throw new ApiError(400, "invalid_status", "Неизвестный ответ");
        Map<String, Rsvp> answers = event(id); JSONObject entry = stub.entries.get(id);
        if (entry.optString("ownerId").equals(me)) throw new ApiError(409, "organizer", "Организатор уже участвует");
        if (cancelled(entry)) throw new ApiError(409, "cancelled", "Встреча отменена");
        Rsvp r = answers.computeIfAbsent(me, key -> { Rsvp fresh = new Rsvp(); fresh.status = "none"; return fresh; });
        if (r.status.equals(status) || status.equals("yes") && r.status.equals("offered")) return status.equals("yes") ? take(c, answers, entry, r) : ok(rsvp(id, me));
        boolean full = capacity(entry) != null && free(entry, answers) == 0;
        if (status.equals("yes") && full) throw new ApiError(409, "full", "Свободных мест нет. Встаньте в лист ожидания");
        if (status.equals("waitlist") && (!full || r.status.equals("yes"))) throw new ApiError(409, "places_free", "Есть свободные места");
        if (status.equals("yes")) return take(c, answers, entry, r);
        r.status = status; r.order = ++sequence;
        answered(c, entry, status);
        return ok(rsvp(id, me));
    }

    private Reply take(Call c, Map<String, Rsvp> answers, JSONObject entry, Rsvp r) throws Exception {
        if (!r.status.equals("yes")) { r.status = "yes"; r.order = ++sequence; r.snapshot = snapshot(entry); answered(c, entry, "yes"); }
        return ok(rsvp(c.group(1), c.user()));
    }

    /** The organizer hears of a participant's answer. */
    private void answered(Call c, JSONObject entry, String status) throws Exception {
        stub.settings.notify(entry.optString("ownerId"), c.user(), "events", obj("body", c.account().name + ": ответ «" + status + "» на «" + entry.optString("title") + "»",
                "targetKind", "entry", "targetId", entry.optString("id"), "scopeKind", "event", "scopeId", entry.optString("id")));
    }

    private Reply confirm(Call c) throws Exception {
        String id = c.group(1), me = c.user(); Map<String, Rsvp> answers = event(id); JSONObject entry = stub.entries.get(id);
        Rsvp r = answers.get(me);
        if (c.group(2).equals("accept-offer")) {
            if (r == null || !r.status.equals("offered")) throw new ApiError(409, "no_offer", "Предложение места больше не действует");
            return take(c, answers, entry, r);
        }
        if (r == null || !r.status.equals("yes")) throw new ApiError(409, "not_attending", "Вы не записаны на встречу");
        r.snapshot = snapshot(entry);
        return ok(rsvp(id, me));
    }

    private Reply participants(Call c) {
        String id = c.group(1); c.user(); Map<String, Rsvp> answers = event(id); JSONObject entry = stub.entries.get(id);
        String organizer = entry.optString("ownerId"), now = snapshot(entry);
        List<JSONObject> items = new ArrayList<>();
        items.add(person(organizer, "yes", true, false));
        for (String status : List.of("yes", "offered", "waitlist", "maybe"))
            answers.entrySet().stream().filter(a -> a.getValue().status.equals(status)).sorted(Comparator.comparingLong(a -> a.getValue().order))
                    .forEach(a -> items.add(person(a.getKey(), status, false, status.equals("yes") && !a.getValue().snapshot.equals(now))));
        return page(items, c, PEOPLE_PAGE);
    }

    private JSONObject person(String user, String status, boolean organizer, boolean reconfirm) {
        BackendStub.Account a = stub.accounts.get(user);
        return obj("userId", user, "name", name(user), "avatarMediaId", a == null ? null : a.avatarMediaId, "status", status,
                "isOrganizer", organizer, "needsReconfirmation", reconfirm);
    }

    // ---- paging

    private static int offset(Call c) {
        try { return Math.max(0, Integer.parseInt(c.query().getOrDefault("offset", "0"))); }
        catch (NumberFormatException e) { throw new ApiError(400, "invalid_offset", "Некорректный запрос"); }
    }

    private static Reply page(List<JSONObject> all, Call c, int size) {
        int offset = offset(c), limit = c.query("limit") == null ? size : Math.min(size, Integer.parseInt(c.query("limit")));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.put(all.get(i));
        return ok(obj("items", items, "nextOffset", offset + limit < all.size() ? offset + limit : null));
    }
}
