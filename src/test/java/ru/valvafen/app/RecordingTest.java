/*
 * Records workouts on a signed-in phone by tapping the recorder and feeding simulated GPS fixes,
 * then checks both the screen and the local TrackStore. start() begins recording and feeds fixes,
 * record() also finishes, and track() and points() read the first local record. Tests cover pause
 * timing, filtering of bad fixes, GPS loss, a planned route's sport check and deleting a track.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvafen.app.recording.TrackStore;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  static Phone signedIn() {
    return new Phone().start().signIn(Phone.number(), "Вера");
  }

  /** On "Запись": starts (allowing location once), gives the fixes 3 s apart, leaving the track recording. */
  static Phone start(Phone phone, double... fixes) throws Exception {
    phone.tap("Запись").tap("Начать");
    // Without fine-location permission, the phone grants it and "Начать" is tapped a second time;
    // if permission is already held, the first tap is enough.
    if (phone.activity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) phone.grant().tap("Начать");
    phone.services().waitFor(1);
    // fixes are read as latitude, longitude pairs; an odd count throws on the missing last
    // longitude.
    for (int i = 0; i < fixes.length; i += 2) phone.gps(fixes[i], fixes[i + 1], 5, 0).waitFor(3);
    return phone;
  }

  /** Records a run through the fixes and finishes it. */
  static Phone record(Phone phone, double... fixes) throws Exception {
    return start(phone, fixes).tap("Завершить").tap("Завершить").services().waitFor(1);
  }

  static TrackStore.Track track(Phone phone) {
    // Each read opens its own store and closes it. get(0) throws if no track exists, and each
    // fresh phone is expected to hold one record.
    try (TrackStore store = new TrackStore(phone.activity())) {
      return store.listLocalRecords().get(0);
    }
  }

  static JSONArray points(Phone phone) throws Exception {
    try (TrackStore store = new TrackStore(phone.activity())) {
      return store.getPoints(track(phone).id());
    }
  }

  @Test
  public void recordsPausesResumesAndFinishesWithNotification() throws Exception {
    Phone phone = start(signedIn(), 54.7100, 20.5100, 54.7102, 20.5100, 54.7104, 20.5100);
    String running = phone.screen();
    // Three fixes 0.0002° of latitude apart, about 22 m each, total about 44 m, shown as "0,04"
    // with a decimal comma.
    assertTrue(running, running.contains("0,04") && !running.contains("00:00:00") && running.contains("<Пауза>"));
    assertTrue(running, running.contains("-- notification: Вместе и точка · Идёт запись тренировки"));
    phone.tap("Пауза").services().waitFor(1);
    String paused = phone.screen();
    assertTrue(paused, paused.contains("На паузе") && !paused.contains("-- notification"));
    long pausedAt = track(phone).elapsedMillis();
    phone.waitFor(10).tap("Продолжить").services().waitFor(1).gps(54.7106, 20.5100, 5, 0).waitFor(3).gps(54.7108, 20.5100, 5, 0).waitFor(3);
    // Two more fixes would add about 44 m, but the total is about 67 m ("0,07"), because the first
    // fix after resuming adds no distance.
    assertTrue(phone.screen(), phone.screen().contains("0,07") && phone.screen().contains("Идёт запись"));
    phone.tap("Завершить").tap("Завершить").services().waitFor(1);
    TrackStore.Track done = track(phone);
    assertEquals("ready", done.state());
    // The 10 s spent paused are excluded: only about 8 s of resumed recording separate the two
    // readings.
    assertTrue(done.elapsedMillis() - pausedAt < 9000);
    // Point 3 is the first fix after resuming. Its fourth field is 1, the same mark the
    // distance-less jump gets in the next test.
    assertEquals(1, points(phone).getJSONArray(3).getInt(3));
    assertTrue(phone.screen(), phone.screen().contains("Сохранить тренировку") && !phone.screen().contains("-- notification"));
  }

  @Test
  public void staleInaccurateAndTooFastFixesAddNoDistance() throws Exception {
    Phone phone = start(signedIn(), 54.7100, 20.5100).gps(54.7102, 20.5100, 60, 0).waitFor(3);
    // The fix sent with 60 instead of 5 is not stored.
    assertEquals(1, points(phone).length());
    phone.gps(54.7112, 20.5100, 5, 0).waitFor(3);
    assertEquals(0, track(phone).distanceMeters(), 0);
    // A 0.0012° jump, about 133 m in 3 s, is stored as point 1 with the mark 1 but adds no
    // distance.
    assertEquals(1, points(phone).getJSONArray(1).getInt(3));
    phone.gps(54.7114, 20.5100, 5, 0).waitFor(25).gps(54.7116, 20.5100, 5, 20).waitFor(3);
    assertEquals(3, points(phone).length());
    // Only the first of the last two fixes is stored, and its 22 m step from point 1 is the whole
    // distance. The fix sent with 20 as its last argument is neither stored nor counted.
    assertEquals(22, track(phone).distanceMeters(), 1);
    assertTrue(phone.screen(), phone.screen().contains("0,02"));
  }

  @Test
  public void gpsSwitchedOffPausesTheTrack() throws Exception {
    Phone phone = start(signedIn(), 54.7100, 20.5100).gps(false).waitFor(2);
    assertEquals("paused", track(phone).state());
    assertTrue(phone.screen(), phone.screen().contains("На паузе") && !phone.screen().contains("-- notification"));
    phone.tap("Продолжить");
    // Resuming is refused while GPS is off.
    assertTrue(phone.screen(), phone.screen().contains("Включите GPS для записи тренировки"));
    phone.gps(true).tap("Продолжить").services().waitFor(1);
    assertEquals("recording", track(phone).state());
  }

  @Test
  public void plannedRouteGoesWithTheTrackAndAnotherSportIsRefused() throws Exception {
    Phone phone = signedIn();
    JSONObject route = route(new Seed("Олег"), "Круг по Южному парку", "ride");
    phone.tap("Запись").tap("Выбрать").type("Поиск по названию", "Южному").waitFor(1).tap("Круг по Южному парку");
    // The route is for ride while the recorder is still set to running, so a warning shows and
    // starting is refused until the sport matches.
    assertTrue(phone.screen(), phone.screen().contains("Выбран маршрут для другого вида спорта"));
    phone.tap("Начать");
    assertTrue(phone.screen(), phone.screen().contains("Выберите подходящий маршрут или уберите его"));
    phone.choose("Бег", "Велосипед");
    assertTrue(phone.screen(), phone.screen().contains("План · версия 1"));
    phone.tap("Начать").grant().tap("Начать").services().waitFor(1);
    try (TrackStore store = new TrackStore(phone.activity())) {
      TrackStore.Track active = store.findActive();
      assertEquals("ride", active.sport());
      // The active track takes the chosen sport and keeps the route's plan under the track id.
      assertEquals(route.getString("id"), store.getPlanJson(active.id()).getString("id"));
    }
    assertTrue(phone.screen(), phone.screen().contains("Круг по Южному парку"));
  }

  @Test
  public void deletedTrackLeavesTheRecorder() throws Exception {
    Phone phone = start(signedIn(), 54.7100, 20.5100).tap("Пауза").services().waitFor(1);
    phone.tap("Удалить тренировку").tap("Удалить");
    assertTrue(phone.screen(), phone.screen().contains("Начать"));
    try (TrackStore store = new TrackStore(phone.activity())) {
      assertNull(store.findActive());
      // Deleting drops the active track and leaves nothing queued for upload.
      assertFalse(store.hasQueuedUploads());
    }
  }

  /** A route another account publishes through the stand-in's API. */
  static JSONObject route(Seed owner, String title, String sport) throws Exception {
    // Publishes a public two-point route under the given owner and returns the backend's JSON
    // reply, whose id the route test compares.
    return owner.call("POST", "/routes", new JSONObject().put("title", title).put("sport", sport).put("audience", "public")
        .put("cityId", "554234").put("details", new JSONObject().put("points", new JSONArray("[[54.71,20.51],[54.72,20.52]]"))));
  }
}
