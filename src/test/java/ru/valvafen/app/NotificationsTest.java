package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  /** The signed-in phone's own event, and another account that comments on it. */
  static String[] eventAndCommenter(Phone phone) throws Exception {
    String token = phone.activity().getSharedPreferences("account", 0).getString("token", "");
    String event = Phone.call(token, "POST", "/events", BackendStub.obj("title", "Пробежка в парке", "audience", "public", "details", new JSONObject())).getString("id");
    return new String[] {event, Phone.account(ProfileTest.phoneNumber(), "Олег")[1]};
  }

  static void comment(Phone phone, String[] target, String text) throws Exception {
    Phone.call(target[1], "POST", "/entries/" + target[0] + "/comments", BackendStub.obj("body", text));
  }

  static int posted(Phone phone) {
    return phone.activity().getSystemService(NotificationManager.class).getActiveNotifications().length;
  }

  @Test
  public void commentListedDeliveredAndOpenedFromNotification() throws Exception {
    Phone phone = new Phone().start().signIn(ProfileTest.phoneNumber(), "Вера");
    String[] target = eventAndCommenter(phone);
    phone.tap("Профиль").tap("Настройки уведомлений").tap("Комментарии > На телефоне").tap("Комментарии > На телефоне").grant();
    comment(phone, target, "Отличная встреча");
    phone.back().tap("Уведомления");
    assertTrue(phone.screen(), phone.screen().contains("Олег: Отличная встреча"));
    phone.runJobs();
    assertEquals(1, posted(phone));
    phone.runJobs().tapNotification("Отличная встреча");
    assertEquals(0, posted(phone));
    assertTrue(phone.screen(), phone.screen().contains("Комментарии") && phone.screen().contains("Отличная встреча"));
  }

  @Test
  public void categoryOffOrMutedEventStopsNotifications() throws Exception {
    Phone phone = new Phone().start().signIn(ProfileTest.phoneNumber(), "Лена");
    String[] target = eventAndCommenter(phone);
    phone.tap("Профиль").tap("Настройки уведомлений").tap("Комментарии > На телефоне").tap("Комментарии > На телефоне").grant()
        .tap("Комментарии > На телефоне").tap("Сохранить настройки");
    comment(phone, target, "Без пуша");
    phone.runJobs();
    assertEquals(0, posted(phone));
    phone.tap("Комментарии > На телефоне").tap("Сохранить настройки").open("valvafen://entry/" + target[0]).tap("Уведомления")
        .tap("Уведомления > В приложении").tap("Уведомления > На телефоне").tap("Уведомления > Сохранить");
    comment(phone, target, "Заглушено");
    phone.runJobs().back().back().tap("Уведомления");
    assertEquals(0, posted(phone));
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Без пуша"));
    assertFalse(screen, screen.contains("Заглушено"));
  }

  @Test
  public void signOutClearsPostedNotificationsAndStopsDelivery() throws Exception {
    Phone phone = new Phone().start().signIn(ProfileTest.phoneNumber(), "Нина");
    String[] target = eventAndCommenter(phone);
    phone.tap("Профиль").tap("Настройки уведомлений").tap("Комментарии > На телефоне").tap("Комментарии > На телефоне").grant();
    comment(phone, target, "До выхода");
    phone.runJobs();
    assertEquals(1, posted(phone));
    phone.back().tap("Выйти");
    assertEquals(0, posted(phone));
    assertTrue(phone.activity().getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().isEmpty());
  }
}
