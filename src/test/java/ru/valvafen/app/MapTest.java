/*
 * Map-screen tests that run the app as a user would, through Phone. Each test first publishes
 * entries as a second account (Seed), then signs in a new account and opens the nearby tab. Checks
 * read the rendered screen text, and titles carry a random tag so entries left by other tests on
 * the shared backend never match. A map only asks for tiles when it is drawn, so frames() has to
 * run before any tile or placeholder check. The back-off test swaps the JVM-wide default HTTPS
 * socket factory and puts the tile server's factory back in finally, because every later test
 * loads tiles through that same static setting.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.valvafen.app.PrivacyTest.LAT;
import static ru.valvafen.app.PrivacyTest.LON;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
  /**
   * Publishes a public "places" entry for the owner at the given coordinates and category, and
   * returns the backend's JSON reply just as publish gives it.
   */
  static JSONObject place(Seed owner, String title, double latitude, double longitude, String category) throws Exception {
    return owner.publish("places", title, "public", "latitude", latitude, "longitude", longitude, "category", category);
  }

  @Test
  public void nearbyShowsTilesAndMarkersOfEveryKindAndOpensOne() throws Exception {
    // A random six-digit suffix makes this run's titles unique on the backend, which all tests
    // share.
    String tag = "м" + BackendStub.digits(6);
    Seed other = new Seed("Олег");
    // The spring sits exactly on LAT/LON, and the shelter is 0.002° of latitude north of it; the
    // two ordering checks below depend on that offset.
    place(other, "Родник " + tag, LAT, LON, "water");
    place(other, "Навес " + tag, LAT + 0.002, LON, "rest");
    other.publish("routes", "Круг " + tag, "public", "points", new JSONArray("[[54.705,20.508],[54.708,20.514]]"));
    other.publish("events", "Пробежка " + tag, "public", "startsAt", "2030-05-01T09:00+02:00", "startLatitude", 54.706, "startLongitude", 20.51, "meetingPoint", "У фонтана");
    // The bike is private because only its id is needed, so the lost report on the next line can
    // point to it.
    JSONObject bike = other.publish("bikes", "Велосипед " + tag, "private", "brand", "Stels");
    other.publish("lost", "Угнан " + tag, "public", "bikeId", bike.getString("id"), "lastSeenLatitude", 54.7068, "lastSeenLongitude", 20.5105, "status", "active");
    // frames() draws the screen four times, half a second apart, so the map has asked for its
    // tiles and received them before anything is checked.
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Рядом").frames();
    // These are Web Mercator tile indices at zoom 13 (2^13 = 8192 tiles per side) for LAT/LON. x
    // is linear in longitude, and y comes from the Mercator projection of the latitude. The check
    // only asks that this one tile was served at least once.
    int x = (int) Math.floor((LON + 180) / 360 * 8192), y = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(LAT))
        + 1 / Math.cos(Math.toRadians(LAT))) / Math.PI) / 2 * 8192);
    assertTrue(Phone.tiles.served(13, x, y) > 0);
    // Once tiles have arrived, neither the loading text nor the map-unavailable text may remain.
    assertFalse(phone.screen(), phone.screen().contains("Загружаем карту") || phone.screen().contains("Карта недоступна"));
    assertTrue(phone.screen(), phone.screen().contains("Круг " + tag));
    assertTrue(phone.tap("Встречи").screen().contains("Пробежка " + tag));
    assertTrue(phone.tap("Розыск").screen().contains("Угнан " + tag));
    String screen = phone.tap("Места").screen();
    // Before any tap, the shelter is listed above the spring. Tapping the map at half its width
    // and 43% of its height must then put the spring first, and "Открыть" opens it.
    assertTrue(screen, screen.indexOf("Навес " + tag) < screen.indexOf("Родник " + tag));
    screen = phone.tapMap(0.5f, 0.43f).screen();
    assertTrue(screen, screen.indexOf("Родник " + tag) < screen.indexOf("Навес " + tag));
    assertTrue(phone.tap("Открыть").screen().contains("Родник " + tag));
  }

  @Test
  public void searchFiltersAndMyPlaceNarrowOrMoveTheArea() throws Exception {
    String tag = "п" + BackendStub.digits(6);
    Seed other = new Seed("Олег");
    place(other, "Колонка " + tag, LAT + 0.001, LON, "water");
    place(other, "Скамья " + tag, LAT - 0.001, LON, "rest");
    // The pier is far outside the starting area, so the tag search must miss it until the area
    // moves.
    place(other, "Причал " + tag, 55.2, 20.1, "rest");
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Рядом").tap("Места");
    String screen = phone.type("Поиск на карте", tag).tap("Найти на карте").screen();
    assertTrue(screen, screen.contains("Колонка " + tag) && screen.contains("Скамья " + tag) && !screen.contains("Причал"));
    // The filter keeps only the rest category, so the water tap is dropped and the bench stays.
    screen = phone.tap("Фильтры").choose("Все категории", "Отдых").tap("Применить").screen();
    assertTrue(screen, !screen.contains("Колонка") && screen.contains("Скамья " + tag));
    // The first location request is refused; deny() fails if the app asked for no permission.
    assertTrue(phone.tap("Моё место").deny().screen().contains("Доступ к местоположению не разрешён"));
    // This location sits on the pier's coordinates with 12 m accuracy and an age of zero seconds,
    // and the accuracy is echoed in the message checked next.
    screen = phone.tap("Моё место").grant().gps(55.2, 20.1, 12, 0).screen();
    assertTrue(screen, screen.contains("Место найдено · точность около 12 м"));
    screen = phone.tap("Искать в этой области").screen();
    // The rest filter still applies and the pier is a rest place, so its appearance together with
    // the bench's disappearance shows that the area moved.
    assertTrue(screen, screen.contains("Причал " + tag) && !screen.contains("Скамья"));
  }

  @Test
  public void aTileThatFailsAgainWaitsItsBackOffBeforeItIsAskedAgain() throws Exception {
    // The city's tiles load first: the map keeps them, so the failure below touches only the far place's tiles.
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Рядом").frames().tap("Места");
    try {
      // The tile server can't be reached: the phone doesn't trust its certificate.
      HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
      // The far place needs tiles that were never loaded, so they must be fetched while the
      // certificate is refused.
      phone.tap("Моё место").grant().gps(57.31, 22.63, 12, 0).frames();
      assertTrue(phone.screen(), phone.screen().contains("Карта недоступна · повторить"));
      Thread.sleep(30_500); // the tiles' 30 s back-off passes
      phone.tap("Карта недоступна · повторить").frames();
    } finally {
      // The default socket factory is static for the whole JVM, so it is restored here even when
      // an assertion above fails; otherwise every later test could not load tiles.
      HttpsURLConnection.setDefaultSSLSocketFactory(Phone.tiles.client.getSocketFactory());
    }
    // Failed again, the tiles wait their back-off: a retry at once asks the server for nothing.
    String screen = phone.tap("Карта недоступна · повторить").frames().screen();
    assertTrue(screen, screen.contains("Карта недоступна · повторить"));
  }
}
