// Stand-in for the app's backend, for tests and the local start: people, relations, blocks, messages and comments.
package stubs;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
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

import stubs.BackendStub.Account;
import stubs.BackendStub.ApiError;
import stubs.BackendStub.Call;

import static stubs.BackendStub.obj;
import static stubs.BackendStub.ok;
import static stubs.BackendStub.put;

/**
 * Registers its routes on the shared BackendStub, sets itself as stub.people, and answers from
 * in-memory collections: follow and block pairs kept as "a>b" strings, messages and comments in
 * insertion order, and comment likes as sets of user ids. Handlers read accounts, entries and
 * settings from the shared stub and report follows, messages and comments through
 * stub.settings.notify. Times from now() never repeat, so insertion order and createdAt order
 * agree, and conversation lists sort on those strings. A block drops follows both ways, and a
 * blocked pair cannot follow, find each other in search or exchange messages.
 */
final class PeopleStub {
    private static final String ID = "([a-f0-9]{32})";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
    private final BackendStub stub;
    /** "a>b": a follows b / a blocks b. */
    private final Set<String> follows = new HashSet<>(), blocks = new LinkedHashSet<>();
    /** Direct messages by id: id, senderId, recipientId, body, mediaIds, createdAt, readAt, contextId, latitude, longitude, clientId, witness. */
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    /** Comments by id: id, entryId, authorId, parentId, replyToId, depth, body, createdAt, editedAt. */
    private final Map<String, JSONObject> comments = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private LocalDateTime last = LocalDateTime.MIN;

