package ru.valvafen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
  static String number() { return "+79996" + BackendStub.digits(6); }

  static JSONObject entry(String title, JSONObject details) {
    return BackendStub.obj("title", title, "cityId", "554234", "sport", "run", "audience", "public",
        "clientId", java.util.UUID.randomUUID().toString(), "details", details);
  }

  static final double LAT = 54.70649, LON = 20.51095;

  static JSONObject place(String title, double latitude, double longitude, String category) {
    return entry(title, BackendStub.obj("latitude", latitude, "longitude", longitude, "category", category));
  }

  @Test
  public void nearbyShowsTilesAndMarkersOfEveryKindAndOpensOne() throws Exception {
    String tag = "м" + BackendStub.digits(6), other = EntriesTest.otherAccount("Олег");
    EntriesTest.publish(other, "places", place("Родник " + tag, LAT, LON, "water"));
    EntriesTest.publish(other, "places", place("Навес " + tag, LAT + 0.002, LON, "rest"));
    EntriesTest.publish(other, "routes", entry("Круг " + tag, BackendStub.obj("points", new JSONArray("[[54.705,20.508],[54.708,20.514]]"))));
    EntriesTest.publish(other, "events", entry("Пробежка " + tag, BackendStub.obj("startsAt", "2030-05-01T09:00+02:00",
        "startLatitude", 54.706, "startLongitude", 20.51, "meetingPoint", "У фонтана")));
    JSONObject bike = EntriesTest.publish(other, "bikes", entry("Велосипед " + tag, BackendStub.obj("brand", "Stels")));
    EntriesTest.publish(other, "lost", entry("Угнан " + tag, BackendStub.obj("bikeId", bike.getString("id"),
        "lastSeenLatitude", 54.7068, "lastSeenLongitude", 20.5105, "status", "active")));
    Phone phone = new Phone().start().signIn(number(), "Анна").tap("Рядом").frames();
    int x = (int) Math.floor((LON + 180) / 360 * 8192), y = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(LAT))
        + 1 / Math.cos(Math.toRadians(LAT))) / Math.PI) / 2 * 8192);
    assertTrue(Phone.tiles.served(13, x, y) > 0);
    assertFalse(phone.screen(), phone.screen().contains("Загружаем карту") || phone.screen().contains("Карта недоступна"));
    assertTrue(phone.screen(), phone.screen().contains("Круг " + tag));
    assertTrue(phone.tap("Встречи").screen().contains("Пробежка " + tag));
    assertTrue(phone.tap("Розыск").screen().contains("Угнан " + tag));
    String screen = phone.tap("Места").screen();
    assertTrue(screen, screen.indexOf("Навес " + tag) < screen.indexOf("Родник " + tag));
    screen = phone.tapMap(0.5f, 0.43f).screen();
    assertTrue(screen, screen.indexOf("Родник " + tag) < screen.indexOf("Навес " + tag));
    assertTrue(phone.tap("Открыть").screen().contains("Родник " + tag));
  }

  @Test
  public void searchFiltersAndMyPlaceNarrowOrMoveTheArea() throws Exception {
    String tag = "п" + BackendStub.digits(6), other = EntriesTest.otherAccount("Олег");
    EntriesTest.publish(other, "places", place("Колонка " + tag, LAT + 0.001, LON, "water"));
    EntriesTest.publish(other, "places", place("Скамья " + tag, LAT - 0.001, LON, "rest"));
    EntriesTest.publish(other, "places", place("Причал " + tag, 55.2, 20.1, "rest"));
    Phone phone = new Phone().start().signIn(number(), "Анна").tap("Рядом").tap("Места");
    String screen = phone.type("Поиск на карте", tag).tap("Найти на карте").screen();
    assertTrue(screen, screen.contains("Колонка " + tag) && screen.contains("Скамья " + tag) && !screen.contains("Причал"));
    screen = phone.tap("Фильтры").choose("Все категории", "Отдых").tap("Применить").screen();
    assertTrue(screen, !screen.contains("Колонка") && screen.contains("Скамья " + tag));
    assertTrue(phone.tap("Моё место").deny().screen().contains("Доступ к местоположению не разрешён"));
    screen = phone.tap("Моё место").grant().gps(55.2, 20.1, 12, 0).screen();
    assertTrue(screen, screen.contains("Место найдено · точность около 12 м"));
    screen = phone.tap("Искать в этой области").screen();
    assertTrue(screen, screen.contains("Причал " + tag) && !screen.contains("Скамья"));
  }
}
