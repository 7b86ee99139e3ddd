package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
  static String number() { return "+79994" + BackendStub.digits(6); }

  /** Publishes an entry as another account would, through the stand-in's API; answers the entry. */
  static JSONObject publish(String token, String kind, JSONObject body) throws Exception {
    return call(token, "POST", "/" + kind, body);
  }

  static JSONObject call(String token, String method, String path, JSONObject body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(Phone.backend.baseUrl() + path)).header("Authorization", "Bearer " + token)
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString())).build();
    return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
  }

  static String otherAccount(String name) {
    BackendStub.Account account = Phone.backend.newAccount();
    account.name = name;
    return Phone.backend.newSession(account.id);
  }

  static int count(String screen, String text) { return screen.split(java.util.regex.Pattern.quote(text), -1).length - 1; }

  static String userId(Phone phone) { return phone.activity().getSharedPreferences("account", 0).getString("userId", ""); }

  static JSONObject listing(String title, int price) {
    return BackendStub.obj("title", title, "cityId", "554234", "sport", "ride", "audience", "public",
        "clientId", java.util.UUID.randomUUID().toString(), "details", BackendStub.obj("price", price, "status", "active"));
  }

  @Test
  public void listsSearchFilterMineAndPage() throws Exception {
    String tag = "лот" + BackendStub.digits(6), seller = otherAccount("Олег");
    for (int i = 1; i <= 21; i++) publish(seller, "listings", listing("рама " + tag + " " + i, 1000 * i));
    Phone phone = new Phone().start().signIn(number(), "Анна");
    publish(Phone.backend.newSession(userId(phone)), "listings", listing("Моя рама " + tag, 500));
    phone.tap("Рядом").tap("Барахолка").tap("Поиск по ленте").type("Поиск", tag).tap("Найти");
    assertEquals(20, count(phone.screen(), "рама " + tag));
    assertEquals(22, count(phone.tap("Ещё").screen(), "рама " + tag));
    phone.tap("Фильтры").type("Цена от", "20500").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "рама " + tag));
    assertTrue(phone.screen().contains("рама " + tag + " 21"));
    phone.tap("Фильтры · 1").tap("Сбросить").tap("Фильтры").tap("Только мои").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "рама " + tag));
    assertTrue(phone.screen().contains("Моя рама " + tag));
  }
}
