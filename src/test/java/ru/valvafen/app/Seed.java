/*
 * Acts as a second user beside the phone: each Seed holds a backend account with its own session
 * token, sends authorized HTTP requests to the backend's base URL and publishes entries with fixed
 * default fields, so tests can put data on the server that the phone's user then sees.
 */
package ru.valvafen.app;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

import stubs.BackendStub;

/** Another user of the stand-in, acting through its API as their own phone would. */
final class Seed {
  final BackendStub.Account account;
  final String token;

  Seed(String name) {
    this(Phone.backend.newAccount());
    account.name = name;
  }

  private Seed(BackendStub.Account account) {
    this.account = account;
    token = Phone.backend.newSession(account.id);
  }

  /** The account that signed in with the phone number, on another device. */
  static Seed of(String number) {
    // Finds the account already holding this number and opens a new session for it; orElseThrow
    // fails with NoSuchElementException when no account has it.
    return new Seed(Phone.backend.accounts.values().stream().filter(a -> number.equals(a.phone)).findFirst().orElseThrow());
  }

  String id() {
    return account.id;
  }

  /** A request to the stand-in as this user's phone sends it; the reply's JSON (errors too). */
  JSONObject call(String method, String path, JSONObject body) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(Phone.backend.baseUrl() + path).openConnection();
    http.setRequestMethod(method);
    http.setRequestProperty("Authorization", "Bearer " + token);
    if (body != null) {
      http.setDoOutput(true);
      http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // Status 400 and above is read from the error stream, so error replies come back as JSON
    // instead of throwing.
    try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** Publishes an entry; details are key/value pairs. */
  JSONObject publish(String kind, String title, String audience, Object... details) throws Exception {
    // Each call sends a fresh random clientId along with a fixed description, city id and sport.
    return call("POST", "/" + kind, BackendStub.obj("clientId", UUID.randomUUID().toString(), "title", title, "description", "Описание",
        "cityId", "554234", "sport", "run", "audience", audience, "details", BackendStub.obj(details)));
  }
}
