/*
 * Drives the app on a Robolectric Phone through the route planner, the post and route link
 * pickers, event start and finish picking, and the review of similar nearby places. Each test
 * checks both the screen text and what Phone.backend stored, read back by kind and title through
 * last. Titles and tags carry random digits so lookups and picker searches match only this run's
 * entries.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.valvafen.app.PrivacyTest.LAT;
import static ru.valvafen.app.PrivacyTest.LON;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {
  /**
   * Keeps the last match in the map's iteration order and returns its details object, null if it
   * has none; when nothing matches, the assertion fails with kind and title as its message.
   */
  static JSONObject last(String kind, String title) {
    JSONObject found = null;
    for (JSONObject entry : Phone.backend.entries.values())
      if (entry.optString("kind").equals(kind) && entry.optString("title").equals(title)) found = entry;
    assertTrue(kind + " " + title, found != null);
    return found.optJSONObject("details");
  }

  static Phone publish(Phone phone, String title) {
    return phone.type("Название", title).tap("Предпросмотр").tap("Опубликовать");
  }

  @Test
  public void plannerAddsUndoesClosesAndRoutesByRoads() throws Exception {
    String title = "Петля " + BackendStub.digits(6);
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Рядом").tap("Добавить");
    phone.tapMap(0.3f, 0.3f).tapMap(0.7f, 0.3f).tapMap(0.9f, 0.6f);
    assertTrue(phone.screen(), phone.screen().contains("3 точек") && phone.screen().contains("по прямым отрезкам"));
    // Undo removes the third point and the next tap adds another, leaving three; closing then
    // brings the count to four, and the final assertion checks that the first and last points
    // share a latitude.
    String screen = phone.tap("Отменить").tapMap(0.5f, 0.6f).tap("Замкнуть").screen();
    assertTrue(screen, screen.contains("4 точек") && screen.contains("по прямым отрезкам · круг"));
    // The test expects the lost reply to make the first road-routing attempt fail and leave the
    // segments straight, and the retry after dismissing the error to succeed.
    Phone.backend.loseReply = "POST /routing";
    screen = phone.tap("Построить по дорогам").screen();
    assertTrue(screen, screen.contains("Не удалось построить путь") && screen.contains("по прямым отрезкам · круг"));
    screen = phone.tap("Понятно").tap("Построить по дорогам").screen();
    assertTrue(screen, screen.contains("по дорогам · круг"));
    assertTrue(publish(phone, title).screen().contains(title));
    // Road routing inserts points between the taps, so more than four arrive; index 0 of a point
    // is its latitude, and a closed loop ends where it began.
    JSONArray points = last("routes", title).getJSONArray("points");
    assertTrue(points.toString(), points.length() > 4);
    assertEquals(points.getJSONArray(0).getDouble(0), points.getJSONArray(points.length() - 1).getDouble(0), 1e-9);
  }

  @Test
  public void linkPickerFindsAndAttachesActivitiesRoutesAndPlaces() throws Exception {
    String tag = "с" + BackendStub.digits(6), number = Phone.number();
    Seed other = new Seed("Олег");
    Phone phone = new Phone().start().signIn(number, "Анна");
    // Seed.of opens a second session on the phone's own account, so this activity is the user's
    // own, while the other account's followers-only activity must stay out of the picker.
    Seed.of(number).publish("activities", "Утро " + tag, "followers", "points", new JSONArray("[[54.70,20.50,0,0],[54.71,20.51,60,0]]"));
    other.publish("activities", "Чужое " + tag, "followers", "points", new JSONArray("[[54.70,20.50,0,0],[54.71,20.51,60,0]]"));
    other.publish("routes", "Трасса " + tag, "public", "points", new JSONArray("[[54.70,20.50],[54.71,20.51]]"));
    MapTest.place(other, "Кафе " + tag, 54.72, 20.52, "rest");
    phone.tap("Создать публикацию").tap("Написать публикацию").tap("Выбрать").type("Поиск по названию", tag).waitFor(0.5);
    assertFalse(phone.screen(), phone.screen().contains("Чужое"));
    phone.tap("Утро " + tag).tap("Выбрать").type("Поиск по названию", tag).waitFor(0.5).tap("Трасса " + tag);
    assertTrue(phone.screen().contains("Утро " + tag + " · убрать"));
    publish(phone, "Пост " + tag);
    JSONObject post = last("posts", "Пост " + tag);
    assertEquals(Phone.backend.entries.get(post.getString("routeId")).getString("title"), "Трасса " + tag);
    assertEquals(Phone.backend.entries.get(post.getString("activityId")).getString("title"), "Утро " + tag);

    // A new route with one tapped point; including the cafe from the places picker adds it as the
    // second point, so the screen counts two and the second point's latitude is the cafe's 54.72.
    phone.restart().tap("Рядом").tap("Маршруты").tap("Добавить").tapMap(0.3f, 0.3f).scroll("Места на маршруте").tap("Выбрать")
        .type("Поиск по названию", tag).waitFor(0.5).tap("Кафе " + tag).tap("Включить");
    assertTrue(phone.screen(), phone.screen().contains("2 точек") && phone.screen().contains("Кафе " + tag + " · убрать"));
    publish(phone, "Через кафе " + tag);
    JSONObject route = last("routes", "Через кафе " + tag);
    assertEquals(new JSONArray().put(Phone.backend.entries.values().stream().filter(e -> e.optString("title").equals("Кафе " + tag))
        .findFirst().get().getString("id")).toString(), route.getJSONArray("poiIds").toString());
    assertEquals(54.72, route.getJSONArray("points").getJSONArray(1).getDouble(0), 1e-9);
  }

  @Test
  public void aPostWithNoAttachedActivityShowsAndEditsNoLink() throws Exception {
    String number = Phone.number();
    Phone phone = new Phone().start().signIn(number, "Анна");
    // activityId is present but JSON null; the test expects the post view to show no attached
    // activity and the edit form not to report an unavailable object.
    String id = Seed.of(number).publish("posts", "Заметка", "followers", "activityId", JSONObject.NULL).getString("id");
    String screen = phone.open("valvafen://entry/" + id).screen();
    assertFalse(screen, screen.contains("Прикреплённая тренировка"));
    screen = phone.tap("Меню публикации").tap("Редактировать").screen();
    assertFalse(screen, screen.contains("Объект недоступен"));
  }

  @Test
  public void eventStartFinishAndCapacitySaveIntoTheEvent() throws Exception {
    String title = "Забег " + BackendStub.digits(6);
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Рядом").tap("Встречи").tap("Добавить")
        .tap("Выбрать старт и финиш на карте").tap("Готово");
    assertTrue(phone.screen().contains("Нажмите на карту, чтобы выбрать старт"));
    // The first map tap sets the start; after switching the picker to finish, the second tap
    // further right sets the finish, expected to have the larger longitude.
    phone.tapMap(0.4f, 0.4f).choose("Старт", "Финиш").tapMap(0.65f, 0.4f).tap("Готово");
    assertTrue(phone.screen(), phone.screen().contains("Старт выбран на карте · отдельный финиш"));
    phone.type("Ожидаем участников", "8").tap("Ограничить число мест").type("Мест, включая", "30");
    publish(phone.type("Место встречи", "У моста"), title);
    JSONObject details = last("events", title);
    assertTrue(details.toString(), details.getInt("capacity") == 30 && details.getInt("expectedParticipants") == 8);
    assertTrue(details.toString(), details.getDouble("finishLongitude") > details.getDouble("startLongitude"));
  }

  @Test
  public void aNewPlaceNearOneOfTheSameCategoryIsReviewedBeforeItIsCreated() throws Exception {
    String tag = "д" + BackendStub.digits(6);
    Seed other = new Seed("Олег");
    // A water place 0.0003° of latitude north (about 33 m), a rest place at the same offset east,
    // and a water place 0.01° north (about 1.1 km); only the first is expected in the review,
    // being both near and of the same category.
    MapTest.place(other, "Колонка " + tag, LAT + 0.0003, LON, "water");
    MapTest.place(other, "Скамейка " + tag, LAT, LON + 0.0003, "rest");
    MapTest.place(other, "Родник " + tag, LAT + 0.01, LON, "water");
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Рядом").tap("Места").tap("Добавить")
        .type("Название", "Вода " + tag).type("Описание", "Питьевой фонтанчик").choose("Выберите категорию", "Вода").tapMap(0.5f, 0.43f).tap("Предпросмотр");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Похожие места рядом") && screen.contains("Колонка " + tag + " · "));
    assertFalse(screen, screen.contains("Скамейка") || screen.contains("Родник"));
    assertTrue(phone.tap("Продолжить создание").tap("Опубликовать").screen().contains("Вода " + tag));
    assertEquals("water", last("places", "Вода " + tag).getString("category"));
  }
}
