/*
 * Checks the saved list: saving three kinds of entry from their pages, filtering by kind,
 * removing, and paging past a saved entry its owner later hid.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {
  @Test
  public void savedListsByKindAndRemoves() throws Exception {
    Seed owner = new Seed("Олег");
    String route = owner.publish("routes", "Кольцо у озера", "public", "points", new JSONArray("[[54.7,20.5],[54.71,20.52]]")).getString("id");
    String place = owner.publish("places", "Тихий сквер", "public", "latitude", 54.7, "longitude", 20.5).getString("id");
    String listing = owner.publish("listings", "Шлем", "public", "price", 900).getString("id");
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    // Each entry is opened by its deep link and saved; the button turning into the remove label
    // shows the save took effect.
    for (String id : new String[] {route, place, listing}) {
      phone.open("valvafen://entry/" + id).tap("В сохранённое");
      assertTrue(phone.screen(), phone.screen().contains("Убрать из сохранённого"));
      phone.back();
    }
    String all = phone.tap("Профиль").tap("Сохранённое").screen();
    assertTrue(all, all.contains("Кольцо у озера") && all.contains("Тихий сквер") && all.contains("Шлем"));
    String places = phone.choose("Всё сохранённое", "Места").screen();
    assertTrue(places, places.contains("Тихий сквер") && !places.contains("Шлем"));
    // Removing the only saved place leaves the places filter empty, shown by its empty-state text.
    assertTrue(phone.tap("Убрать из сохранённого").screen().contains("Здесь появятся сохранённые маршруты, места и объявления"));
    String rest = phone.choose("Места", "Всё сохранённое").screen();
    assertTrue(rest, rest.contains("Кольцо у озера") && rest.contains("Шлем") && !rest.contains("Тихий сквер"));
  }

  @Test
  public void hiddenEntryStaysRemovableAndPagesLoad() throws Exception {
    String number = Phone.number();
    Phone phone = new Phone().start().signIn(number, "Анна");
    Seed me = Seed.of(number), owner = new Seed("Олег");
    // Twenty-one listings are saved through the API and the last is made private after saving;
    // newest first, the first page is expected to hold the hidden one and lots 20 down to 2,
    // twenty items, with lot 1 on the next page.
    for (int i = 1; i <= 21; i++) {
      String id = owner.publish("listings", "Лот " + i, "public", "price", i).getString("id");
      me.call("PUT", "/me/saved/" + id, null);
      if (i == 21) owner.call("PATCH", "/listings/" + id, BackendStub.obj("audience", "private"));
    }
    String first = phone.tap("Профиль").tap("Сохранённое").screen();
    assertTrue(first, first.contains("Запись недоступна") && first.contains("<Лот 2>") && !first.contains("<Лот 1>"));
    String next = phone.tap("Показать ещё").screen();
    assertTrue(next, next.contains("<Лот 1>") && !next.contains("Показать ещё"));
    // Removing the hidden entry must also drop it on the server, whose saved list may then hold no
    // item with a null entry.
    phone.tap("Убрать из сохранённого");
    assertFalse(phone.screen(), phone.screen().contains("Запись недоступна"));
    assertFalse(me.call("GET", "/me/saved", null).toString().contains("\"entry\":null"));
  }
}
