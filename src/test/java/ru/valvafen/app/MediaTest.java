/*
 * Tests for photo and video attachments in the editor, avatars in the profile, and media shown to
 * a visitor who is not signed in. Files reach the app through Phone.pick, with bytes written into
 * temporary files. The JPEG is real, since Phone.start makes the bitmap decoder reject invalid
 * data. Uploads are verified by counting the backend log lines that start with a prefix, before
 * and after each action. One test also uploads straight to the backend over java.net.http, so
 * entries can be seeded with media without going through the app.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  /**
   * Each call gets its own temporary directory, so repeated names such as "photo.jpg" never
   * collide. deleteOnExit runs in reverse order of registration, so the file is deleted before its
   * now-empty folder.
   */
  static File file(String name, byte[] bytes) throws Exception {
    File folder = Files.createTempDirectory("picked").toFile(), file = new File(folder, name);
    folder.deleteOnExit();
    file.deleteOnExit();
    Files.write(file.toPath(), bytes);
    return file;
  }

  static File jpeg() throws Exception {
    // A solid-colour 40×30 bitmap compressed to JPEG at quality 90 gives genuine image bytes,
    // which the strict decoder set up in Phone.start accepts.
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF3366AA);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return file("photo.jpg", out.toByteArray());
  }

  /**
   * Counts the backend log lines that start with the prefix. Tests compare counts taken before and
   * after an action, so lines left by other tests cancel out.
   */
  static long logged(String prefix) { return Phone.backend.log.stream().filter(line -> line.startsWith(prefix)).count(); }

  /**
   * Returns the first view with that content description inside a dialog that is still showing, or
   * null. The list of shown dialogs also holds dismissed ones, hence the isShowing check.
   */
  static View shown(String description) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      ArrayList<View> views = new ArrayList<>();
      dialog.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      if (dialog.isShowing() && !views.isEmpty()) return views.get(0);
    }
    return null;
  }

  @Test
  public void editorPhotoAndResumedVideoAreUploadedAndShownInTheDetail() throws Exception {
    String title = "Фотоотчёт " + BackendStub.digits(6);
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Создать публикацию").tap("Написать публикацию");
    assertTrue(phone.tap("Добавить фото").pick(jpeg().getPath()).screen().contains("Вложений: 1"));
    long videos = logged("media video");
    // With loseReply set to the video upload route, the test expects the first upload's reply not
    // to reach the app, which leads to the not-sent state and the resume button checked below.
    Phone.backend.loseReply = "POST /media/videos";
    List<String> shownTexts = new ArrayList<>();
    // A breadth-first walk from the decor view attaches a watcher to every TextView. Each text it
    // ever takes is recorded, so the brief "100%" progress can be checked even though settle()
    // returns only after the screen has moved on.
    ArrayDeque<View> views = new ArrayDeque<>(List.of(phone.activity().getWindow().getDecorView()));
    for (View view; (view = views.poll()) != null; ) {
      if (view instanceof TextView text) text.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        public void onTextChanged(CharSequence value, int start, int before, int count) { shownTexts.add(value.toString()); }
        public void afterTextChanged(Editable value) {}
      });
      if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
    }
    // The video is plain text with an .mp4 name, and Documents.getType maps that extension to
    // video/mp4.
    String screen = phone.tap("Добавить видео").pick(file("clip.mp4", "not really a video".getBytes(StandardCharsets.UTF_8)).getPath()).screen();
    assertTrue(screen, screen.contains("Видео не отправлено") && screen.contains("Продолжить загрузку видео"));
    assertTrue(shownTexts.toString(), shownTexts.contains("Видео загружается: 100%"));
    assertTrue(phone.tap("Продолжить загрузку видео").screen().contains("Видео добавлено. Можно публиковать."));
    // Across the lost first attempt and the resume together, exactly one video log line is added.
    assertEquals(videos + 1, logged("media video"));
    // Scrolling to the second attachment brings its preview into view, which the checks on the
    // next lines need.
    phone.type("Название", title).tap("Предпросмотр").tap("Опубликовать").scroll("Вложение 2");
    screen = phone.screen();
    assertTrue(screen, screen.contains(title) && screen.contains("Фото 1") && screen.contains("Превью видео"));
    phone.tap("Фото 1");
    // The photo viewer opens in a dialog, and a non-null drawable shows that the image was
    // decoded.
    assertNotNull(((ImageView) shown("Фотография")).getDrawable());
  }

  @Test
  public void aFileThatIsNotAnImageIsRefused() throws Exception {
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").tap("Создать публикацию").tap("Написать публикацию");
    long images = logged("media image");
    // The bytes start like a PDF while the name says .jpg.
    String screen = phone.tap("Добавить фото").pick(file("scan.jpg", "%PDF-1.4 not a picture".getBytes(StandardCharsets.UTF_8)).getPath()).screen();
    assertTrue(screen, screen.contains("Не удалось загрузить фото. Повторите попытку.") && !screen.contains("Вложений"));
    // The image-upload count is unchanged, so the refusal happens before anything is sent.
    assertEquals(images, logged("media image"));
  }

  @Test
  public void avatarIsSetAndRemovedFromTheProfileEditor() throws Exception {
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    // The account is read from the backend's own map, so the checks below see server state and not
    // what the app shows.
    BackendStub.Account account = Phone.backend.accounts.get(phone.userId());
    phone.tap("Профиль").tap("Изменить профиль").tap("Изменить фото профиля").pick(jpeg().getPath());
    assertNotNull(account.avatarMediaId);
    // Exactly one image log line carries the new avatar's media id.
    assertTrue(logged("media image " + account.avatarMediaId) == 1);
    phone.tap("Изменить профиль").tap("Удалить фото профиля");
    assertEquals(null, account.avatarMediaId);
  }

  /**
   * Sends the bytes to the backend path with the owner's bearer token and a fresh X-Client-Id,
   * bypassing the app. It returns the "id" field of the JSON reply and throws if the reply lacks
   * one.
   */
  static String upload(Seed owner, String path, String type, byte[] body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(Phone.backend.baseUrl() + path))
        .header("Authorization", "Bearer " + owner.token).header("Content-Type", type).header("X-Client-Id", UUID.randomUUID().toString())
        .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
    return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getString("id");
  }

  @Test
  public void aPublicEntryShowsItsPhotoAndVideoToSomeoneSignedOut() throws Exception {
    Seed other = new Seed("Олег");
    String title = "Открыто " + BackendStub.digits(6);
    JSONArray media = new JSONArray().put(upload(other, "/media", "image/jpeg", Files.readAllBytes(jpeg().toPath())))
        .put(upload(other, "/media/videos", "video/mp4", new byte[] {0, 0, 0, 24}));
    String id = other.publish("posts", title, "public", "mediaIds", media).getString("id");
    // This phone never signs in; it receives the entry link the way the system delivers it to a
    // running activity.
    Phone phone = new Phone().start().open("valvafen://entry/" + id);
    ArrayList<View> photos = new ArrayList<>();
    phone.activity().getWindow().getDecorView().findViewsWithText(photos, "Фото публикации", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    // Exactly one view is described as the post's photo, and the video is offered as "Смотреть в
    // браузере".
    assertTrue(phone.screen(), phone.screen().contains(title) && phone.screen().contains("Смотреть в браузере") && photos.size() == 1);
  }
}
