/*
 * Edits a freshly signed-in profile through the app and checks the backend stub's account record.
 * The name field limits input, and the saved fields and the chosen city reach the account. A
 * half-finished edit is kept on the device across a restart without being sent.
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
public class ProfileTest {

  @Test
  public void profileEditorSavesFieldsAndCityAndKeepsHalfEdit() {
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Профиль");
    assertTrue(phone.screen(), phone.screen().contains("Калининград"));
    phone.tap("Изменить профиль").type("Имя", "Я".repeat(81));
    // 81 characters are typed and 80 are kept, so the field cuts input at 80.
    assertTrue(phone.screen(), phone.screen().contains("[Имя: " + "Я".repeat(80) + "]"));
    phone.type("Имя", "Анна Петрова").type("О себе", "Бегаю по утрам").type("Дата рождения", "1990-05-12").choose("Не указан", "Женский").tap("Сохранить");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Анна Петрова") && screen.contains("Бегаю по утрам") && screen.contains("<Изменить профиль>"));
    BackendStub.Account account = Phone.backend.accounts.get(phone.userId());
    assertEquals("1990-05-12 female", account.birthday + " " + account.gender);
    phone.tap("Калининград").type("Поиск города", "каз").tap("Казань · Республика Татарстан");
    assertTrue(phone.screen(), phone.screen().contains("Казань"));
    // The Account fetched earlier is read again here, so the test expects the stub to update that
    // same object.
    assertEquals("551487", account.cityId);
    phone.tap("Изменить профиль").type("О себе", "Черновик описания").restart().tap("Профиль").tap("Изменить профиль");
    assertTrue(phone.screen(), phone.screen().contains("[О себе: Черновик описания]"));
    // The draft bio was restored after the restart, yet the account's bio does not contain it, so
    // unsaved edits stay local.
    assertFalse(account.bio, account.bio.contains("Черновик"));
  }
}
