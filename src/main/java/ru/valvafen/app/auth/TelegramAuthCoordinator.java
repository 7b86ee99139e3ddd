/*
 * Runs one Telegram sign-in or account-linking attempt in two phases, joined by a single
 * SharedPreferences file. start saves a random attempt id, a verifier, the mode, and the current
 * user's id and token hash. It then posts the verifier's challenge to the start endpoint, stores
 * the returned flowId and expiry, and opens the authorization page in a browser. handleIntent
 * later accepts the deep-link callback only for that stored flow and the same session, and posts
 * the exchange code with the verifier. Each server callback re-checks isCurrentAttempt, so results
 * of a replaced, cancelled or disposed attempt are dropped.
 */
package ru.valvafen.app.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.diagnostics.Log;

public final class TelegramAuthCoordinator {
  private static final String LOG_TAG = "VmesteTelegram";

  public interface Listener {
    void completed(JSONObject exchange, boolean linking);
    void failed(String message);
    /**
     * The default turns a forced re-login into an ordinary failure message, so listeners need to
     * implement only the first two methods.
     */
    default void requireLogin() { failed("Войдите в аккаунт заново"); }
  }

  private final Activity activity;
  private final ApiClient api;
  private final SharedPreferences preferences;
  private final Listener listener;
  /**
   * Only dispose sets this to false. isCurrentAttempt reads it, so callbacks arriving afterwards
   * do nothing.
   */
  private boolean active = true;
  /**
   * Marks an exchange request in flight, so a repeated callback intent does not send a second one.
   * start and cancel reset it.
   */
  private boolean exchanging;

  public TelegramAuthCoordinator(Activity activity, ApiClient api, Listener listener) {
    this.activity = activity;
    this.api = api;
    this.listener = listener;
    // The attempt lives on disk rather than in fields, so handleIntent can still read it when the
    // browser returns. cancel wipes every key in this file.
    preferences = activity.getSharedPreferences("telegramAuth", Activity.MODE_PRIVATE);
  }

