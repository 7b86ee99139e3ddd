/*
 * Exercises person-to-person messages end to end: one account acts on the Phone while other
 * accounts, made as Seed objects, act directly on the backend API, and results are checked both on
 * screen and through API reads. Covers replies and photos, witness reports on lost-bike notices
 * with the owner's verdict and withdrawal, sharing an entry into a chat, blocking, and paging
 * older messages.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.valvafen.app.PeopleTest.profile;

import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
  @Test
  public void oneWritesTheOtherReadsAndAnswers() throws Exception {
    // The tag goes into every name, and searches and screen checks look for the tagged names.
    String tag = BackendStub.digits(6), bobPhone = Phone.number();
    Seed bob = new Seed("Борис " + tag);
    // Bob gets a phone number so the same Phone can later sign in as him.
    bob.account.phone = bobPhone;
    String annaPhone = Phone.number();
    Phone phone = new Phone().start().signIn(annaPhone, "Анна " + tag);
    profile(phone, "Найти друзей").type("Имя", "Борис " + tag).tap("Найти").tap("Открыть профиль").tap("Написать");
    String page = phone.type("Сообщение", "Привет, Борис").tap("Отправить").screen();
    assertTrue(page, page.contains("Привет, Борис") && page.contains("Отправлено"));
    profile(phone, "Выйти").signIn(bobPhone, "");
    page = phone.tap("Сообщения").screen();
    // The chat list shows Anna's name with the unread count of her one message.
    assertTrue(page, page.contains("Анна " + tag + "  ·  1 новых"));
    page = phone.tap("Анна " + tag).screen();
    assertTrue(page, page.contains("Привет, Борис"));
    page = phone.type("Сообщение", "Привет, Анна").tap("Отправить").screen();
    assertTrue(page, page.contains("Привет, Анна"));
    page = phone.tap("Фото").tap("Добавить фото").pick(MediaTest.jpeg().getPath()).screen();
    assertTrue(page, page.contains("Фото · 1"));
    phone.tap("Отправить");
    page = phone.back().screen();
    // After Bob opened the chat, the list no longer shows an unread count.
    assertTrue(page, page.contains("Анна " + tag) && !page.contains("новых"));
    // Items come back newest first: index 0 is Bob's photo, 1 his text reply, 2 Anna's first
    // message, whose readAt was set once Bob read it.
    JSONArray thread = Seed.of(annaPhone).call("GET", "/messages?peer=" + bob.id() + "&offset=0", null).getJSONArray("items");
    assertEquals(1, thread.getJSONObject(0).getJSONArray("mediaIds").length());
    assertEquals("Привет, Анна", thread.getJSONObject(1).getString("body"));
    assertFalse(thread.getJSONObject(2).isNull("readAt"));
  }

  /** A lost notice of the owner, for a bike of theirs. */
  static String lost(Seed owner, String title) throws Exception {
    // The bike is published first so its id can go into the notice; the notice is public and
    // active while the bike stays private.
    return owner.publish("lost", title, "public", "bikeId", owner.publish("bikes", "Велосипед", "private").getString("id"), "status", "active").getString("id");
  }

  @Test
  public void witnessOnALostNoticeIsSentEditedAndWithdrawn() throws Exception {
    String tag = BackendStub.digits(6);
    Seed owner = new Seed("Хозяин " + tag);
    String lost = lost(owner, "Пропал велосипед " + tag);
    String witness = Phone.number();
    Phone phone = new Phone().start().signIn(witness, "Свидетель " + tag);
    // The time is accepted as offered by tapping OK twice; its value is checked only through the
    // "Когда видели: " label.
    phone.open("valvafen://entry/" + lost).tap("Я видел этот велосипед").tap("Указать время").tap("Когда видели велосипед").tap("OK").tap("OK");
    // The place is the centre of the map view, tapped at half its width and height.
    phone.tap("Место наблюдения").tapMap(0.5f, 0.5f).tap("Выбрать").tap("Готово");
    String page = phone.type("Сообщение", "Видел у вокзала").tap("Отправить").screen();
    assertTrue(page, page.contains("Возможное совпадение") && page.contains("Когда видели: ") && page.contains("Видел у вокзала"));
    JSONObject sent = owner.call("GET", "/messages?peer=" + Seed.of(witness).id() + "&offset=0", null)
        .getJSONArray("items").getJSONObject(0);
    // The owner's copy carries coordinates from the map tap and the lost notice as its context.
    assertTrue(sent.toString(), !sent.isNull("latitude") && lost.equals(sent.getString("contextId")));
    phone.tap("Уточнить наблюдение").type("Что видели", "Видел у вокзала, с красной сумкой").tap("Сохранить");
    assertTrue(phone.screen(), phone.screen().contains("с красной сумкой"));
    owner.call("POST", "/messages/" + sent.getString("id") + "/witness/not-match", new JSONObject());
    // Nothing is tapped here: the five-second wait lets the phone show the owner's verdict by
    // itself, and the edit button must then be gone.
    page = phone.waitFor(5).screen();
    assertTrue(page, page.contains("Владелец отметил: не похоже") && !page.contains("Уточнить наблюдение"));
    page = phone.tap("Отозвать ошибочное наблюдение").tap("Отозвать").screen();
    // Withdrawing removes the edited text and leaves only the withdrawal notice.
    assertTrue(page, page.contains("Наблюдение отозвано автором") && !page.contains("с красной сумкой"));
  }

  @Test
  public void entryIsSentToAPersonFoundByName() throws Exception {
    String tag = BackendStub.digits(6);
    Seed author = new Seed("Автор " + tag), friend = new Seed("Друг " + tag);
    String post = author.publish("posts", "Заметка " + tag, "public").getString("id");
    String sender = Phone.number();
    Phone phone = new Phone().start().signIn(sender, "Отправитель " + tag);
    // The recipient search is typed in lower case, so finding "Друг " + tag shows it ignores case;
    // the short wait gives the results time to appear.
    phone.open("valvafen://entry/" + post).tap("Меню публикации").tap("Отправить в чат").type("Имя получателя", "друг " + tag).waitFor(0.5);
    String page = phone.tap("Друг " + tag).screen();
    assertTrue(page, page.contains("Связанная публикация"));
    page = phone.type("Сообщение", "Посмотри").tap("Отправить").screen();
    assertTrue(page, page.contains("Открыть публикацию"));
    JSONObject got = friend.call("GET", "/messages?peer=" + Seed.of(sender).id() + "&offset=0", null)
        .getJSONArray("items").getJSONObject(0);
    assertEquals(post, got.getString("contextId"));
  }

  @Test
  public void ownerRejectsAWitnessAndABlockedChatIsLocked() throws Exception {
    String tag = BackendStub.digits(6), mine = Phone.number();
    Phone phone = new Phone().start().signIn(mine, "Хозяйка " + tag);
    String lost = lost(Seed.of(mine), "Угнали " + tag);
    Seed witness = new Seed("Очевидец " + tag);
    // Writes a witness message straight through the API, with an observation time an hour back and
    // nanoseconds dropped from the timestamp.
    witness.call("POST", "/messages", new JSONObject().put("body", "Видел во дворе").put("mediaIds", new JSONArray()).put("recipientId", Seed.of(mine).id())
        .put("contextId", lost).put("witness", true).put("observedAt", OffsetDateTime.now().minusHours(1).withNano(0).toString()).put("clientId", tag));
    String page = phone.tap("Сообщения").tap("Очевидец " + tag).screen();
    // On the owner's side the edit button meant for the witness must not appear.
    assertTrue(page, page.contains("Возможное совпадение") && page.contains("Видел во дворе") && !page.contains("Уточнить наблюдение"));
    page = phone.tap("Не похоже").screen();
    assertTrue(page, page.contains("Владелец отметил: не похоже") && !page.contains("<Не похоже>"));
    // The second tap confirms the block; after going back twice the chat shows it as unavailable
    // and hides the earlier message.
    page = phone.tap("Очевидец " + tag).tap("Заблокировать").tap("Заблокировать").back().back().screen();
    assertTrue(page, page.contains("Переписка недоступна") && !page.contains("Видел во дворе"));
  }

  @Test
  public void olderMessagesLoadOnRequest() throws Exception {
    String tag = BackendStub.digits(6), mine = Phone.number();
    Phone phone = new Phone().start().signIn(mine, "Читатель " + tag);
    Seed talker = new Seed("Болтун " + tag);
    String me = Seed.of(mine).id();
    // Fifty-five messages from another account, numbered 0 to 54.
    for (int i = 0; i < 55; i++)
      talker.call("POST", "/messages", new JSONObject().put("body", "Реплика №" + i).put("mediaIds", new JSONArray()).put("recipientId", me).put("contextId", JSONObject.NULL));
    String page = phone.tap("Сообщения").tap("Болтун " + tag).screen();
    // The first page ends at №5, so the 50 newest messages are shown and the rest wait behind the
    // load-earlier button.
    assertTrue(page, page.contains("Реплика №54") && page.contains("<Реплика №5>") && !page.contains("<Реплика №4>") && page.contains("Загрузить предыдущие"));
    page = phone.tap("Загрузить предыдущие").waitFor(5).screen();
    // Once all 55 are loaded the button disappears.
    assertTrue(page, page.contains("<Реплика №0>") && page.contains("Реплика №54") && !page.contains("Загрузить предыдущие"));
  }
}
