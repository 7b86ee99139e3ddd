package ru.valvafen.app;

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
    return new Seed(Phone.backend.accounts.values().stream().filter(a -> number.equals(a.phone)).findFirst().orElseThrow());
  }

  String id() {
    return account.id;
  }

  JSONObject call(String method, String path, JSONObject body) throws Exception {
    return Phone.call(token, method, path, body);
  }

  /** Publishes an entry; details are key/value pairs. */
  JSONObject publish(String kind, String title, String audience, Object... details) throws Exception {
    return call("POST", "/" + kind, BackendStub.obj("clientId", UUID.randomUUID().toString(), "title", title, "description", "Описание",
        "cityId", "554234", "sport", "run", "audience", audience, "details", BackendStub.obj(details)));
  }
}
