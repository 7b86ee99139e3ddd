// Stand-in for the app's backend (the server behind data/ApiClient), for tests and the local start:
// sign-in by phone code and by Telegram, sign-in methods, logout and the own profile (/me).
// No SMS is sent (codes are logged) and no Telegram runs (the approval's callback link is logged).
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.BackendStub.Account;
import stubs.BackendStub.ApiError;
import stubs.BackendStub.Call;

import static stubs.BackendStub.obj;
import static stubs.BackendStub.ok;

final class AuthStub {
    private static final int CODE_SECONDS = 300, FLOW_SECONDS = 600;
    private record Challenge(String phone, String code, String ownerId, long expiresAt) {}
    private record Flow(boolean link, String appChallenge, String ownerId, String telegramId, String exchangeCode, long expiresAt) {}

    private final BackendStub stub;
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Flow> flows = new HashMap<>();

    AuthStub(BackendStub stub) {
        this.stub = stub;
        stub.route("GET", "/auth/providers", c -> ok(obj("items", new JSONArray()
                .put(obj("id", "phone", "available", true)).put(obj("id", "telegram", "available", true)))));
        stub.route("POST", "/auth/request-code", c -> requestCode(c.str("phone"), null));
        stub.route("POST", "/auth/verify-code", c -> {
            Challenge challenge = takeChallenge(c, null);
            Account account = findAccount(a -> challenge.phone.equals(a.phone));
            if (account == null) (account = stub.newAccount()).phone = challenge.phone;
            return ok(signIn(account));
        });
        stub.route("POST", "/auth/telegram/start", this::telegramStart);
        stub.route("POST", "/auth/telegram/exchange", this::telegramExchange);
        stub.route("POST", "/auth/logout", c -> { c.user(); stub.endSession(c.token()); return ok(obj("loggedOut", true)); });
        stub.route("GET", "/me", c -> ok(c.account().profile()));
        stub.route("PATCH", "/me", this::patchMe);
        stub.route("GET", "/me/auth/methods", c -> {
            Account a = c.account();
            return ok(obj("items", new JSONArray()
                    .put(obj("provider", "phone", "linked", a.phone != null, "identifier", a.phone == null ? "" : a.phone))
                    .put(obj("provider", "telegram", "linked", a.telegramId != null))));
        });
        stub.route("POST", "/me/auth/phone/request-code", c -> {
            String owner = c.user(), phone = c.str("phone");
            requirePhoneFree(phone, owner);
            return requestCode(phone, owner);
        });
        stub.route("POST", "/me/auth/phone/verify-code", c -> {
            Account a = c.account();
            Challenge challenge = takeChallenge(c, a.id);
            requirePhoneFree(challenge.phone, a.id);
            a.phone = challenge.phone;
            stub.log("phone-linked " + a.id + " " + a.phone);
            return ok(obj("linked", true, "provider", "phone", "identifier", a.phone));
        });
        stub.route("DELETE", "/me/auth/methods/telegram", c -> {
            Account a = c.account();
            if (a.telegramId != null && a.phone == null)
                throw new ApiError(409, "last_method", "Сначала добавьте телефон, чтобы сохранить доступ к аккаунту");
            a.telegramId = null;
            stub.log("telegram-unlinked " + a.id);
            return ok(obj("linked", false, "provider", "telegram"));
        });
    }

    private BackendStub.Reply requestCode(String phone, String ownerId) {
        if (!phone.matches("\\+7[0-9]{10}")) throw new ApiError(400, "invalid_phone", "Введите телефон в формате +7XXXXXXXXXX");
        String id = BackendStub.hex(16), code = BackendStub.digits(6);
        challenges.put(id, new Challenge(phone, code, ownerId, System.currentTimeMillis() + CODE_SECONDS * 1000L));
        stub.log("code " + phone + " " + code);
        return ok(obj("challengeId", id, "codeLength", 6, "expiresIn", CODE_SECONDS));
    }

    /** Checks {challengeId, code} against a challenge issued for this purpose (ownerId null: sign-in) and uses it up. */
    private Challenge takeChallenge(Call c, String ownerId) {
        String id = c.str("challengeId"), code = c.str("code");
        Challenge challenge = challenges.get(id);
        if (challenge == null || (ownerId == null ? challenge.ownerId != null : !ownerId.equals(challenge.ownerId)))
            throw new ApiError(400, "challenge_not_found", "Код устарел. Запросите новый");
        if (challenge.expiresAt <= System.currentTimeMillis()) {
            challenges.remove(id);
            throw new ApiError(400, "code_expired", "Код истёк. Запросите новый");
        }
        if (!challenge.code.equals(code)) throw new ApiError(400, "invalid_code", "Неверный код");
        challenges.remove(id);
        return challenge;
    }

    private void requirePhoneFree(String phone, String ownerId) {
        Account holder = findAccount(a -> phone.equals(a.phone));
        if (holder != null && !holder.id.equals(ownerId))
            throw new ApiError(409, "phone_in_use", "Этот номер уже привязан к другому аккаунту");
    }

