/*
 * Event attendance scenarios. Other accounts are Seed objects that create events and answer
 * through the /events endpoints, while the signed-in user answers on the event screen of a Phone.
 * Many steps change the backend behind an open screen; the next tap or reopen must then show the
 * current places, waitlist and offers. The screen reads "Идут: 1 из 3" before anyone answers, so a
 * capacity of 2 is full after one other yes.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
  /** An event of another account (the organizer), with the given extra details. */
  private static String event(Seed organizer, String details) throws Exception {
    // Builds the body by joining JSON text. details must be empty or start with a comma, as in
    // ",\"capacity\":3", because it is pasted after the status field inside the details object.
    // Returns the new entry's id.
    return organizer.call("POST", "/events", new JSONObject("{\"title\":\"Забег в парке\",\"audience\":\"public\",\"details\":{\"startsAt\":\"2030-05-01T09:00+03:00\","
        + "\"meetingPoint\":\"У фонтана\",\"status\":\"active\"" + details + "}}")).getString("id");
  }

  private static JSONObject rsvp(Seed who, String event, String status) throws Exception {
    // Posts one answer status for who to the event's rsvp endpoint and returns the reply.
    return who.call("POST", "/events/" + event + "/rsvp", new JSONObject("{\"status\":\"" + status + "\"}"));
  }

  @Test
  public void placeIsTakenThenWaitlistedOfferedAndAccepted() throws Exception {
    Seed organizer = new Seed("Олег"), first = new Seed("Пётр");
    String id = event(organizer, ",\"capacity\":3");
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Идут: 1 из 3"));
    phone.tap("Я иду");
    assertTrue(phone.screen(), phone.screen().contains("Идут: 2 из 3"));
    Seed late = new Seed("Рита");
    // Пётр takes the third place, so Рита can only join the waitlist.
    rsvp(first, id, "yes");
    rsvp(late, id, "waitlist");

    // Vika's "Не пойду" frees a place. It is not filled at once; it shows as an offer awaiting
    // confirmation.
    phone.tap("Не пойду");
    assertTrue(phone.screen(), phone.screen().contains("Мест ожидают подтверждения: 1"));
    // Рита accepts the offer and takes the last place.
    late.call("POST", "/events/" + id + "/rsvp/accept-offer", new JSONObject("{}"));

    // "Возможно" takes no place: the count stays at 3 of 3, and Vika is offered the waitlist.
    phone.tap("Возможно");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Идут: 3 из 3") && screen.contains("Возможно пойду") && screen.contains("Встать в лист ожидания"));
  }

  @Test
  public void waitingUserAcceptsTheOfferedPlace() throws Exception {
    Seed organizer = new Seed("Олег"), first = new Seed("Пётр");
    String id = event(organizer, ",\"capacity\":2");
    rsvp(first, id, "yes");
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").open("valvafen://entry/" + id);
    // The organizer and Пётр fill both places, so there is no join button.
    assertFalse(phone.screen(), phone.screen().contains("<Я иду>"));
    phone.tap("Встать в лист ожидания");
    assertTrue(phone.screen(), phone.screen().contains("Вы в очереди · № 1"));
    // Пётр's cancellation shows only after the entry is reopened, with the offer and its deadline.
    rsvp(first, id, "no");
    phone.open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Для вас освободилось место. Подтвердите до"));
    phone.tap("Подтвердить место");
    assertTrue(phone.screen(), phone.screen().contains("Идут: 2 из 2") && phone.screen().contains("Я иду"));
  }

  @Test
  public void lastPlaceTakenMeanwhileTurnsJoiningIntoWaitlist() throws Exception {
    Seed organizer = new Seed("Олег"), first = new Seed("Пётр");
    String id = event(organizer, ",\"capacity\":2");
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").open("valvafen://entry/" + id);
    // The screen was opened at one of two. Пётр takes the last place before Vika taps, so her join
    // is not recorded and the waitlist is offered instead.
    rsvp(first, id, "yes");
    phone.tap("Я иду");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Вы пока не ответили") && screen.contains("Встать в лист ожидания") && screen.contains("Идут: 2 из 2"));
  }

  @Test
  public void changedEventAsksToReconfirm() throws Exception {
    Seed organizer = new Seed("Олег");
    String id = event(organizer, "");
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").open("valvafen://entry/" + id);
    phone.tap("Я иду");
    // With no capacity in the details, the event has no place limit.
    assertTrue(phone.screen(), phone.screen().contains("без ограничения мест"));
    // This PATCH changes only the meeting point, and the screen must not ask to reconfirm. The
    // next PATCH moves the start by an hour, and the screen must ask.
    organizer.call("PATCH", "/events/" + id, new JSONObject("{\"details\":{\"startsAt\":\"2030-05-01T09:00+03:00\",\"meetingPoint\":\"У моста\",\"status\":\"active\"}}"));
    phone.open("valvafen://entry/" + id);
    assertFalse(phone.screen(), phone.screen().contains("Организатор изменил условия встречи"));
    organizer.call("PATCH", "/events/" + id, new JSONObject("{\"details\":{\"startsAt\":\"2030-05-01T10:00+03:00\",\"meetingPoint\":\"У моста\",\"status\":\"active\"}}"));
    phone.open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Организатор изменил условия встречи"));
    // Reconfirming clears the notice.
    phone.tap("Подтвердить участие снова");
    assertFalse(phone.screen(), phone.screen().contains("Организатор изменил условия встречи"));
  }

  @Test
  public void freePlacesFilterLeavesOutAFullEvent() throws Exception {
    String tag = "старт" + BackendStub.digits(6);
    Seed organizer = new Seed("Олег");
    for (String title : new String[] {"Полный " + tag, "Свободный " + tag}) {
      String id = EntriesTest.event(organizer, title, "2030-05-01T09:00+03:00", 300, 360, "capacity", 2).getString("id");
      // Both events have capacity 2. Пётр's yes, together with the organizer's place, fills the
      // first one.
      if (title.startsWith("Полный")) rsvp(new Seed("Пётр"), id, "yes");
    }
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика");
    phone.tap("Рядом").tap("Список встреч").tap("Поиск по ленте").type("Поиск", tag).tap("Найти");
    phone.tap("Фильтры").tap("Только со свободными местами").tap("Применить");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Свободный " + tag) && !screen.contains("Полный " + tag));
  }

  @Test
  public void participantListPagesAndOpensAPerson() throws Exception {
    Seed organizer = new Seed("Олег");
    String id = event(organizer, "");
    // Ten runners answer: all "yes" except the tenth, who answers "maybe".
    for (int i = 1; i <= 10; i++) rsvp(new Seed("Бегун " + i), id, i == 10 ? "maybe" : "yes");
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").open("valvafen://entry/" + id);
    phone.tap("Участники · 10");
    String screen = phone.screen();
    // The first page holds the organizer and runners up to 9. "Бегун 1" is also found inside
    // "Бегун 10", so the absence check needs the full "Бегун 10".
    assertTrue(screen, screen.contains("Организатор") && screen.contains("Бегун 9") && !screen.contains("Бегун 10"));
    phone.tap("Ещё участников");
    assertTrue(phone.screen(), phone.screen().contains("Бегун 10\nВозможно пойду"));
    phone.tap("Бегун 10");
    // Tapping a participant opens that person's page, which starts with the back button and the
    // name.
    assertTrue(phone.screen(), phone.screen().startsWith("<Назад>\nБегун 10"));
  }

  @Test
  public void cancelledEventShowsItsReasonAndTakesNoAnswers() throws Exception {
    Seed organizer = new Seed("Олег");
    String id = event(organizer, ",\"capacity\":5");
    // The PATCH sends only status and reason in details. The screen must show the reason and none
    // of the answer buttons.
    organizer.call("PATCH", "/events/" + id, new JSONObject("{\"details\":{\"status\":\"cancelled\",\"cancellationReason\":\"Гроза\"}}"));
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").open("valvafen://entry/" + id);
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Встреча отменена: Гроза") && !screen.contains("Я иду") && !screen.contains("Возможно"));
  }
}
