package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
  private static final AtomicInteger NUMBER = new AtomicInteger((int) (Math.random() * 50000));

  static String number() { return "+799909" + String.format("%05d", NUMBER.incrementAndGet() % 100000); }

  /** An event of another account (the organizer), with the given extra details. */
  private static String event(String[] organizer, String details) throws Exception {
    return Phone.call(organizer[1], "POST", "/events", new JSONObject("{\"title\":\"Забег в парке\",\"audience\":\"public\",\"details\":{\"startsAt\":\"2030-05-01T09:00+03:00\","
        + "\"meetingPoint\":\"У фонтана\",\"status\":\"active\"" + details + "}}")).getString("id");
  }

  private static JSONObject rsvp(String[] who, String event, String status) throws Exception {
    return Phone.call(who[1], "POST", "/events/" + event + "/rsvp", new JSONObject("{\"status\":\"" + status + "\"}"));
  }

  @Test
  public void placeIsTakenThenWaitlistedOfferedAndAccepted() throws Exception {
    String[] organizer = Phone.account(number(), "Олег"), first = Phone.account(number(), "Пётр");
    String id = event(organizer, ",\"capacity\":3");
    Phone phone = new Phone().start().signIn(number(), "Вика").open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Идут: 1 из 3"));
    phone.tap("Я иду");
    assertTrue(phone.screen(), phone.screen().contains("Идут: 2 из 3"));
    assertEquals("yes", rsvp(first, id, "yes").getString("status"));
    String[] late = Phone.account(number(), "Рита"), later = Phone.account(number(), "Сеня");
    assertEquals("full", rsvp(late, id, "yes").getString("error"));
    assertEquals(1, rsvp(late, id, "waitlist").getInt("waitlistPosition"));
    assertEquals(2, rsvp(later, id, "waitlist").getInt("waitlistPosition"));

    phone.tap("Не пойду");
    assertTrue(phone.screen(), phone.screen().contains("Мест ожидают подтверждения: 1"));
    JSONObject offer = Phone.call(late[1], "GET", "/events/" + id + "/rsvp", null);
    assertEquals("offered", offer.getString("status"));
    assertFalse(offer.isNull("offerExpiresAt"));
    assertEquals("yes", Phone.call(late[1], "POST", "/events/" + id + "/rsvp/accept-offer", new JSONObject("{}")).getString("status"));
    assertEquals(1, Phone.call(later[1], "GET", "/events/" + id + "/rsvp", null).getInt("waitlistPosition"));

    phone.tap("Возможно");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Идут: 3 из 3") && screen.contains("Возможно пойду") && screen.contains("Встать в лист ожидания"));
  }

  @Test
  public void waitingUserAcceptsTheOfferedPlace() throws Exception {
    String[] organizer = Phone.account(number(), "Олег"), first = Phone.account(number(), "Пётр");
    String id = event(organizer, ",\"capacity\":2");
    rsvp(first, id, "yes");
    Phone phone = new Phone().start().signIn(number(), "Вика").open("valvafen://entry/" + id);
    assertFalse(phone.screen(), phone.screen().contains("<Я иду>"));
    phone.tap("Встать в лист ожидания");
    assertTrue(phone.screen(), phone.screen().contains("Вы в очереди · № 1"));
    rsvp(first, id, "no");
    phone.open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Для вас освободилось место. Подтвердите до"));
    phone.tap("Подтвердить место");
    assertTrue(phone.screen(), phone.screen().contains("Идут: 2 из 2") && phone.screen().contains("Я иду"));
  }

  @Test
  public void lastPlaceTakenMeanwhileTurnsJoiningIntoWaitlist() throws Exception {
    String[] organizer = Phone.account(number(), "Олег"), first = Phone.account(number(), "Пётр");
    String id = event(organizer, ",\"capacity\":2");
    Phone phone = new Phone().start().signIn(number(), "Вика").open("valvafen://entry/" + id);
    rsvp(first, id, "yes");
    phone.tap("Я иду");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Вы пока не ответили") && screen.contains("Встать в лист ожидания") && screen.contains("Идут: 2 из 2"));
  }

  @Test
  public void changedEventAsksToReconfirm() throws Exception {
    String[] organizer = Phone.account(number(), "Олег");
    String id = event(organizer, "");
    Phone phone = new Phone().start().signIn(number(), "Вика").open("valvafen://entry/" + id);
    phone.tap("Я иду");
    assertTrue(phone.screen(), phone.screen().contains("без ограничения мест"));
    Phone.call(organizer[1], "PATCH", "/events/" + id, new JSONObject("{\"details\":{\"startsAt\":\"2030-05-01T09:00+03:00\",\"meetingPoint\":\"У моста\",\"status\":\"active\"}}"));
    phone.open("valvafen://entry/" + id);
    assertFalse(phone.screen(), phone.screen().contains("Организатор изменил условия встречи"));
    Phone.call(organizer[1], "PATCH", "/events/" + id, new JSONObject("{\"details\":{\"startsAt\":\"2030-05-01T10:00+03:00\",\"meetingPoint\":\"У моста\",\"status\":\"active\"}}"));
    phone.open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Организатор изменил условия встречи"));
    phone.tap("Подтвердить участие снова");
    assertFalse(phone.screen(), phone.screen().contains("Организатор изменил условия встречи"));
  }

  @Test
  public void freePlacesFilterLeavesOutAFullEvent() throws Exception {
    String tag = "старт" + String.format("%06d", NUMBER.incrementAndGet()), organizer = Phone.account(number(), "Олег")[1];
    for (String title : new String[] {"Полный " + tag, "Свободный " + tag}) {
      JSONObject event = EntriesTest.event(title, "2030-05-01T09:00+03:00", 300, 360, null);
      event.getJSONObject("details").put("capacity", 2);
      String id = EntriesTest.publish(organizer, "events", event).getString("id");
      if (title.startsWith("Полный")) rsvp(Phone.account(number(), "Пётр"), id, "yes");
    }
    Phone phone = new Phone().start().signIn(number(), "Вика");
    phone.tap("Рядом").tap("Список встреч").tap("Поиск по ленте").type("Поиск", tag).tap("Найти");
    phone.tap("Фильтры").tap("Только со свободными местами").tap("Применить");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Свободный " + tag) && !screen.contains("Полный " + tag));
  }

  @Test
  public void participantListPagesAndOpensAPerson() throws Exception {
    String[] organizer = Phone.account(number(), "Олег");
    String id = event(organizer, "");
    for (int i = 1; i <= 10; i++) rsvp(Phone.account(number(), "Бегун " + i), id, i == 10 ? "maybe" : "yes");
    Phone phone = new Phone().start().signIn(number(), "Вика").open("valvafen://entry/" + id);
    phone.tap("Участники · 10");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Организатор") && screen.contains("Бегун 9") && !screen.contains("Бегун 10"));
    phone.tap("Ещё участников");
    assertTrue(phone.screen(), phone.screen().contains("Бегун 10\nВозможно пойду"));
    phone.tap("Бегун 10");
    assertTrue(phone.screen(), phone.screen().startsWith("<Назад>\nБегун 10"));
  }

  @Test
  public void cancelledEventShowsItsReasonAndTakesNoAnswers() throws Exception {
    String[] organizer = Phone.account(number(), "Олег");
    String id = event(organizer, ",\"capacity\":5");
    Phone.call(organizer[1], "PATCH", "/events/" + id, new JSONObject("{\"details\":{\"status\":\"cancelled\",\"cancellationReason\":\"Гроза\"}}"));
    Phone phone = new Phone().start().signIn(number(), "Вика").open("valvafen://entry/" + id);
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Встреча отменена: Гроза") && !screen.contains("Я иду") && !screen.contains("Возможно"));
  }
}
