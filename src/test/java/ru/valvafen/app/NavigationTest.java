/*
 * Navigation tests. Tab switching, header back buttons and activity recreation are checked by
 * reading the screen after each step. A second test checks that switching tabs starts a new
 * history, so backing out returns to the feed and one more back closes the app.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  /**
   * Fails on the app's generic error text "Не получилось" as well as on any expected text that is
   * missing.
   */
  private static void shows(Phone phone, String... texts) {
    String screen = phone.screen();
    assertFalse(screen, screen.contains("Не получилось"));
    for (String text : texts) assertTrue(text + " not in:\n" + screen, screen.contains(text));
  }

  @Test
  public void tabsHeaderBackAndRecreation() {
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    shows(phone.tap("Рядом"), "Список встреч", "Барахолка");
    shows(phone.tap("Клубы"), "Сообщества");
    shows(phone.tap("Уведомления"), "Уведомления", "Назад");
    shows(phone.back(), "Сообщества");
    shows(phone.tap("Сообщения"), "Сообщения", "Назад");
    // The saved screen must survive recreation in the middle of a back stack.
    shows(phone.back().tap("Профиль").tap("Сохранённое").recreate(), "Сохранённое", "Всё сохранённое");
    shows(phone.back(), "Изменить профиль");
    // "(x) " is how Phone marks a checked compound button, so this confirms the dark option was
    // selected.
    shows(phone.tap("Оформление и единицы").tap("Тёмная"), "Оформление и единицы", "(x) Тёмная");
    shows(phone.back(), "Изменить профиль");
  }

  @Test
  public void tabSwitchStartsAFreshHistoryAndBackLeavesFromTheFeed() {
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    shows(phone.tap("Клубы").tap("Уведомления"), "Уведомления");
    phone.back().tap("Профиль").tap("Способы входа").back().back();
    shows(phone, "Тренировки", "Публикации");
    phone.tap("Рядом").recreate().back();
    shows(phone, "Тренировки", "Публикации");
    // Phone.screen() appends this marker once the activity is finishing.
    shows(phone.back(), "-- the app is closed");
  }
}