    private Account findAccount(java.util.function.Predicate<Account> test) {
        for (Account a : stub.accounts.values()) if (test.test(a)) return a;
        return null;
    }

    private JSONObject signIn(Account account) {
        return obj("token", stub.newSession(account.id), "userId", account.id, "user", account.profile());
    }

    private BackendStub.Reply telegramStart(Call c) {
        String mode = c.str("mode"), appChallenge = c.str("appChallenge");
        if (!mode.equals("login") && !mode.equals("link")) throw new ApiError(400, "invalid_mode", "Неизвестный режим входа");
        if (!appChallenge.matches("[A-Za-z0-9_-]{43}")) throw new ApiError(400, "invalid_challenge", "Не удалось начать вход через Telegram");
        String owner = mode.equals("link") ? c.user() : null;
        String flowId = BackendStub.hex(16), exchangeCode = BackendStub.hex(32);
        // The Telegram identity put in the flow is stub.telegramUser, fixed when the flow starts
        // because no Telegram approval takes place here; a real Telegram login gets the user from
        // Telegram's approval.
        flows.put(flowId, new Flow(owner != null, appChallenge, owner, stub.telegramUser, exchangeCode, System.currentTimeMillis() + FLOW_SECONDS * 1000L));
        stub.log("telegram-callback valvafen://auth/telegram?flowId=" + flowId + "&exchangeCode=" + exchangeCode);
        String origin = stub.baseUrl().substring(0, stub.baseUrl().length() - 4);
        return ok(obj("authorizationUrl", "https://oauth.telegram.org/auth?bot_id=1&origin="
                        + java.net.URLEncoder.encode(origin, StandardCharsets.UTF_8) + "&request_access=write",
                "flowId", flowId, "expiresIn", FLOW_SECONDS));
    }

    private BackendStub.Reply telegramExchange(Call c) throws Exception {
        String flowId = c.str("flowId"), exchangeCode = c.str("exchangeCode"), verifier = c.str("appVerifier");
        Flow flow = flows.remove(flowId);
        if (flow == null || flow.expiresAt <= System.currentTimeMillis())
            throw new ApiError(400, "flow_expired", "Сеанс входа истёк. Начните заново");
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        if (!flow.exchangeCode.equals(exchangeCode) || !flow.appChallenge.equals(challenge))
            throw new ApiError(400, "invalid_exchange", "Не удалось подтвердить вход через Telegram");
        Account holder = findAccount(a -> flow.telegramId.equals(a.telegramId));
        if (!flow.link) {
            if (holder == null) (holder = stub.newAccount()).telegramId = flow.telegramId;
            return ok(signIn(holder));
        }
        Account a = c.account();
        if (!a.id.equals(flow.ownerId)) throw new ApiError(403, "wrong_account", "Начните подключение Telegram заново");
        if (holder != null && holder != a) throw new ApiError(409, "telegram_in_use", "Этот Telegram уже привязан к другому аккаунту");
        a.telegramId = flow.telegramId;
        stub.log("telegram-linked " + a.id);
        return ok(obj("linked", true, "provider", "telegram"));
    }

    private BackendStub.Reply patchMe(Call c) {
        Account a = c.account();
        JSONObject body = c.body();
        for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = body.opt(key);
            String text = value instanceof String ? (String) value : null;
            boolean clear = value == JSONObject.NULL;
            switch (key) {
                case "name" -> { if (text == null || text.trim().isEmpty() || text.length() > 80) throw invalid("Имя: от 1 до 80 символов"); }
                case "bio" -> { if (text == null || text.length() > 1000) throw invalid("О себе: не больше 1000 символов"); }
                case "birthday" -> { if (!clear && !isBirthday(text)) throw invalid("Дата рождения: ГГГГ-ММ-ДД, не раньше 1900 года и не позже сегодня"); }
                case "gender" -> { if (!clear && !"male".equals(text) && !"female".equals(text) && !"unspecified".equals(text)) throw invalid("Неизвестное значение пола"); }
                case "cityId" -> { if (text == null || !text.matches("[0-9]{1,12}")) throw invalid("Неизвестный город"); }
                case "avatarMediaId" -> { if (!clear && (text == null || text.isEmpty())) throw invalid("Неизвестное фото профиля"); }
                default -> throw invalid("Неизвестное поле профиля: " + key);
            }
        }
        for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String text = body.isNull(key) ? null : body.optString(key);
            switch (key) {
                case "name" -> a.name = text;
                case "bio" -> a.bio = text;
                case "birthday" -> a.birthday = text;
                case "gender" -> a.gender = "unspecified".equals(text) ? null : text;
                case "cityId" -> a.cityId = text;
                default -> a.avatarMediaId = text;
            }
        }
        stub.log("profile " + a.id + " " + body);
        return ok(a.profile());
    }

    private static boolean isBirthday(String text) {
        try {
            LocalDate date = LocalDate.parse(text);
            return text.length() == 10 && !date.isBefore(LocalDate.of(1900, 1, 1)) && !date.isAfter(LocalDate.now());
        } catch (Exception e) { return false; }
    }

    private static ApiError invalid(String message) { return new ApiError(400, "invalid_profile", message); }
}
