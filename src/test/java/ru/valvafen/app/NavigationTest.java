package ru.valvafen.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  private static void shows(Phone phone, String... texts) {
    String screen = phone.screen();
    for (String text : texts) assertTrue(text + " not in:\n" + screen, screen.contains(text));
  }

  /** Closes the error a list shows while its stand-in routes are missing: this test is about getting there and back. */
  private static Phone opened(Phone phone, String title) {
    phone.tap(title);
    return phone.screen().contains("Не получилось") ? phone.tap("Понятно") : phone;
  }

  @Test
  public void tabsHeaderBackAndRecreation() {
    Phone phone = new Phone().start().signIn(LinksTest.phone(), "Анна");
    shows(phone.tap("Рядом"), "Список встреч", "Барахолка");
    shows(phone.tap("Клубы"), "Сообщества");
    shows(opened(phone, "Уведомления"), "Уведомления", "Назад");
    shows(phone.back(), "Сообщества");
    shows(opened(phone, "Сообщения"), "Сообщения", "Назад");
    shows(phone.back().tap("Профиль").tap("Сохранённое").recreate(), "Сохранённое", "Всё сохранённое");
    shows(phone.back(), "Изменить профиль");
    shows(phone.tap("Оформление и единицы").tap("Тёмная"), "Оформление и единицы", "(x) Тёмная");
    shows(phone.back(), "Изменить профиль");
  }

  @Test
  public void tabSwitchStartsAFreshHistoryAndBackEndsAtTheFeed() {
    Phone phone = new Phone().start().signIn(LinksTest.phone(), "Анна");
    opened(phone.tap("Клубы"), "Уведомления").back().tap("Профиль").tap("Способы входа").back().back();
    shows(phone, "Тренировки", "Публикации");
    phone.tap("Рядом").recreate().back();
    shows(phone, "Тренировки", "Публикации");
  }
}
