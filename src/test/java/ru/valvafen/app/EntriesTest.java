package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
  static String number() { return "+79994" + BackendStub.digits(6); }

  /** Publishes an entry as another account would, through the stand-in's API; answers the entry. */
  static JSONObject publish(String token, String kind, JSONObject body) throws Exception {
    return call(token, "POST", "/" + kind, body);
  }

  static JSONObject call(String token, String method, String path, JSONObject body) throws Exception {
    return Phone.call(token, method, path, body);
  }

  static String otherAccount(String name) {
    BackendStub.Account account = Phone.backend.newAccount();
    account.name = name;
    return Phone.backend.newSession(account.id);
  }

  static void shows(Phone phone, String text) { assertTrue(phone.screen(), phone.screen().contains(text)); }

  static int count(String screen, String text) { return screen.split(java.util.regex.Pattern.quote(text), -1).length - 1; }


  static JSONObject listing(String title, int price) {
    return BackendStub.obj("title", title, "cityId", "554234", "sport", "ride", "audience", "public",
        "clientId", java.util.UUID.randomUUID().toString(), "details", BackendStub.obj("price", price, "status", "active"));
  }

  @Test
  public void listsSearchFilterMineAndPage() throws Exception {
    String tag = "лот" + BackendStub.digits(6), seller = otherAccount("Олег");
    for (int i = 1; i <= 21; i++) publish(seller, "listings", listing("рама " + tag + " " + i, 1000 * i));
    Phone phone = new Phone().start().signIn(number(), "Анна");
    publish(Phone.backend.newSession(phone.userId()), "listings", listing("Моя рама " + tag, 500));
    phone.tap("Рядом").tap("Барахолка").tap("Поиск по ленте").type("Поиск", tag).tap("Найти");
    assertEquals(20, count(phone.screen(), "рама " + tag));
    assertEquals(22, count(phone.tap("Ещё").screen(), "рама " + tag));
    phone.tap("Фильтры").type("Цена от", "20500").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "рама " + tag));
    shows(phone, "рама " + tag + " 21");
    phone.tap("Фильтры · 1").tap("Сбросить").tap("Фильтры").tap("Только мои").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "рама " + tag));
    shows(phone, "Моя рама " + tag);
  }

  @Test
  public void editorDraftPreviewRejectionAndLostReply() throws Exception {
    String title = "Шоссейная рама " + BackendStub.digits(6);
    Phone phone = new Phone().start().signIn(number(), "Анна");
    phone.tap("Рядом").tap("Барахолка").tap("Создать публикацию").type("Название", title).tap("Назад");
    phone.tap("Профиль").tap("Черновики и отправки");
    shows(phone, title + "\nОбъявление · Черновик");
    phone.tap("Продолжить").tap("Предпросмотр");
    shows(phone, "Проверьте числовые поля");
    phone.tap("Понятно").type("Цена", "-5").tap("Предпросмотр");
    shows(phone, "Цена, ₽: -5");
    phone.tap("Опубликовать");
    shows(phone, "Цена не может быть отрицательной. Исправьте данные и повторите.\n<Предпросмотр>");
    Phone.backend.loseReply = "POST /listings";
    phone.type("Цена", "15000").tap("Предпросмотр").tap("Опубликовать");
    shows(phone, "Отправка ещё не подтверждена");
    phone.tap("Повторить сохранение");
    shows(phone, title + "\n<Меню публикации>\n<В сохранённое>\n15000 ₽");
    assertEquals(1, Phone.backend.entries.values().stream().filter(e -> e.optString("title").equals(title)).count());
    assertTrue(Phone.backend.log.stream().anyMatch(line -> line.startsWith("GET /api/me/publications/")));
  }

  @Test
  @Config(qualifiers = "w393dp-h851dp-xxhdpi")
  public void shortListShowsItsItemUnderTheToolbar() throws Exception {
    String title = "Седло " + BackendStub.digits(6);
    new Seed("Олег").publish("listings", title, "public", "price", 900, "status", "active");
    Phone phone = new Phone().start().signIn(number(), "Анна");
    phone.tap("Рядом").tap("Барахолка").tap("Поиск по ленте").type("Поиск", title.substring(6)).tap("Найти");
    ArrayList<View> item = new ArrayList<>();
    phone.activity().getWindow().getDecorView().findViewsWithText(item, title, View.FIND_VIEWS_WITH_TEXT);
    Rect shown = new Rect();
    assertTrue(phone.screen(), item.get(0).getGlobalVisibleRect(shown) && shown.height() == item.get(0).getHeight());
  }

  static JSONObject entry(String id) { synchronized (Phone.backend) { return Phone.backend.entries.get(id); } }

  @Test
  public void detailOwnerActionsEditAndDelete() throws Exception {
    Phone phone = new Phone().start().signIn(number(), "Анна");
    String me = Phone.backend.newSession(phone.userId());
    String listing = publish(me, "listings", listing("Горный велосипед", 30000)).getString("id");
    phone.open("valvafen://entry/" + listing).tap("Зарезервировать");
    shows(phone, "30000 ₽\nЗарезервировано");
    phone.tap("Отметить проданным");
    shows(phone, "30000 ₽\nПродано");
    phone.tap("Меню публикации").tap("Редактировать").type("Название", "Горный велосипед, рама M").tap("Предпросмотр").tap("Сохранить изменения");
    shows(phone, "Горный велосипед, рама M\n<Меню публикации>");
    assertEquals("sold", entry(listing).getJSONObject("details").getString("status"));
    phone.tap("Меню публикации").tap("Удалить").tap("Удалить");
    assertEquals(null, entry(listing));

    String bike = publish(me, "bikes", BackendStub.obj("title", "Мой байк", "sport", "ride", "audience", "private", "clientId", "b" + bike(),
        "details", BackendStub.obj("brand", "Stels", "serial", "X123", "components", BackendStub.obj("frame", "сталь")))).getString("id");
    phone.open("valvafen://entry/" + bike);
    shows(phone, "Рама: сталь\nStels\nX123");
    shows(phone.tap("Сообщить о пропаже"), "Где и когда пропал");
    String lost = publish(me, "lost", BackendStub.obj("title", "Украден Stels", "cityId", "554234", "sport", "ride", "audience", "public", "clientId", "l" + bike(),
        "details", BackendStub.obj("bikeId", bike, "publicBrand", "Stels", "lastSeenLatitude", 54.7, "lastSeenLongitude", 20.5))).getString("id");
    phone.open("valvafen://entry/" + lost);
    shows(phone, "Место пропажи, указанное владельцем");
    phone.tap("Велосипед найден");
    shows(phone, "Украден Stels\n<Меню публикации>\nВелосипед найден");
    assertEquals("recovered", entry(lost).getJSONObject("details").getString("status"));
  }

  static String bike() { return BackendStub.hex(8); }

  static final String MAP = "Выбор точки на карте. Перемещайте карту; действие активации выбирает её центр.";

  static JSONObject event(String title, String startsAt, int paceMin, int paceMax, String routeId) throws Exception {
    JSONObject details = BackendStub.obj("startsAt", startsAt, "meetingPoint", "У фонтана", "startLatitude", 54.7, "startLongitude", 20.5,
        "paceMinSecondsPerKm", paceMin, "paceMaxSecondsPerKm", paceMax);
    if (routeId != null) details.put("routeId", routeId);
    return BackendStub.obj("title", title, "cityId", "554234", "sport", "run", "audience", "public", "clientId", bike(), "details", details);
  }

  @Test
  public void eventFiltersByDateAndPaceAndRefusesReversedRange() throws Exception {
    String tag = "забег" + BackendStub.digits(6), host = otherAccount("Олег");
    publish(host, "events", event("Весенний " + tag, "2027-03-10T10:00+02:00", 300, 330, null));
    publish(host, "events", event("Апрельский " + tag, "2027-04-20T10:00+02:00", 400, 450, null));
    Phone phone = new Phone().start().signIn(number(), "Анна");
    phone.tap("Рядом").tap("Список встреч").tap("Поиск по ленте").type("Поиск", tag).tap("Найти");
    assertEquals(2, count(phone.screen(), "ий " + tag));
    phone.tap("Фильтры").type("Дата от", "2027-04-01").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "ий " + tag));
    shows(phone, "Апрельский " + tag);
    phone.tap("Фильтры · 1").tap("Сбросить").tap("Фильтры").type("Темп до", "5:20").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "ий " + tag));
    shows(phone, "Весенний " + tag);
    phone.tap("Фильтры · 1").type("Темп от", "7:00").tap("Применить");
    shows(phone, "Темп: значение «от» не должно быть больше «до»");
  }

  @Test
  public void eventKeepsItsRouteSnapshotWhenTheRouteChanges() throws Exception {
    Phone phone = new Phone().start().signIn(number(), "Анна");
    String me = Phone.backend.newSession(phone.userId());
    JSONObject route = publish(me, "routes", BackendStub.obj("title", "Кольцо", "cityId", "554234", "sport", "run", "audience", "public", "clientId", bike(),
        "details", BackendStub.obj("points", new org.json.JSONArray("[[54.7,20.5,0,0],[54.71,20.51,0,0]]"), "distanceMeters", 1300)));
    String routeId = route.getString("id"), eventId = publish(me, "events", event("Забег по кольцу", "2027-05-01T09:00+02:00", 300, 360, routeId)).getString("id");
    call(me, "PATCH", "/routes/" + routeId, BackendStub.obj("details", BackendStub.obj("points", new org.json.JSONArray("[[54.7,20.5,0,0],[54.72,20.52,0,0]]"))));
    assertEquals(2, entry(routeId).getJSONObject("details").getInt("version"));
    phone.open("valvafen://entry/" + eventId);
    shows(phone, "План · Кольцо · версия 1");
    phone.tap("Меню публикации").tap("Редактировать").type("Название", "Забег по старому кольцу").tap("Предпросмотр").tap("Сохранить изменения");
    shows(phone, "План · Кольцо · версия 1");
    JSONObject stale = event("Новый забег", "2027-05-02T09:00+02:00", 300, 360, routeId);
    stale.getJSONObject("details").put("routeVersion", 1);
    assertEquals("route_version_changed", publish(me, "events", stale).getString("error"));
    call(me, "DELETE", "/routes/" + routeId, null);
    assertEquals("route_unavailable", publish(me, "events", event("Без маршрута", "2027-05-03T09:00+02:00", 300, 360, routeId)).getString("error"));
  }

  @Test
  public void feedTabShowsPublicPostsOnly() throws Exception {
    String tag = "пост" + BackendStub.digits(6), author = otherAccount("Олег");
    for (String audience : new String[]{"public", "private"})
      publish(author, "posts", BackendStub.obj("title", audience + " " + tag, "cityId", "554234", "sport", "run", "audience", audience, "clientId", bike(), "details", new JSONObject()));
    Phone phone = new Phone().start().signIn(number(), "Анна");
    phone.tap("Публикации");
    shows(phone, "public " + tag);
    assertFalse(phone.screen().contains("private " + tag));
  }

  @Test
  public void followersPostReachesFollowersOnlyNewestFirst() throws Exception {
    String tag = BackendStub.digits(6);
    Seed author = new Seed("Олег " + tag);
    author.publish("posts", "Старый пост " + tag, "public");
    author.publish("posts", "Новый пост " + tag, "followers");
    Phone phone = new Phone().start().signIn(number(), "Анна").tap("Публикации");
    String feed = phone.screen();
    assertTrue(feed, feed.contains("Старый пост " + tag) && !feed.contains("Новый пост " + tag));
    PeopleTest.profile(phone, "Найти друзей").type("Имя", "Олег " + tag).tap("Найти").tap("Открыть профиль").tap("Подписаться");
    while (!phone.screen().contains("<Лента>")) phone.back();
    feed = phone.tap("Лента").tap("Публикации").screen();
    assertTrue(feed, feed.contains("Новый пост " + tag) && feed.indexOf("Новый пост " + tag) < feed.indexOf("Старый пост " + tag));
  }

  @Test
  public void editorRefusesPlaceWithoutCategoryAndEventWithoutStart() throws Exception {
    Phone phone = new Phone().start().signIn(number(), "Анна");
    phone.tap("Рядом").tap("Карта: Места").tap("Добавить").type("Название", "Родник").type("Описание", "Чистая вода").tap(MAP).tap("Предпросмотр");
    shows(phone, "Укажите тип места");
    phone.tap("Понятно").back().tap("Список встреч").tap("Создать публикацию").type("Название", "Забег").tap("Предпросмотр");
    shows(phone, "Выберите старт встречи на карте");
  }
}
