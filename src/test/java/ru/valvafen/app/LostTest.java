/*
 * A lost-bike notice is made from the owner's bike page. Its send reply is dropped, and it is
 * confirmed by a retry. Another account then sees it under "Розыск". The notice shows the place
 * and marks but not the bike's serial, and an entry served without details still offers a sighting
 * report.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LostTest {
  @Test
  public void unconfirmedNoticeIsConfirmedAndOthersSeeIt() throws Exception {
    String number = Phone.number(), title = "Stels " + BackendStub.digits(6);
    Phone phone = new Phone().start().signIn(number, "Анна");
    Seed.of(number).publish("bikes", title, "private", "brand", "Stels", "model", "Navigator", "color", "Красный", "serial", "SN-1");
    phone.tap("Профиль").tap("Мои велосипеды").tap("Открыть").tap("Сообщить о пропаже")
        .type("Где и когда пропал", "У вокзала вечером").type("Приметы", "Наклейка на раме").tapMap(0.5f, 0.5f).tap("Предпросмотр");
    assertTrue(phone.screen(), phone.screen().contains("Увидят все пользователи") && phone.screen().contains("Наклейка на раме"));
    // The backend drops the reply to the next POST /lost, so the app reports that the publication
    // is unconfirmed.
    Phone.backend.loseReply = "POST /lost";
    phone.tap("Опубликовать");
    assertTrue(phone.screen(), phone.screen().contains("Не удалось подтвердить публикацию. Повторите отправку при подключении."));
    // The form's button opens the preview again; its own button (same words) sends.
    phone.tap("Повторить публикацию").tap("Повторить публикацию");
    String notice = phone.screen();
    // The notice shows the title and the place while the serial SN-1 stays hidden.
    assertTrue(notice, notice.contains(title) && notice.contains("У вокзала вечером") && !notice.contains("SN-1"));
    phone.back().back().tap("Профиль").tap("Выйти").signIn(Phone.number(), "Ян").tap("Рядом").tap("Розыск");
    assertTrue(phone.screen(), phone.screen().contains(title) && phone.screen().contains("Ищут велосипед"));
    // A notice served without its details still offers the sighting report.
    JSONObject lost = Phone.backend.entries.values().stream().filter(e -> e.optString("kind").equals("lost") && e.optString("title").equals(title)).findFirst().orElseThrow();
    // remove returns the details, so they can be put back right after the screen is read.
    Object details = lost.remove("details");
    String screen = phone.open("valvafen://entry/" + lost.optString("id")).screen();
    lost.put("details", details); // the stand-in's lists read every entry's details
    assertTrue(screen, screen.contains("Я видел этот велосипед"));
  }
}
