package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
  static final String MAP = "Выбор точки на карте. Перемещайте карту; действие активации выбирает её центр.";
  /** Kaliningrad, the default city: the centre the zone map opens at. */
  static final double LAT = 54.70649, LON = 20.51095;

  /** A run straight north through the city centre, 34 points 100 m apart. */
  static Uri gpx() throws Exception {
    StringBuilder points = new StringBuilder();
    for (int i = 0; i < 34; i++)
      points.append(String.format(java.util.Locale.ROOT, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><time>%s</time></trkpt>", LAT - 0.0153 + i * 0.0009, LON, Instant.ofEpochSecond(1700000000L + i * 30)));
    File file = File.createTempFile("run", ".gpx");
    Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><trkseg>" + points + "</trkseg></trk></gpx>", StandardCharsets.UTF_8);
    return Uri.fromFile(file);
  }

  @Test
  public void defaultsSavedTakenByNewActivityAndCutForOthers() throws Exception {
    Phone phone = new Phone().start().signIn(ProfileTest.phoneNumber(), "Марина").tap("Профиль").tap("Приватность")
        .choose("Подписчики", "Только я").type("Расстояние от старта и финиша", "500")
        .tap("Добавить скрытое место").type("Радиус", "20").tap(MAP).tap("Добавить");
    assertTrue(phone.screen(), phone.screen().contains("Проверьте радиус: от 50 до 10000 м"));
    phone.type("Радиус", "300").tap("Добавить").tap("Показывать город").tap("Сохранить");
    assertTrue(phone.screen(), phone.screen().contains("Место 1 · 300 м") && phone.screen().contains("Настройки сохранены"));
    String token = phone.activity().getSharedPreferences("account", 0).getString("token", "");
    JSONObject saved = Phone.call(token, "GET", "/me/privacy-settings", null);
    assertEquals("private 500 false", saved.getString("activityAudience") + " " + saved.getInt("hideEndpointsMeters") + " " + saved.getBoolean("showProfileCity"));

    phone.back().tap("Импортировать GPX").tap("Выполненная тренировка");
    shadowOf(phone.activity()).receiveResult(shadowOf(phone.activity()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(gpx()));
    phone.settle();
    String form = phone.screen();
    assertTrue(form, form.contains("Только я") && form.contains("[Расстояние от старта и финиша, м: 500]") && form.contains("Место 1 · 300 м"));
    phone.choose("Только я", "Подписчики").tap("Предпросмотр").tap("Сохранить тренировку");
    JSONObject mine = Phone.call(token, "GET", "/activities?feed=false&ownerId=" + phone.userId(), null).getJSONArray("items").getJSONObject(0);
    assertEquals(34, mine.getJSONObject("details").getJSONArray("points").length());
  }

  @Test
  public void unsavedEditsSurviveRestartAndDistanceOverLimitIsRefused() throws Exception {
    Phone phone = new Phone().start().signIn(ProfileTest.phoneNumber(), "Юля").tap("Профиль").tap("Приватность")
        .type("Расстояние от старта и финиша", "20000").tap("Сохранить");
    assertTrue(phone.screen(), phone.screen().contains("Проверьте расстояние скрытия старта и финиша"));
    String token = phone.activity().getSharedPreferences("account", 0).getString("token", "");
    assertEquals(200, Phone.call(token, "GET", "/me/privacy-settings", null).getInt("hideEndpointsMeters"));
    phone.restart().tap("Профиль").tap("Приватность");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("[Расстояние от старта и финиша, м: 20000]") && screen.contains("Ваши изменения ещё не сохранены"));
  }
}
