/*
 * Tests for finding people, following, blocking and privacy. Accounts are seeded through Seed, and
 * some of their fields are set directly on the backend's account objects. A fresh account then
 * acts through the app. The profile helper reaches a profile action from wherever the app is. The
 * last test pages the blocked list, then expires the session on the server and checks that the
 * next action returns to sign-in.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.valvafen.app.Phone.backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

  /**
   * Presses back up to five times until the action itself or the profile tab shows as clickable
   * (Phone marks clickable views as "<text>"). If the action is still missing, it taps the profile
   * tab. If "<Найти друзей>" is already on screen, it neither goes back nor taps the tab.
   */
  static Phone profile(Phone phone, String action) {
    for (int i = 0; i < 5 && !phone.screen().contains("<" + action + ">") && !phone.screen().contains("<Профиль>"); i++) phone.back();
    if (!phone.screen().contains("<" + action + ">")) phone.tap("Профиль");
    return phone.tap(action);
  }

  @Test
  public void findFollowBlockAndUnblockAPerson() throws Exception {
    String tag = BackendStub.digits(6);
    Seed vera = new Seed("Вера Найдёнова " + tag);
    vera.publish("activities", "Пробежка Веры " + tag, "followers", "points", new JSONArray("[[54.7,20.5],[54.71,20.51]]"));
    // City and bio are set on the backend's account directly, not through the app.
    vera.account.cityId = "554234";
    vera.account.bio = "Бегаю по утрам";
    Phone phone = new Phone().start().signIn(Phone.number(), "Глеб");
    // The query is lower-case, so a match shows that search ignores case.
    profile(phone, "Найти друзей").type("Имя", "найдёнова " + tag).tap("Найти");
    phone.tap("Открыть профиль");
    String page = phone.screen();
    assertTrue(page, page.contains("Вера Найдёнова " + tag) && page.contains("Калининград") && page.contains("Бегаю по утрам"));
    assertTrue(phone.tap("Подписаться").screen(), phone.screen().contains("<Отписаться>"));
    assertTrue(phone.tap("Тренировки").screen(), phone.screen().contains("Пробежка Веры " + tag));
    assertTrue(phone.back().tap("Отписаться").screen(), phone.screen().contains("<Подписаться>"));
    // While a dialog is shown, Phone only reaches that dialog's views, so the second tap can only
    // hit a button in a confirmation dialog if one is open.
    phone.tap("Заблокировать").tap("Заблокировать");
    assertTrue(phone.screen(), phone.screen().contains("Найти людей"));
    assertTrue(profile(phone, "Заблокированные").screen().contains("Вера Найдёнова " + tag));
    page = phone.tap("Разблокировать").screen();
    assertTrue(page, page.contains("Вы никого не заблокировали"));
  }

  @Test
  public void searchHidesTheCityOfWhoHidesIt() throws Exception {
    String tag = BackendStub.digits(6);
    Seed vera = new Seed("Вера Скрытная " + tag);
    vera.account.cityId = "554234";
    // The privacy setting is changed through the API as the hidden user herself.
    vera.call("PATCH", "/me/privacy-settings", BackendStub.obj("showProfileCity", false));
    Phone phone = new Phone().start().signIn(Phone.number(), "Глеб");
    String found = profile(phone, "Найти друзей").type("Имя", "скрытная " + tag).tap("Найти").screen();
    assertTrue(found, found.contains("Вера Скрытная " + tag) && !found.contains("Калининград"));
  }

  @Test
  public void searchLeavesTheUserOutAndBlocksPageAndExpire() throws Exception {
    String tag = BackendStub.digits(6);
    String mine = Phone.number();
    Phone phone = new Phone().start().signIn(mine, "Ёж " + tag);
    // Searching for your own name must find nobody.
    assertTrue(profile(phone, "Найти друзей").type("Имя", "Ёж " + tag).tap("Найти").screen().contains("Никого не нашли"));
    Seed me = Seed.of(mine);
    // Blocks 21 accounts. The checks below expect 20 on the first page (indices 0 to 19) and the
    // 21st only after "Показать ещё".
    for (int i = 0; i < 21; i++) me.call("POST", "/users/" + new Seed("Блок " + tag + " " + i).id() + "/block", null);
    profile(phone, "Заблокированные");
    String page = phone.screen();
    assertTrue(page, page.contains("Блок " + tag + " 19") && !page.contains("Блок " + tag + " 20") && page.contains("<Показать ещё>"));
    page = phone.tap("Показать ещё").screen();
    assertTrue(page, page.contains("Блок " + tag + " 20") && !page.contains("<Показать ещё>"));
    // Sessions are expired on the server only. The unblock request that follows must then send the
    // app back to the phone-number screen.
    backend.expireSessions(me.id());
    phone.tap("Разблокировать");
    assertTrue(phone.screen(), phone.screen().contains("Получить код"));
    assertFalse(phone.screen().contains("Заблокированные"));
  }
}
