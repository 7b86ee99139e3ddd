/*
 * Tests for comment notifications. A helper signs in a new account, creates an event for it and
 * turns on phone delivery of comment notifications. Another account then comments through
 * CommentsTest.comment. Phone.runJobs plays the scheduled jobs, which is when notifications get
 * posted, and posted() counts the active ones. Sign-out must clear both the posted notifications
 * and the pending jobs.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.job.JobScheduler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  /** Signs in a new account with the name, gives it an event and switches its comments on for the phone (allowing notifications); gives the event. */
  static String eventWithCommentsOnThePhone(Phone phone, String name) throws Exception {
    String number = Phone.number();
    phone.start().signIn(number, name);
    // The event is created through the API as the same account, so the comments below land on the
    // signed-in user's own event.
    String event = Seed.of(number).call("POST", "/events", BackendStub.obj("title", "Пробежка в парке", "audience", "public", "details", new JSONObject())).getString("id");
    // "Комментарии > На телефоне" taps the first matching switch after the comments heading.
    // grant() fails unless the app has just asked for a permission.
    phone.tap("Профиль").tap("Настройки уведомлений").tap("Комментарии > На телефоне").tap("Комментарии > На телефоне").grant();
    return event;
  }

  /**
   * Counts the notifications the NotificationManager reports as active right now.
   */
  static int posted(Phone phone) {
    return phone.activity().getSystemService(NotificationManager.class).getActiveNotifications().length;
  }

  @Test
  public void commentListedDeliveredAndOpenedFromNotification() throws Exception {
    Phone phone = new Phone();
    String event = eventWithCommentsOnThePhone(phone, "Вера");
    Seed oleg = new Seed("Олег");
    CommentsTest.comment(oleg, event, "Отличная встреча", null);
    phone.back().tap("Уведомления");
    assertTrue(phone.screen(), phone.screen().contains("Олег: Отличная встреча"));
    phone.runJobs();
    // One pass over the jobs posts exactly one notification for the single comment.
    assertEquals(1, posted(phone));
    phone.runJobs().tapNotification("Отличная встреча");
    // tapNotification cancels a notification only when it carries FLAG_AUTO_CANCEL, so zero here
    // means that flag was set or the app cleared it.
    assertEquals(0, posted(phone));
    assertTrue(phone.screen(), phone.screen().contains("Комментарии") && phone.screen().contains("Отличная встреча"));
  }

  @Test
  public void categoryOffOrMutedEventStopsNotifications() throws Exception {
    Phone phone = new Phone();
    String event = eventWithCommentsOnThePhone(phone, "Лена");
    Seed oleg = new Seed("Олег");
    // This switches phone delivery of comments back off and saves, so the next comment must still
    // be listed in the app but never posted.
    phone.tap("Комментарии > На телефоне").tap("Сохранить настройки");
    CommentsTest.comment(oleg, event, "Без пуша", null);
    phone.runJobs();
    assertEquals(0, posted(phone));
    // Phone delivery is turned back on, then the event is opened by link and its notifications are
    // switched off both in the app and on the phone.
    phone.tap("Комментарии > На телефоне").tap("Сохранить настройки").open("valvafen://entry/" + event).tap("Уведомления")
        .tap("Уведомления > В приложении").tap("Уведомления > На телефоне").tap("Уведомления > Сохранить");
    CommentsTest.comment(oleg, event, "Заглушено", null);
    phone.runJobs().back().back().tap("Уведомления");
    assertEquals(0, posted(phone));
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Без пуша"));
    // A muted event's comment is kept out of the in-app list too, not only off the phone.
    assertFalse(screen, screen.contains("Заглушено"));
  }

  @Test
  public void signOutClearsPostedNotificationsAndStopsDelivery() throws Exception {
    Phone phone = new Phone();
    String event = eventWithCommentsOnThePhone(phone, "Нина");
    Seed oleg = new Seed("Олег");
    CommentsTest.comment(oleg, event, "До выхода", null);
    phone.runJobs();
    assertEquals(1, posted(phone));
    phone.back().tap("Выйти");
    assertEquals(0, posted(phone));
    // Signing out must leave no scheduled job that could post again.
    assertTrue(phone.activity().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
  }
}
