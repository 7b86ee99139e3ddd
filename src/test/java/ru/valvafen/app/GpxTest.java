package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvafen.app.data.GpxActivityDto;
import ru.valvafen.app.data.GpxDocumentParser;
import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {
  static String gpx(String points) {
    return "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk>" + points + "</trk></gpx>";
  }

  static String point(double lat, String time) {
    return "<trkpt lat=\"" + lat + "\" lon=\"20.51\">" + (time == null ? "" : "<time>2026-05-01T08:" + time + ":00Z</time>") + "</trkpt>";
  }

  static final String RUN = gpx("<trkseg>" + point(54.71, "00") + point(54.719, "05") + point(54.728, "10") + "</trkseg>");

  static File file(String name, String text) throws Exception {
    File file = new File(Files.createTempDirectory("gpx").toFile(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static Phone importGpx(Phone phone, String choice, File file) {
    return phone.tap("Профиль").tap("Импортировать GPX").tap(choice).pick(file).waitFor(1);
  }

  @Test
  public void pickedGpxActivityShowsItsDistanceAndTimeAndIsPublished() throws Exception {
    String title = "Из часов " + BackendStub.digits(4);
    Phone phone = importGpx(TrackUploadTest.signedIn(), "Выполненная тренировка", file("run.gpx", RUN));
    assertTrue(phone.screen(), phone.screen().contains("2,00 км · GPX") && phone.screen().contains("Время из файла: 0:10:00"));
    phone.type("Название", title).tap("Предпросмотр").tap("Сохранить тренировку").waitFor(1);
    JSONObject details = TrackUploadTest.activity(title).getJSONObject("details");
    assertEquals("gpx", details.getString("source"));
    assertEquals(600, details.getDouble("durationSeconds"), 0);
    assertEquals("2026-05-01T08:00:00Z", details.getString("startedAt"));
    assertTrue(phone.screen(), phone.screen().contains(title));
  }

  @Test
  public void gpxPickedInTheRouteEditorFillsTheRoute() throws Exception {
    Phone phone = importGpx(TrackUploadTest.signedIn(), "Запланированный маршрут", file("route.gpx", RUN));
    assertTrue(phone.screen(), phone.screen().contains("Маршрут: 3 точек"));
  }

  @Test
  public void exportWritesTheEntrysPoints() throws Exception {
    JSONObject entry = EntriesTest.publish(EntriesTest.otherAccount("Олег"), "activities", new JSONObject().put("title", "Субботняя")
        .put("sport", "run").put("audience", "followers").put("clientId", java.util.UUID.randomUUID().toString())
        .put("details", new JSONObject().put("hideEndpointsMeters", 0).put("points", new JSONArray("[[54.71,20.51,0,0],[54.72,20.52,60,0],[54.73,20.53,120,1]]"))));
    File out = file("out.gpx", "");
    Phone phone = TrackUploadTest.signedIn();
    Phone.call(Phone.backend.newSession(phone.userId()), "POST", "/users/" + entry.getString("ownerId") + "/follow", null);
    phone.open("valvafen://entry/" + entry.getString("id"));
    phone.tap("Меню публикации").tap("Экспорт GPX").saveAs(out).waitFor(1);
    assertTrue(phone.screen(), phone.screen().contains("GPX сохранён"));
    String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    assertTrue(written, written.contains("<trkseg><trkpt lat=\"54.71\" lon=\"20.51\"/><trkpt lat=\"54.72\" lon=\"20.52\"/></trkseg><trkseg><trkpt lat=\"54.73\" lon=\"20.53\"/></trkseg>"));
    GpxActivityDto back = new GpxDocumentParser().parse(new ByteArrayInputStream(written.getBytes(StandardCharsets.UTF_8)), true);
    assertEquals(3, back.points().size());
  }

  @Test
  public void malformedFileShowsTheAppsMessage() throws Exception {
    Phone phone = importGpx(TrackUploadTest.signedIn(), "Выполненная тренировка", file("bad.gpx", gpx("<trkseg><trkpt lat=\"север\" lon=\"20.51\"/></trkseg>")));
    assertTrue(phone.screen(), phone.screen().contains("Файл не удалось открыть") && phone.screen().contains("Выбрать другой файл")
        && phone.screen().contains("-- toast: Не удалось прочитать GPX. Проверьте файл или выберите другой."));
  }

  @Test
  public void parserRules() throws Exception {
    GpxDocumentParser parser = new GpxDocumentParser();
    GpxActivityDto partly = parser.parse(stream(gpx("<trkseg>" + point(54.71, "00") + point(54.72, null) + "</trkseg><trkseg>" + point(54.73, "09") + "</trkseg>")), true);
    assertNull(partly.durationSeconds());
    assertNull(partly.startedAt());
    assertEquals(2, partly.timestampedPoints());
    assertEquals(1, partly.points().get(2).segment());
    assertEquals(2, parser.parse(stream("<gpx><rte><rtept lat=\"1\" lon=\"2\"/><rtept lat=\"1.1\" lon=\"2\"/></rte></gpx>"), false).points().size());
    for (String bad : new String[] {
        gpx("<trkseg>" + point(54.71, "05") + point(54.72, "00") + "</trkseg>"),
        "<!DOCTYPE gpx [<!ENTITY x \"y\">]>" + RUN,
        gpx("<trkseg>" + point(54.71, "00") + "</trkseg>"),
        gpx("<trkseg><trkpt lat=\"91\" lon=\"0\"/><trkpt lat=\"1\" lon=\"0\"/></trkseg>"),
        "<kml><trk><trkseg>" + point(54.71, null) + point(54.72, null) + "</trkseg></trk></kml>"}) {
      try {
        parser.parse(stream(bad), true);
        fail(bad);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
  }

  private static ByteArrayInputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }
}
