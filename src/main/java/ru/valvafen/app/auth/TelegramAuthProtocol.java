/*
 * Provides the stateless pieces of the Telegram flow: random verifiers, SHA-256 challenges, and
 * strict checks of the callback deep link and of the authorization URL returned by the server. Any
 * malformed callback ends in IllegalArgumentException, never in a partial result.
 */
package ru.valvafen.app.auth;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class TelegramAuthProtocol {
  private static final SecureRandom RANDOM = new SecureRandom();

  private TelegramAuthProtocol() {}

  /**
   * 32 random bytes encode as 43 URL-safe Base64 characters without padding.
   */
  public static String createVerifier() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * Also hashes session tokens for owner matching. The output is always 43 URL-safe characters,
   * because SHA-256 yields 32 bytes.
   */
  public static String createChallenge(String verifier) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256 is unavailable for Telegram PKCE", exception);
    }
  }

  public static boolean hasCallbackAddress(String uri) {
    try {
      URI parsed = URI.create(uri);
      // Comparing the raw authority rejects any port or user info. A query is allowed, but a
      // fragment is not.
      return "valvafen".equals(parsed.getScheme())
          && "auth".equals(parsed.getRawAuthority())
          && "/telegram".equals(parsed.getRawPath())
          && parsed.getRawFragment() == null;
    } catch (IllegalArgumentException exception) {
      return false;
    }
  }

  public static Callback parseCallback(String uri) {
    if (!hasCallbackAddress(uri)) {
      throw new IllegalArgumentException("Unexpected Telegram callback address: " + uri);
    }
    URI parsed = URI.create(uri);
    String query = parsed.getRawQuery();
    if (query == null || query.isEmpty()) {
      throw new IllegalArgumentException("Telegram callback has no query: " + uri);
    }
    Map<String, String> values = new HashMap<>();
    // The -1 limit keeps empty parts, so a trailing "&" produces an empty part with no "=" and is
    // rejected. The limit of 2 on "=" keeps later "=" characters inside the value.
    for (String part : query.split("&", -1)) {
      String[] pair = part.split("=", 2);
      if (pair.length != 2) {
        throw new IllegalArgumentException("Invalid Telegram callback parameter: " + uri);
      }
      // Keys are decoded before the duplicate and allow-list check, so an encoded spelling of a
      // known key still counts as that key.
      String key = decode(pair[0]);
      String value = decode(pair[1]);
      if (values.containsKey(key)
          || !key.equals("flowId") && !key.equals("exchangeCode") && !key.equals("error")) {
        throw new IllegalArgumentException("Duplicate or unknown Telegram callback parameter: " + uri);
      }
      values.put(key, value);
    }
    String flowId = values.get("flowId");
    String exchangeCode = values.get("exchangeCode");
    String error = values.get("error");
    if (flowId == null || !flowId.matches("[a-f0-9]{32}")
        || (exchangeCode == null) == (error == null)
        || exchangeCode != null && !exchangeCode.matches("[a-f0-9]{64}")
        || error != null && !error.equals("access_denied")) {
      throw new IllegalArgumentException("Invalid Telegram callback fields: " + uri);
    }
    return new Callback(flowId, exchangeCode, error);
  }

  public static boolean isOfficialAuthorizationUrl(String value) {
    try {
      URI uri = URI.create(value);
      // Raw authority equality accepts the host only with no port or user info. A query string
      // passes through unchecked.
      return "https".equals(uri.getScheme())
          && "oauth.telegram.org".equals(uri.getRawAuthority())
          && "/auth".equals(uri.getRawPath())
          && uri.getRawFragment() == null;
    } catch (IllegalArgumentException exception) {
      return false;
    }
  }

  private static String decode(String value) {
    try {
      // URLDecoder turns "+" into a space and throws IllegalArgumentException on a bad percent
      // escape. handleIntent catches that exception as a rejected link.
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException exception) {
      throw new IllegalStateException("UTF-8 is unavailable for Telegram callback", exception);
    }
  }

  /**
   * After parseCallback succeeds, flowId is always set and exactly one of exchangeCode or error is
   * non-null.
   */
  public record Callback(String flowId, String exchangeCode, String error) {}
}
