package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
  private static void assertShows(Phone phone, String text) {
    assertTrue(phone.screen(), phone.screen().contains(text));
  }

  @Test
  public void phoneCodeResumesRenewsAndOpensTheAccount() {
    Phone phone = new Phone().start();
    phone.type("Телефон", "+79990300001").tap("Получить код");
    assertShows(phone, "Для номера +79990300001");
    // After a restart the code-entry screen must come back for the pending number instead of the
    // phone field.
    phone.restart();
    assertShows(phone, "Код входа");
    String first = Phone.backend.lastCode("+79990300001");
    phone.tap("Получить новый код");
    // Asking for a new code must replace it, so the stub's last code for the number changes.
    assertNotEquals(first, Phone.backend.lastCode("+79990300001"));
    phone.type("Код", first.equals("000000") ? "111111" : "000000").tap("Продолжить");
    assertShows(phone, "Неверный код");
    phone.back().tap("Изменить телефон");
    assertShows(phone, "Получить код");
    phone.signIn("+79990300002", "Борис");
    assertShows(phone, "Лента");
    assertEquals("Борис", Phone.backend.accounts.get(phone.userId()).name);
  }

  @Test
  public void telegramSignInTakesOnlyItsOwnCallback() {
    Phone.backend.telegramUser = BackendStub.digits(9);
    Phone phone = new Phone().start();
    phone.tap("Войти через Telegram");
    String callback = Phone.backend.lastTelegramCallback();
    // The flow id starts 7 characters after "flowId=", the length of that marker, and ends at the
    // first '&', so the id must come before any other parameter.
    String flow = callback.substring(callback.indexOf("flowId=") + 7, callback.indexOf('&'));
    phone.open("valvafen://auth/telegram?flowId=" + flow + "&error=access_denied");
    assertShows(phone, "Вход через Telegram отменён");
    phone.tap("Войти через Telegram");
    // The flow id is swapped for a well-formed one the app did not start, and the app must ignore
    // the callback and stay on the login screen.
    phone.open(Phone.backend.lastTelegramCallback().replaceAll("flowId=[0-9a-f]+", "flowId=" + "0123456789abcdef0123456789abcdef"));
    assertShows(phone, "Получить код");
    // Passes unless a token is stored and a user id is known together, meaning the foreign
    // callback opened no session.
    assertFalse(phone.userId(), phone.activity().getSharedPreferences("account", 0).contains("token") && !phone.userId().isEmpty());
    phone.tap("Войти через Telegram").open(Phone.backend.lastTelegramCallback());
    assertShows(phone, "Как к вам обращаться?");
  }

  @Test
  public void signOutAndExpiredSessionReturnToLogin() {
    Phone phone = new Phone().start().signIn("+79990300004", "Глеб");
    phone.tap("Профиль").tap("Выйти");
    assertShows(phone, "Получить код");
    phone.signIn("+79990300004", "Глеб");
    // Sessions end only on the stub; the restart makes the app find out and return to login with
    // the notice.
    Phone.backend.expireSessions(phone.userId());
    phone.restart();
    assertShows(phone, "Сессия завершилась. Войдите снова");
    assertShows(phone, "Получить код");
  }

  @Test
  public void signInMethodsLinkPhoneAndTelegram() {
    Phone.backend.telegramUser = BackendStub.digits(9);
    Phone phone = new Phone().start().signIn("+79990300005", "Дина");
    phone.tap("Профиль").tap("Способы входа").tap("Изменить телефон");
    phone.type("Телефон +7", "+79990300006").tap("Получить код");
    phone.type("Код из 6 цифр", Phone.backend.lastCode("+79990300006")).tap("Подтвердить");
    assertShows(phone, "+79990300006");
    phone.tap("Подключить Telegram").open(Phone.backend.lastTelegramCallback());
    assertShows(phone, "Telegram подключён");
    phone.tap("Отвязать Telegram").tap("Отвязать");
    assertShows(phone, "Подключить Telegram");
  }
}
