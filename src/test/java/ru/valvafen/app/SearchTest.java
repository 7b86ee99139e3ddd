/*
 * Checks app-wide search reached from the feed: matching people and entries, the unmatched and
 * blank cases, paging, and keeping results across activity recreation.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
  private static Phone search(Phone phone, String query) {
    return phone.tap("Поиск по ленте").tap("По всему приложению").type("Люди, тренировки", query).tap("Искать");
  }

  @Test
  public void findsPeopleAndEntries() throws Exception {
    String word = "Ключ" + BackendStub.digits(6);
    new Seed("Олег " + word).publish("places", "Сквер " + word, "public", "latitude", 54.7, "longitude", 20.5);
    // The query is lower-cased so the test also expects matching to ignore case.
    Phone phone = search(new Phone().start().signIn(Phone.number(), "Анна"), word.toLowerCase());
    assertTrue(phone.screen(), phone.screen().contains("<Олег " + word + ">") && phone.screen().contains("<Сквер " + word + ">"));
    assertTrue(phone.tap("Открыть").screen().contains("Не нравится"));
  }

  @Test
  public void unmatchedOrBlankQueryIsSaidSo() throws Exception {
    Phone phone = search(new Phone().start().signIn(Phone.number(), "Анна"), "нет" + BackendStub.digits(6));
    assertTrue(phone.screen(), phone.screen().contains("Ничего не найдено"));
    // A query of a single space is answered with a prompt to enter a name instead of a search.
    assertTrue(phone.type("Люди, тренировки", " ").tap("Искать").screen().contains("Введите имя или название"));
  }

  @Test
  public void pagesAndRerunsAfterRecreation() throws Exception {
    String word = "Лот" + BackendStub.digits(6);
    Seed owner = new Seed("Продавец " + word);
    // Thirty-one listings by one seller; the first page must stop before the oldest, and the
    // closing angle bracket keeps the check for №1 from matching №10 to №19.
    for (int i = 1; i <= 31; i++) owner.publish("listings", word + " №" + i, "public", "price", i);
    Phone phone = search(new Phone().start().signIn(Phone.number(), "Анна"), word);
    assertFalse(phone.screen(), phone.screen().contains(word + " №1>"));
    String more = phone.tap("Показать ещё").screen();
    assertTrue(more, more.contains(word + " №1>") && !more.contains("Показать ещё"));
    // One person row on the first page, and the author's name on each of the 31 cards.
    assertEquals(32, more.split("<Продавец " + word + ">", -1).length - 1);
    // After recreation the results are still shown, including the newest lot.
    assertTrue(phone.recreate().screen().contains(word + " №31>"));
  }
}
