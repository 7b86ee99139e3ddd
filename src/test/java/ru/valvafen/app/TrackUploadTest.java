/*
 * Follows a recorded track from the save form to the server: it is stored locally as queued, the
 * scheduled job uploads it, and its TrackStore state moves to uploaded or to upload_blocked with a
 * reason. The helpers read that state straight from TrackStore and the server's copy from
 * Phone.backend, so each test compares both sides after phone.runJobs. Recording comes from
 * RecordingTest, and signedIn stores default privacy choices first so the save form goes through.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvafen.app.data.PrivacyPreferences;
import ru.valvafen.app.data.PrivacySettingsMapper;
import ru.valvafen.app.recording.TrackStore;
import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class TrackUploadTest {
  /** A signed-in phone whose privacy choices are confirmed, as the publish forms require. */
  static Phone signedIn() throws Exception {
    Phone phone = RecordingTest.signedIn();
    new PrivacyPreferences(phone.activity(), phone.userId()).save(PrivacySettingsMapper.createDefaults());
    return phone;
  }

  /** Saves the finished track under the title: the form, its preview, then "Сохранить". */
  static Phone publish(Phone phone, String title) {
    return phone.tap("Сохранить тренировку").type("Название", title).tap("Предпросмотр").tap("Сохранить");
  }

  static String state(Phone phone, String trackId) {
    // The store is opened for each read and closed by try-with-resources; state() is the string
    // the tests compare, such as queued, uploaded or upload_blocked.
    try (TrackStore store = new TrackStore(phone.activity())) {
      return store.findById(trackId).state();
    }
  }

  /** The activity the stand-in holds under the title, or null. */
  static JSONObject activity(String title) {
    // Holds the lock on Phone.backend while scanning the entries, as the duplicate count further
    // down does too.
    synchronized (Phone.backend) {
      for (JSONObject entry : Phone.backend.entries.values())
        if (entry.optString("kind").equals("activities") && entry.optString("title").equals(title)) return entry;
    }
    return null;
  }

  @Test
  public void savedTrackIsUploadedByTheJobAndShownInTheFeed() throws Exception {
    String title = "Вечерний круг " + BackendStub.digits(4);
    // Three points, each 0.0002° of latitude (about 22 m) north of the last, must all arrive in
    // the uploaded activity.
    Phone phone = RecordingTest.record(signedIn(), 54.7100, 20.5100, 54.7102, 20.5100, 54.7104, 20.5100);
    phone.tap("Сохранить тренировку");
    assertTrue(phone.screen(), phone.screen().contains("Кто увидит") && phone.screen().contains("Скрыть начало и конец пути"));
    phone.type("Название", title).tap("Предпросмотр");
    assertTrue(phone.screen(), phone.screen().contains("Как увидят другие") && phone.screen().contains("Подписчики и выбранные сообщества · сообществ: 0"));
    phone.tap("Сохранить");
    // Right after saving, the track waits as one pending upload and is already listed by its
    // title.
    assertTrue(phone.screen(), phone.screen().contains("Ожидают отправки: 1") && phone.screen().contains(title));
    String track = RecordingTest.track(phone).id();
    assertEquals("queued", state(phone, track));
    phone.runJobs().waitFor(2);
    assertEquals("uploaded", state(phone, track));
    assertFalse(phone.screen(), phone.screen().contains("Ожидают отправки"));
    assertEquals(3, activity(title).getJSONObject("details").getJSONArray("points").length());
    phone.tap("Лента");
    assertTrue(phone.screen(), phone.screen().contains(title));
  }

  @Test
  public void rejectedUploadIsKeptBlockedWithItsReasonUntilRetried() throws Exception {
    // A single GPS point is expected to be refused; the track stays blocked with the server's
    // reason stored until the retry, which queues it and makes job 2107 pending again.
    Phone phone = publish(RecordingTest.record(signedIn(), 54.7100, 20.5100), "Одна точка");
    String track = RecordingTest.track(phone).id();
    phone.runJobs().waitFor(2);
    assertEquals("upload_blocked", state(phone, track));
    try (TrackStore store = new TrackStore(phone.activity())) {
      assertTrue(store.getUploadError(track), store.getUploadError(track).contains("нужно не меньше двух точек GPS"));
    }
    assertTrue(phone.screen(), phone.screen().contains("Тренировка сохранена. Отправка пока не завершена."));
    phone.tap("Повторить отправку");
    assertEquals("queued", state(phone, track));
    assertTrue(scheduler(phone).getPendingJob(2107) != null);
  }

  @Test
  public void expiredSessionKeepsTheUploadQueued() throws Exception {
    String number = Phone.number(), title = "После перерыва " + BackendStub.digits(4);
    Phone phone = new Phone().start().signIn(number, "Вера");
    new PrivacyPreferences(phone.activity(), phone.userId()).save(PrivacySettingsMapper.createDefaults());
    publish(RecordingTest.record(phone, 54.7100, 20.5100, 54.7102, 20.5100), title);
    String track = RecordingTest.track(phone).id();
    // With the session expired the job leaves the track queued, sends nothing and leaves no job
    // pending; signing in again schedules it.
    Phone.backend.expireSessions(phone.userId());
    phone.runJobs();
    assertEquals("queued", state(phone, track));
    assertEquals(null, activity(title));
    assertEquals(null, scheduler(phone).getPendingJob(2107));
    phone.tap("Лента").signIn(number, "Вера");
    assertTrue(scheduler(phone).getPendingJob(2107) != null);
  }

  static android.app.job.JobScheduler scheduler(Phone phone) {
    return phone.activity().getSystemService(android.app.job.JobScheduler.class);
  }

  @Test
  public void onlyMeIsAppliedBeforeTheActivityArrives() throws Exception {
    String title = "Для себя " + BackendStub.digits(4);
    Phone phone = publish(RecordingTest.record(signedIn(), 54.7100, 20.5100, 54.7102, 20.5100), title);
    String track = RecordingTest.track(phone).id();
    // Choosing only-me before the upload switches the banner to its in-progress text; the upload
    // then carries the private audience and the track is marked privacy-acknowledged.
    phone.tap("Сделать «Только я»").tap("Только я");
    assertTrue(phone.screen(), phone.screen().contains("Применяем «Только я»…") && !phone.screen().contains("Сделать «Только я»"));
    phone.runJobs();
    assertEquals("uploaded", state(phone, track));
    assertEquals("private", activity(title).getString("audience"));
    try (TrackStore store = new TrackStore(phone.activity())) {
      assertTrue(store.isPrivacyAcknowledged(track));
    }
  }

  @Test
  public void changedPlanBlocksTheUploadUntilSentWithoutIt() throws Exception {
    String title = "По плану " + BackendStub.digits(4), routeTitle = "Северная петля " + BackendStub.digits(4);
    Seed owner = new Seed("Олег");
    // The track is recorded against another user's route; changing that route's points afterwards
    // is expected to block the upload until it is sent without the plan, which leaves out routeId.
    JSONObject route = RecordingTest.route(owner, routeTitle, "run");
    Phone phone = signedIn();
    phone.tap("Запись").tap("Выбрать").type("Поиск по названию", "Северная").waitFor(1).tap(routeTitle);
    publish(RecordingTest.record(phone, 54.7100, 20.5100, 54.7102, 20.5100), title);
    String track = RecordingTest.track(phone).id();
    owner.call("PATCH", "/routes/" + route.getString("id"), new JSONObject().put("details", new JSONObject().put("points", new JSONArray("[[54.71,20.51],[54.73,20.53]]"))));
    phone.runJobs().waitFor(2);
    assertEquals("upload_blocked", state(phone, track));
    assertTrue(phone.screen(), phone.screen().contains("План изменён или стал недоступен. Сама тренировка сохранена."));
    phone.tap("Отправить тренировку без плана").tap("Отправить").runJobs();
    assertEquals("uploaded", state(phone, track));
    assertFalse(activity(title).getJSONObject("details").has("routeId"));
  }

  @Test
  public void uploadWhoseReplyWasLostIsResentAsTheSameActivity() throws Exception {
    String title = "Связь пропала " + BackendStub.digits(4);
    Phone phone = publish(RecordingTest.record(signedIn(), 54.7100, 20.5100, 54.7102, 20.5100), title);
    String track = RecordingTest.track(phone).id();
    // The reply to the upload is lost, so the track stays queued; after the retry exactly one
    // entry carries the title, so the resend did not add a second activity.
    Phone.backend.loseReply = "POST /activities";
    phone.runJobs();
    assertEquals("queued", state(phone, track));
    phone.waitFor(2).tap("Повторить отправку").runJobs();
    assertEquals("uploaded", state(phone, track));
    int copies = 0;
    synchronized (Phone.backend) {
      for (JSONObject entry : Phone.backend.entries.values()) if (entry.optString("title").equals(title)) copies++;
    }
    assertEquals(1, copies);
  }
}