  /**
   * Linking needs a signed-in token. A login may start signed out: the empty token's hash is
   * stored, so the callback matches only while the user stays signed out.
   */
  public void start(boolean linking) {
    ApiClient.Session owner = api.captureSession();
    if (linking && owner.token().isEmpty()) {
      listener.failed("Войдите в аккаунт, чтобы добавить Telegram");
      return;
    }
    String verifier = TelegramAuthProtocol.createVerifier();
    // The second random value is used only as this attempt's identity. Calling start again
    // overwrites it, which makes the earlier request's callbacks fail isCurrentAttempt.
    String attempt = TelegramAuthProtocol.createVerifier();
    // Одна пара verifier/challenge живёт ровно одну попытку и сразу заменяет предыдущую.
    if (!preferences.edit()
        .clear()
        .putString("attempt", attempt)
        .putString("verifier", verifier)
        .putBoolean("linking", linking)
        .putString("ownerId", owner.userId())
        .putString("sessionHash", TelegramAuthProtocol.createChallenge(owner.token()))
        .commit()) {
      // commit writes synchronously and returns false on failure. Without the stored verifier the
      // exchange could not be completed later, so the attempt stops here.
      Log.e(LOG_TAG, "Failed to persist Telegram attempt owner=" + owner.userId());
      listener.failed("Не удалось сохранить сеанс входа");
      return;
    }
    // Clears a flag left by an earlier exchange that never reached cancel.
    exchanging = false;
    JSONObject body = new JSONObject();
    try {
      body.put("mode", linking ? "link" : "login");
      // Only the challenge is sent now. The verifier itself goes out later with the exchange
      // request in handleIntent.
      body.put("appChallenge", TelegramAuthProtocol.createChallenge(verifier));
    } catch (JSONException exception) {
      Log.e(LOG_TAG, "Failed to create Telegram start payload linking=" + linking, exception);
      // Wipes the attempt that was just written, so isPending stays false.
      cancel();
      listener.failed("Не удалось начать вход");
      return;
    }
    api.request("POST", "/auth/telegram/start", body, new ApiClient.Callback() {
      @Override public void complete(JSONObject result) {
        // A stale response returns without notifying the listener at all.
        if (!isCurrentAttempt(attempt, owner)) {
          return;
        }
        String url = result.optString("authorizationUrl");
        String flowId = result.optString("flowId");
        int expiresIn = result.optInt("expiresIn");
        // optInt gives 0 for a missing expiresIn and optString gives an empty flowId, so a missing
        // field fails these checks. flowId must be exactly 32 lowercase hex characters.
        if (!TelegramAuthProtocol.isOfficialAuthorizationUrl(url)
            || !flowId.matches("[a-f0-9]{32}")
            || expiresIn < 1
            || expiresIn > AppConfig.Auth.MAX_FLOW_SECONDS) {
          Log.e(LOG_TAG, "Invalid Telegram start response=" + result);
          cancel();
          listener.failed("Не удалось начать вход через Telegram");
          return;
        }
        // There is no clear() here, so the attempt fields written in start are kept alongside
        // flowId and expiresAt.
        boolean saved = preferences.edit()
            .putString("flowId", flowId)
            .putLong("expiresAt", System.currentTimeMillis() + expiresIn * 1000L)
            .commit();
        if (!saved) {
          Log.e(LOG_TAG, "Failed to persist Telegram flowId=" + flowId);
          cancel();
          listener.failed("Не удалось сохранить сеанс входа");
          return;
        }
        try {
          // Success is not reported to the listener here. The outcome arrives later through
          // handleIntent.
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException exception) {
          Log.e(LOG_TAG, "No browser for Telegram authorization url=" + url, exception);
          cancel();
          listener.failed("Установите браузер, чтобы продолжить вход");
        }
      }
      @Override public void fail(ApiClient.ApiException error) {
        // Сеанс сбрасывается только для текущей попытки того же владельца.
        if (isCurrentAttempt(attempt, owner) && AuthSessionGuard.isExpiredSession(error)) {
          cancel();
          api.clearSession();
          listener.requireLogin();
          return;
        }
        fail(error.getMessage());
      }
      @Override public void fail(String message) {
        if (isCurrentAttempt(attempt, owner)) {
          cancel();
          listener.failed(message);
        }
      }
    });
  }

