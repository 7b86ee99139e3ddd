/*
 * Robolectric scenarios for publications: each test seeds entries through Seed, drives a Phone
 * through the app by on-screen labels, then checks the screen text or the entries held by
 * Phone.backend. Titles and tags carry random digits from BackendStub.digits, so searches and
 * counts match only this test's entries even though every test uses the same static Phone.backend.
 * The shows and count helpers turn the screen text into assertions. The event helper builds an
 * event with fixed start and pace fields, and EventsTest reuses it.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
  /**
   * Fails with the whole screen text as the message, so a failed check shows what was on screen.
   */
  static void shows(Phone phone, String text) { assertTrue(phone.screen(), phone.screen().contains(text)); }

  /**
   * Counts literal occurrences. Pattern.quote stops the text acting as a regex, and limit -1 keeps
   * trailing empty pieces, so "a x b x" split on "x" gives three pieces and a count of 2.
   */
  static int count(String screen, String text) { return screen.split(Pattern.quote(text), -1).length - 1; }

  @Test
  public void listsSearchFilterMineAndPage() throws Exception {
    String tag = "лот" + BackendStub.digits(6), number = Phone.number();
    Seed seller = new Seed("Олег");
    // Twenty-one seller listings priced 1000 to 21000, so a first page of 20 leaves one for "Ещё".
    for (int i = 1; i <= 21; i++) seller.publish("listings", "рама " + tag + " " + i, "public", "price", 1000 * i, "status", "active");
    Phone phone = new Phone().start().signIn(number, "Анна");
    // The signed-in user's own listing at 500 also contains "рама " + tag, so the counts below
    // include it once it is on screen.
    Seed.of(number).publish("listings", "Моя рама " + tag, "public", "price", 500, "status", "active");
    phone.tap("Рядом").tap("Барахолка").tap("Поиск по ленте").type("Поиск", tag).tap("Найти");
    // The first page holds exactly 20 matches.
    assertEquals(20, count(phone.screen(), "рама " + tag));
    // After "Ещё", all 21 seller listings plus "Моя рама …" give 22, because count also matches
    // inside the own title.
    assertEquals(22, count(phone.tap("Ещё").screen(), "рама " + tag));
    // "Цена от" 20500 keeps only listing 21 at 21000. Listing 20 at 20000 and the own listing at
    // 500 fall below.
    phone.tap("Фильтры").type("Цена от", "20500").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "рама " + tag));
    shows(phone, "рама " + tag + " 21");
    // The filter button reads "Фильтры · 1" while one filter is active. After reset it reads
    // "Фильтры" again, and "Только мои" leaves the single own listing.
    phone.tap("Фильтры · 1").tap("Сбросить").tap("Фильтры").tap("Только мои").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "рама " + tag));
    shows(phone, "Моя рама " + tag);
  }

  @Test
  public void editorDraftPreviewRejectionAndLostReply() throws Exception {
    String title = "Шоссейная рама " + BackendStub.digits(6);
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    // Leaving the editor with only a title typed must leave a draft, which the profile lists as an
    // Объявление draft.
    phone.tap("Рядом").tap("Барахолка").tap("Создать публикацию").type("Название", title).tap("Назад");
    phone.tap("Профиль").tap("Черновики и отправки");
    shows(phone, title + "\nОбъявление · Черновик");
    // With only the title filled, preview is refused with a notice about the numeric fields.
    phone.tap("Продолжить").tap("Предпросмотр");
    shows(phone, "Проверьте числовые поля");
    // The preview accepts -5. The refusal comes only on publishing, and it leaves the user with
    // the preview button to try again.
    phone.tap("Понятно").type("Цена", "-5").tap("Предпросмотр");
    shows(phone, "Цена, ₽: -5");
    phone.tap("Опубликовать");
    shows(phone, "Цена не может быть отрицательной. Исправьте данные и повторите.\n<Предпросмотр>");
    // The backend drops the reply to the next POST /listings, so the app cannot tell whether
    // publishing succeeded.
    Phone.backend.loseReply = "POST /listings";
    phone.type("Цена", "15000").tap("Предпросмотр").tap("Опубликовать");
    shows(phone, "Отправка ещё не подтверждена");
    // The retry must not create a second listing: the checks below expect exactly one stored entry
    // with this title, and a GET under /api/me/publications/ in the backend log.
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
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    // substring(6) drops "Седло " and searches by the random digits alone.
    phone.tap("Рядом").tap("Барахолка").tap("Поиск по ленте").type("Поиск", title.substring(6)).tap("Найти");
    ArrayList<View> item = new ArrayList<>();
    // Fills the list with views whose text matches the title. item.get(0) below throws if none was
    // found.
    phone.activity().getWindow().getDecorView().findViewsWithText(item, title, View.FIND_VIEWS_WITH_TEXT);
    Rect shown = new Rect();
    // The row counts as fully shown only if getGlobalVisibleRect reports a visible part and that
    // part is as tall as the view, so a clipped or covered row fails.
    assertTrue(phone.screen(), item.get(0).getGlobalVisibleRect(shown) && shown.height() == item.get(0).getHeight());
  }

  /**
   * Reads the entry while holding the backend object's monitor, so the read does not interleave
   * with code that synchronizes on it. It returns null once the entry has been removed.
   */
  static JSONObject entry(String id) { synchronized (Phone.backend) { return Phone.backend.entries.get(id); } }

  @Test
  public void detailOwnerActionsEditAndDelete() throws Exception {
    String number = Phone.number();
    Phone phone = new Phone().start().signIn(number, "Анна");
    Seed me = Seed.of(number);
    String listing = me.publish("listings", "Горный велосипед", "public", "price", 30000, "status", "active").getString("id");
    // Each owner action shows the price with the new status under it: reserved first, then sold.
    phone.open("valvafen://entry/" + listing).tap("Зарезервировать");
    shows(phone, "30000 ₽\nЗарезервировано");
    phone.tap("Отметить проданным");
    shows(phone, "30000 ₽\nПродано");
    phone.tap("Меню публикации").tap("Редактировать").type("Название", "Горный велосипед, рама M").tap("Предпросмотр").tap("Сохранить изменения");
    shows(phone, "Горный велосипед, рама M\n<Меню публикации>");
    // The stored status must still be "sold" after the title edit, so saving an edit does not
    // reset it.
    assertEquals("sold", entry(listing).getJSONObject("details").getString("status"));
    // The second "Удалить" confirms the deletion, after which the backend no longer holds the
    // entry.
    phone.tap("Меню публикации").tap("Удалить").tap("Удалить");
    assertEquals(null, entry(listing));

    String bike = me.publish("bikes", "Мой байк", "private", "brand", "Stels", "serial", "X123", "components", BackendStub.obj("frame", "сталь")).getString("id");
    phone.open("valvafen://entry/" + bike);
    // The private bike's detail lists the frame component first, then brand and serial.
    shows(phone, "Рама: сталь\nStels\nX123");
    shows(phone.tap("Сообщить о пропаже"), "Где и когда пропал");
    // The lost notice points to the bike by bikeId. Tapping "Велосипед найден" must store the
    // status "recovered".
    String lost = me.publish("lost", "Украден Stels", "public", "bikeId", bike, "publicBrand", "Stels", "lastSeenLatitude", 54.7, "lastSeenLongitude", 20.5).getString("id");
    phone.open("valvafen://entry/" + lost);
    shows(phone, "Место пропажи, указанное владельцем");
    phone.tap("Велосипед найден");
    shows(phone, "Украден Stels\n<Меню публикации>\nОписание\nВелосипед найден");
    assertEquals("recovered", entry(lost).getJSONObject("details").getString("status"));
  }

  /** An event of the host with its start and pace range; further details as key/value pairs. */
  static JSONObject event(Seed host, String title, String startsAt, int paceMin, int paceMax, Object... more) throws Exception {
    // The fixed fields come first and more is appended after them, e.g. routeId or capacity.
    // List.of is immutable, so it is copied into an ArrayList before addAll, then flattened back
    // to varargs for publish.
    List<Object> details = new ArrayList<>(List.of("startsAt", startsAt, "meetingPoint", "У фонтана", "startLatitude", 54.7, "startLongitude", 20.5,
        "paceMinSecondsPerKm", paceMin, "paceMaxSecondsPerKm", paceMax));
    details.addAll(List.of(more));
    return host.publish("events", title, "public", details.toArray());
  }

  @Test
  public void eventFiltersByDateAndPaceAndRefusesReversedRange() throws Exception {
    String tag = "забег" + BackendStub.digits(6);
    Seed host = new Seed("Олег");
    event(host, "Весенний " + tag, "2027-03-10T10:00+02:00", 300, 330);
    event(host, "Апрельский " + tag, "2027-04-20T10:00+02:00", 400, 450);
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    phone.tap("Рядом").tap("Список встреч").tap("Поиск по ленте").type("Поиск", tag).tap("Найти");
    // Both titles end in "ий " before the tag, so count sees 2 while both events are listed.
    assertEquals(2, count(phone.screen(), "ий " + tag));
    // "Дата от" 2027-04-01 leaves only the April event, which starts on 2027-04-20.
    phone.tap("Фильтры").type("Дата от", "2027-04-01").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "ий " + tag));
    shows(phone, "Апрельский " + tag);
    // "Темп до" 5:20 is 320 seconds per km. The April range starts at 400, so only the spring
    // event (300–330) stays.
    phone.tap("Фильтры · 1").tap("Сбросить").tap("Фильтры").type("Темп до", "5:20").tap("Применить");
    assertEquals(phone.screen(), 1, count(phone.screen(), "ий " + tag));
    shows(phone, "Весенний " + tag);
    // "Темп от" 7:00 is 420 seconds, above the 320 maximum. The range is reversed, so the filter
    // is refused with a message.
    phone.tap("Фильтры · 1").type("Темп от", "7:00").tap("Применить");
    shows(phone, "Темп: значение «от» не должно быть больше «до»");
  }

  @Test
  public void eventKeepsItsRouteSnapshotWhenTheRouteChanges() throws Exception {
    String number = Phone.number();
    Phone phone = new Phone().start().signIn(number, "Анна");
    Seed me = Seed.of(number);
    // The route starts with two points. The PATCH below moves its second point after the event has
    // been created on it.
    String routeId = me.publish("routes", "Кольцо", "public", "points", new JSONArray("[[54.7,20.5,0,0],[54.71,20.51,0,0]]"), "distanceMeters", 1300).getString("id");
    String eventId = event(me, "Забег по кольцу", "2027-05-01T09:00+02:00", 300, 360, "routeId", routeId).getString("id");
    me.call("PATCH", "/routes/" + routeId, BackendStub.obj("details", BackendStub.obj("points", new JSONArray("[[54.7,20.5,0,0],[54.72,20.52,0,0]]"))));
    phone.open("valvafen://entry/" + eventId);
    // The event still shows version 1 after the route changed, and it must keep it after the event
    // itself is edited and saved.
    shows(phone, "План · Кольцо · версия 1");
    phone.tap("Меню публикации").tap("Редактировать").type("Название", "Забег по старому кольцу").tap("Предпросмотр").tap("Сохранить изменения");
    shows(phone, "План · Кольцо · версия 1");
  }

  @Test
  public void followersPostReachesFollowersOnlyNewestFirst() throws Exception {
    String tag = BackendStub.digits(6);
    Seed author = new Seed("Олег " + tag);
    author.publish("posts", "Старый пост " + tag, "public");
    // The followers-only post is published after the public one, so it is the newer of the two.
    author.publish("posts", "Новый пост " + tag, "followers");
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Публикации");
    String feed = phone.screen();
    // A user who does not follow the author sees the public post but not the followers-only one.
    assertTrue(feed, feed.contains("Старый пост " + tag) && !feed.contains("Новый пост " + tag));
    PeopleTest.profile(phone, "Найти друзей").type("Имя", "Олег " + tag).tap("Найти").tap("Открыть профиль").tap("Подписаться");
    while (!phone.screen().contains("<Лента>")) phone.back();
    feed = phone.tap("Лента").tap("Публикации").screen();
    // After following, the followers post appears and, being newer, comes before the old one.
    assertTrue(feed, feed.contains("Новый пост " + tag) && feed.indexOf("Новый пост " + tag) < feed.indexOf("Старый пост " + tag));
  }

  @Test
  public void editorRefusesPlaceWithoutCategoryAndEventWithoutStart() throws Exception {
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    // A place with a title, a description and a map point but no type is stopped at preview.
    phone.tap("Рядом").tap("Карта: Места").tap("Добавить").type("Название", "Родник").type("Описание", "Чистая вода").tap(PrivacyTest.MAP).tap("Предпросмотр");
    shows(phone, "Укажите тип места");
    // On the screen behind the place editor, an event with only a title is stopped because no
    // start was chosen on the map.
    phone.tap("Понятно").back().tap("Список встреч").tap("Создать публикацию").type("Название", "Забег").tap("Предпросмотр");
    shows(phone, "Выберите старт встречи на карте");
  }
}