    PeopleStub(BackendStub stub) {
        this.stub = stub;
        stub.people = this;
        stub.route("GET", "/users", this::search);
        stub.route("GET", "/users/" + ID, c -> ok(stub.settings.shownProfile(put(user(person(c.group(1))), "bio", person(c.group(1)).bio), c.user())));
        stub.route("GET", "/users/" + ID + "/relation", c -> {
            String me = c.user(), other = person(c.group(1)).id;
            return ok(obj("following", follows.contains(me + ">" + other), "followedBy", follows.contains(other + ">" + me),
                    "blocked", blocks.contains(me + ">" + other), "blockedBy", blocks.contains(other + ">" + me)));
        });
        stub.route("POST", "/users/" + ID + "/follow", c -> {
            String me = c.user(), other = other(c);
            if (blocked(me, other)) throw new ApiError(403, "blocked", "Подписка недоступна");
            if (follows.add(me + ">" + other)) stub.settings.notify(other, me, "follows", obj("body", c.account().name + ": новая подписка на вас",
                    "targetKind", "user", "targetId", me, "scopeKind", "user", "scopeId", me));
            return ok(obj("following", true));
        });
        stub.route("DELETE", "/users/" + ID + "/follow", c -> { follows.remove(c.user() + ">" + other(c)); return ok(obj("following", false)); });
        stub.route("POST", "/users/" + ID + "/block", c -> {
            String me = c.user(), other = other(c);
            blocks.add(me + ">" + other);
            follows.remove(me + ">" + other);
            follows.remove(other + ">" + me);
            stub.log("blocked " + me + " " + other);
            return ok(obj("blocked", true));
        });
        stub.route("DELETE", "/users/" + ID + "/block", c -> { blocks.remove(c.user() + ">" + person(c.group(1)).id); return ok(obj("blocked", false)); });
        stub.route("GET", "/me/blocks", c -> {
            String prefix = c.user() + ">";
            List<JSONObject> rows = new ArrayList<>();
            for (String pair : blocks) if (pair.startsWith(prefix)) { Account a = stub.accounts.get(pair.substring(prefix.length())); rows.add(obj("id", a.id, "name", a.name)); }
            return page(rows, offset(c), 20);
        });
        stub.route("GET", "/messages", c -> c.query("peer") == null ? conversations(c.user()) : thread(c));
        stub.route("POST", "/messages", this::send);
        stub.route("POST", "/messages/read", c -> {
            String me = c.user(), peer = c.str("peerId");
            int count = 0;
            for (JSONObject m : messages.values())
                if (m.getString("senderId").equals(peer) && m.getString("recipientId").equals(me) && m.isNull("readAt")) { m.put("readAt", now()); count++; }
            return ok(obj("read", count));
        });
        stub.route("PATCH", "/messages/" + ID + "/witness", this::editWitness);
        stub.route("POST", "/messages/" + ID + "/witness/(withdraw|not-match)", this::changeWitness);
        stub.route("GET", "/entries/" + ID + "/comments", c -> {
            String me = c.user(), entry = entry(c.group(1)).getString("id");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject comment : comments.values()) if (comment.getString("entryId").equals(entry)) rows.add(comment(comment, me));
            int from = Math.min(offset(c), rows.size());
            return ok(obj("items", new JSONArray(rows.subList(from, Math.min(rows.size(), from + 100)))));
        });
        stub.route("POST", "/entries/" + ID + "/comments", this::addComment);
        stub.route("PATCH", "/comments/" + ID, c -> {
            JSONObject comment = ownComment(c);
            comment.put("body", commentBody(c)).put("editedAt", now());
            return ok(comment(comment, c.user()));
        });
        stub.route("DELETE", "/comments/" + ID, c -> {
            JSONObject comment = comments.get(c.group(1));
            if (comment == null) throw new ApiError(404, "not_found", "Комментарий не найден");
            JSONObject entry = stub.entries.get(comment.getString("entryId"));
            if (!comment.getString("authorId").equals(c.user()) && (entry == null || !entry.optString("ownerId").equals(c.user())))
                throw new ApiError(403, "forbidden", "Удалить можно только свой комментарий");
            comments.remove(c.group(1));
            return ok(obj("deleted", true, "id", c.group(1)));
        });
        stub.route("POST", "/comments/" + ID + "/like", c -> {
            String me = c.user();
            if (!comments.containsKey(c.group(1))) throw new ApiError(404, "not_found", "Комментарий не найден");
            Set<String> who = likes.computeIfAbsent(c.group(1), k -> new HashSet<>());
            who.add(me);
            return ok(obj("id", c.group(1), "liked", true, "likes", who.size()));
        });
    }

    /** A strictly increasing UTC time in the app's offset-less form, so messages sort in the order they came. */
    private String now() {
        LocalDateTime time = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MICROS);
        last = time.isAfter(last) ? time : last.plusNanos(1000);
        return last.format(TIME);
    }

    private Account person(String id) {
        Account a = stub.accounts.get(id);
        if (a == null) throw new ApiError(404, "user_not_found", "Пользователь не найден");
        return a;
    }

    private static JSONObject user(Account a) {
        JSONObject out = obj("id", a.id, "name", a.name, "avatarMediaId", a.avatarMediaId);
        return a.cityId == null ? out : put(out, "cityId", a.cityId);
    }

    private String other(Call c) {
        String other = person(c.group(1)).id;
        if (other.equals(c.user())) throw new ApiError(400, "self", "Это ваш профиль");
        return other;
    }

    /** Whether a follows b. */
    boolean follows(String a, String b) { return follows.contains(a + ">" + b); }

    private boolean blocked(String a, String b) { return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a); }

    private static int offset(Call c) {
        try { return Math.max(0, Integer.parseInt(c.query().getOrDefault("offset", "0"))); }
        catch (NumberFormatException e) { throw new ApiError(400, "invalid_offset", "Некорректный запрос"); }
    }

    private static BackendStub.Reply page(List<JSONObject> rows, int offset, int size) {
        int from = Math.min(offset, rows.size()), to = Math.min(rows.size(), from + size);
        return ok(obj("items", new JSONArray(rows.subList(from, to)), "nextOffset", to < rows.size() ? to : null));
    }

    private BackendStub.Reply search(Call c) throws Exception {
        String me = c.user(), query = c.query().getOrDefault("query", "").trim().toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (Account a : stub.accounts.values())
            if (a.name.toLowerCase().contains(query) && !blocked(me, a.id)) rows.add(stub.settings.shownProfile(user(a), me));
        return page(rows, offset(c), 20);
    }

    private JSONObject entry(String id) {
        JSONObject entry = stub.entries.get(id);
        if (entry == null) throw new ApiError(404, "not_found", "Запись недоступна");
        return entry;
    }

    // --- messages

    private boolean between(JSONObject m, String a, String b) throws Exception {
        String from = m.getString("senderId"), to = m.getString("recipientId");
        return from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a);
    }

    private BackendStub.Reply conversations(String me) throws Exception {
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (JSONObject m : messages.values()) {
            String from = m.getString("senderId"), peer = from.equals(me) ? m.getString("recipientId") : from;
            if (!from.equals(me) && !m.getString("recipientId").equals(me)) continue;
            latest.put(peer, m);
            if (!from.equals(me) && m.isNull("readAt")) unread.merge(peer, 1, Integer::sum);
        }
        List<JSONObject> rows = new ArrayList<>();
        latest.forEach((peer, m) -> {
            Account a = stub.accounts.get(peer);
            rows.add(obj("id", peer, "name", a.name, "avatarMediaId", a.avatarMediaId, "unreadCount", unread.getOrDefault(peer, 0),
                    "lastMessage", m.optString("body"), "lastAt", m.optString("createdAt")));
        });
        rows.sort(Comparator.comparing((JSONObject row) -> row.optString("lastAt")).reversed());
        return ok(obj("items", new JSONArray(rows)));
    }

    /** The newest first, 50 a page; offset counts back from the newest. */
    private BackendStub.Reply thread(Call c) throws Exception {
        String me = c.user(), peer = person(c.query("peer")).id;
        if (blocked(me, peer)) throw new ApiError(403, "blocked", "Переписка недоступна");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : messages.values()) if (between(m, me, peer)) rows.add(0, view(m, me));
        int from = Math.min(offset(c), rows.size());
        return ok(obj("items", new JSONArray(rows.subList(from, Math.min(rows.size(), from + 50)))));
    }

    private JSONObject view(JSONObject m, String me) throws Exception {
        JSONObject out = new JSONObject(m.toString());
        out.remove("clientId");
        out.put("senderName", stub.accounts.get(m.getString("senderId")).name);
        JSONObject witness = m.optJSONObject("witness");
        if (witness != null) {
            String status = witness.getString("status");
            boolean sender = m.getString("senderId").equals(me);
            out.put("witness", new JSONObject(witness.toString()).put("canEdit", sender && status.equals("reported"))
                    .put("canWithdraw", sender && !status.equals("withdrawn")).put("canReject", !sender && status.equals("reported")));
        }
        return out;
    }

    private static void requireObservedAt(String value) {
        try {
            if (OffsetDateTime.parse(value).toInstant().isAfter(Instant.now().plusSeconds(300)))
                throw new ApiError(400, "observed_in_future", "Время наблюдения не может быть в будущем");
        } catch (java.time.format.DateTimeParseException e) {
            throw new ApiError(400, "observed_at_required", "Укажите, когда видели велосипед");
        }
    }

    private BackendStub.Reply send(Call c) throws Exception {
        String me = c.user(), peer = c.str("recipientId"), text = c.body().optString("body").trim();
        JSONObject body = c.body();
        String clientId = body.optString("clientId");
        for (JSONObject m : messages.values())
            if (!clientId.isEmpty() && m.getString("senderId").equals(me) && clientId.equals(m.optString("clientId"))) return ok(view(m, me));
        person(peer);
        if (peer.equals(me)) throw new ApiError(400, "self", "Нельзя написать самому себе");
        if (blocked(me, peer)) throw new ApiError(403, "blocked", "Переписка недоступна");
        JSONArray media = body.optJSONArray("mediaIds");
        boolean hasPlace = body.opt("latitude") instanceof Number;
        if (text.isEmpty() && (media == null || media.length() == 0) && !hasPlace) throw new ApiError(400, "empty_message", "Напишите сообщение");
        if (text.length() > 4000) throw new ApiError(400, "message_too_long", "Сообщение длиннее 4000 знаков");
        String context = body.isNull("contextId") ? null : body.optString("contextId", null);
        if (context != null) entry(context);
        JSONObject witness = null;
        if (body.optBoolean("witness")) {
            JSONObject lost = context == null ? null : stub.entries.get(context);
            JSONObject details = lost == null ? null : lost.optJSONObject("details");
            if (lost == null || !lost.optString("kind").equals("lost") || !lost.optString("ownerId").equals(peer)
                    || details != null && !details.optString("status", "active").equals("active"))
                throw new ApiError(409, "search_closed", "Розыск закрыт или не найден");
            requireObservedAt(body.optString("observedAt"));
            witness = obj("status", "reported", "observedAt", body.getString("observedAt"), "revision", 1);
        }
        String id = BackendStub.hex(16);
        JSONObject m = obj("id", id, "senderId", me, "recipientId", peer, "body", text, "mediaIds", media == null ? new JSONArray() : media,
                "createdAt", now(), "readAt", null, "contextId", context, "latitude", hasPlace ? body.get("latitude") : null,
                "longitude", hasPlace ? body.opt("longitude") : null, "clientId", clientId, "witness", witness);
        messages.put(id, m);
        stub.log("message " + me + " " + peer + " " + text);
        stub.settings.notify(peer, me, "messages", obj("body", c.account().name + ": " + text, "targetKind", "user", "targetId", me, "scopeKind", "user", "scopeId", me));
        return ok(view(m, me));
    }

    private JSONObject witnessMessage(Call c) throws Exception {
        JSONObject m = messages.get(c.group(1));
        if (m == null || m.isNull("witness") || !m.getString("senderId").equals(c.user()) && !m.getString("recipientId").equals(c.user())) throw new ApiError(404, "not_found", "Сообщение не найдено");
        return m;
    }

    private BackendStub.Reply editWitness(Call c) throws Exception {
        JSONObject m = witnessMessage(c), witness = m.getJSONObject("witness"), body = c.body();
        if (!m.getString("senderId").equals(c.user()) || !witness.getString("status").equals("reported"))
            throw new ApiError(403, "forbidden", "Наблюдение нельзя изменить");
        if (body.optInt("revision", -1) != witness.getInt("revision"))
            throw new ApiError(409, "revision_changed", "Наблюдение уже изменено. Обновите переписку");
        requireObservedAt(body.optString("observedAt"));
        boolean hasPlace = body.opt("latitude") instanceof Number;
        m.put("body", body.optString("body").trim()).put("mediaIds", body.optJSONArray("mediaIds") == null ? new JSONArray() : body.getJSONArray("mediaIds"));
        put(m, "latitude", hasPlace ? body.get("latitude") : null);
        put(m, "longitude", hasPlace ? body.opt("longitude") : null);
        witness.put("observedAt", body.getString("observedAt")).put("revision", witness.getInt("revision") + 1);
        return ok(view(m, c.user()));
    }

    private BackendStub.Reply changeWitness(Call c) throws Exception {
        JSONObject m = witnessMessage(c), witness = m.getJSONObject("witness");
        boolean withdraw = c.group(2).equals("withdraw"), sender = m.getString("senderId").equals(c.user());
        String status = witness.getString("status");
        if (withdraw ? !sender || status.equals("withdrawn") : sender || !status.equals("reported"))
            throw new ApiError(403, "forbidden", withdraw ? "Отозвать может только автор наблюдения" : "Отметить может только владелец объявления");
        witness.put("status", withdraw ? "withdrawn" : "not_match").put("revision", witness.getInt("revision") + 1);
        if (withdraw) {
            m.put("body", "").put("mediaIds", new JSONArray());
            put(m, "latitude", null);
            put(m, "longitude", null);
            put(witness, "observedAt", null);
        }
        return ok(view(m, c.user()));
    }

    // --- comments

    private JSONObject comment(JSONObject comment, String me) throws Exception {
        Set<String> who = likes.getOrDefault(comment.getString("id"), Set.of());
        return new JSONObject(comment.toString()).put("authorName", stub.accounts.get(comment.getString("authorId")).name)
                .put("likes", who.size()).put("liked", who.contains(me));
    }

    private static String commentBody(Call c) {
        String text = c.body().optString("body").trim();
        if (text.isEmpty()) throw new ApiError(400, "empty_comment", "Напишите комментарий");
        if (text.length() > 2000) throw new ApiError(400, "comment_too_long", "Комментарий длиннее 2000 знаков");
        return text;
    }

    private JSONObject ownComment(Call c) throws Exception {
        JSONObject comment = comments.get(c.group(1));
        if (comment == null) throw new ApiError(404, "not_found", "Комментарий не найден");
        if (!comment.getString("authorId").equals(c.user())) throw new ApiError(403, "forbidden", "Изменить можно только свой комментарий");
        return comment;
    }

    private BackendStub.Reply addComment(Call c) throws Exception {
        String me = c.user(), entry = entry(c.group(1)).getString("id"), text = commentBody(c);
        String replyTo = c.body().optString("replyToId", "");
        JSONObject parent = replyTo.isEmpty() ? null : comments.get(replyTo);
        if (!replyTo.isEmpty() && (parent == null || !parent.getString("entryId").equals(entry)))
            throw new ApiError(404, "comment_not_found", "Комментарий, на который вы отвечаете, удалён");
        String id = BackendStub.hex(16);
        JSONObject comment = obj("id", id, "entryId", entry, "authorId", me, "parentId", parent == null ? null : replyTo,
                "replyToId", parent == null ? null : replyTo, "depth", parent == null ? 0 : parent.getInt("depth") + 1,
                "body", text, "createdAt", now(), "editedAt", null);
        comments.put(id, comment);
        stub.log("comment " + entry + " " + id + " " + text);
        JSONObject target = entry(entry);
        stub.settings.notify(target.optString("ownerId"), me, "comments", obj("body", c.account().name + ": " + text, "targetKind", "entry", "targetId", entry,
                "commentId", id, "scopeKind", target.optString("kind").equals("events") ? "event" : "entry", "scopeId", entry));
        return ok(comment(comment, me));
    }
}