  /**
   * Returns false only when the intent is not a callback address, leaving it to the caller. Every
   * callback address is consumed with true, even when it is rejected.
   */
  public boolean handleIntent(Intent intent) {
    String address = intent == null ? null : intent.getDataString();
    if (address == null || !TelegramAuthProtocol.hasCallbackAddress(address)) {
      return false;
    }
    TelegramAuthProtocol.Callback callback;
    try {
      callback = TelegramAuthProtocol.parseCallback(address);
    } catch (IllegalArgumentException exception) {
      Log.e(LOG_TAG, "Rejected Telegram callback uri=" + address, exception);
      listener.failed("Не удалось проверить ссылку входа");
      return true;
    }
    // With no stored flow the default is empty. It can never equal a flowId that parseCallback
    // accepted, so the callback is rejected.
    String savedFlowId = preferences.getString("flowId", "");
    ApiClient.Session owner = api.captureSession();
    // Callback принимается только для сохранённого flowId и исходного владельца сеанса.
    if (!callback.flowId().equals(savedFlowId) || !matchesOwner(owner)) {
      // A mismatch does not cancel, so a stray link leaves a valid stored attempt in place.
      Log.w(LOG_TAG, "Telegram callback does not match expected flow="
          + savedFlowId + " expectedOwner=" + preferences.getString("ownerId", "")
          + " uri=" + address);
      listener.failed("Начните вход через Telegram из приложения");
      return true;
    }
    // The check passes only while expiresAt is strictly later than now. An attempt with no stored
    // expiry reads as 0 and counts as expired.
    if (preferences.getLong("expiresAt", 0L) <= System.currentTimeMillis()) {
      cancel();
      listener.failed("Сеанс входа истёк. Начните заново");
      return true;
    }
    // After parseCallback, error can only be access_denied, and in that case exchangeCode is null.
    if (callback.error() != null) {
      cancel();
      listener.failed("Вход через Telegram отменён");
      return true;
    }
    // A second callback for an exchange already in flight is swallowed silently.
    if (exchanging) {
      return true;
    }
    boolean linking = preferences.getBoolean("linking", false);
    // The attempt id is read before the request, so the response can be matched against it even if
    // start runs in between.
    String attempt = preferences.getString("attempt", "");
    JSONObject body = new JSONObject();
    try {
      body.put("exchangeCode", callback.exchangeCode());
      body.put("flowId", savedFlowId);
      body.put("appVerifier", preferences.getString("verifier", ""));
    } catch (JSONException exception) {
      Log.e(LOG_TAG, "Failed to create Telegram exchange flowId=" + savedFlowId, exception);
      cancel();
      listener.failed("Не удалось завершить вход");
      return true;
    }
    exchanging = true;
    api.request("POST", "/auth/telegram/exchange", body, new ApiClient.Callback() {
      @Override public void complete(JSONObject result) {
        if (!isCurrentAttempt(attempt, owner)) {
          return;
        }
        // For linking, the response must report linked true with provider telegram. For a login,
        // it must carry a 64-hex token and a 32-hex userId.
        boolean valid = linking
            ? result.optBoolean("linked") && result.optString("provider").equals("telegram")
            : result.optString("token").matches("[a-f0-9]{64}")
                && result.optString("userId").matches("[a-f0-9]{32}");
        // State is cleared before the listener is told anything, for a valid and an invalid
        // response alike.
        cancel();
        if (!valid) {
          Log.e(LOG_TAG, "Invalid Telegram exchange response linking=" + linking);
          listener.failed("Не удалось завершить вход");
          return;
        }
        listener.completed(result, linking);
      }
      @Override public void fail(ApiClient.ApiException error) {
        // Сеанс сбрасывается только для текущей попытки того же владельца.
        if (isCurrentAttempt(attempt, owner) && AuthSessionGuard.isExpiredSession(error)) {
          cancel();
          api.clearSession();
          listener.requireLogin();
          return;
        }
        fail(error.getMessage());
      }
      @Override public void fail(String message) {
        if (isCurrentAttempt(attempt, owner)) {
          cancel();
          listener.failed(message);
        }
      }
    });
    return true;
  }

  /**
   * Removes every key, attempt included, so all outstanding callbacks of this coordinator fail
   * isCurrentAttempt and isPending turns false.
   */
  public void cancel() {
    if (!preferences.edit().clear().commit()) {
      Log.e(LOG_TAG, "Failed to clear pending Telegram authentication");
    }
    exchanging = false;
  }

  /**
   * Leaves the stored attempt in preferences. Only this instance's server callbacks stop acting.
   */
  public void dispose() {
    active = false;
  }

  /**
   * True only for an unexpired attempt whose stored user id and token hash still match the live
   * session.
   */
  public boolean isPending() {
    return preferences.getLong("expiresAt", 0L) > System.currentTimeMillis() && matchesOwner(api.captureSession());
  }

  private boolean isCurrentAttempt(String attempt, ApiClient.Session owner) {
    // Requires a live, undisposed owner, the same attempt id as in storage, and a session equal to
    // the one captured at request time that still matches the stored owner.
    return active && !activity.isDestroyed() && attempt.equals(preferences.getString("attempt", ""))
        // Ответ устаревшей попытки или другого сеанса игнорируется.
        && api.captureSession().equals(owner) && matchesOwner(owner);
  }

  // Токен сеанса не сохраняется: хранится только его SHA-256 хеш.
  private boolean matchesOwner(ApiClient.Session owner) {
    // Hashes the token with the same function as start, so signing out or switching tokens changes
    // the hash and breaks the match.
    return owner.userId().equals(preferences.getString("ownerId", ""))
        && TelegramAuthProtocol.createChallenge(owner.token())
        .equals(preferences.getString("sessionHash", ""));
  }
}
