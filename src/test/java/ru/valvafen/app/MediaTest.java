package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  static File file(String name, byte[] bytes) throws Exception {
    File folder = Files.createTempDirectory("picked").toFile(), file = new File(folder, name);
    folder.deleteOnExit();
    file.deleteOnExit();
    Files.write(file.toPath(), bytes);
    return file;
  }

  static File jpeg() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF3366AA);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return file("photo.jpg", out.toByteArray());
  }

  static long logged(String prefix) { return Phone.backend.log.stream().filter(line -> line.startsWith(prefix)).count(); }

  static View shown(String description) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      java.util.ArrayList<View> views = new java.util.ArrayList<>();
      dialog.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      if (dialog.isShowing() && !views.isEmpty()) return views.get(0);
    }
    return null;
  }

  @Test
  public void editorPhotoAndResumedVideoAreUploadedAndShownInTheDetail() throws Exception {
    String title = "Фотоотчёт " + BackendStub.digits(6);
    Phone phone = new Phone().start().signIn(MapTest.number(), "Анна").tap("Создать публикацию").tap("Написать публикацию");
    assertTrue(phone.tap("Добавить фото").pick(jpeg().getPath()).screen().contains("Вложений: 1"));
    long videos = logged("media video");
    Phone.backend.loseReply = "POST /media/videos";
    java.util.List<String> shownTexts = new java.util.ArrayList<>();
    java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(phone.activity().getWindow().getDecorView()));
    for (View view; (view = views.poll()) != null; ) {
      if (view instanceof android.widget.TextView text) text.addTextChangedListener(new android.text.TextWatcher() {
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        public void onTextChanged(CharSequence value, int start, int before, int count) { shownTexts.add(value.toString()); }
        public void afterTextChanged(android.text.Editable value) {}
      });
      if (view instanceof android.view.ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
    }
    String screen = phone.tap("Добавить видео").pick(file("clip.mp4", "not really a video".getBytes(StandardCharsets.UTF_8)).getPath()).screen();
    assertTrue(screen, screen.contains("Видео не отправлено") && screen.contains("Продолжить загрузку видео"));
    assertTrue(shownTexts.toString(), shownTexts.contains("Видео загружается: 100%"));
    assertTrue(phone.tap("Продолжить загрузку видео").screen().contains("Видео добавлено. Можно публиковать."));
    assertEquals(videos + 1, logged("media video"));
    phone.type("Название", title).tap("Предпросмотр").tap("Опубликовать").scroll("Вложение 2");
    screen = phone.screen();
    assertTrue(screen, screen.contains(title) && screen.contains("Фото 1") && screen.contains("Превью видео"));
    phone.tap("Фото 1");
    assertNotNull(((ImageView) shown("Фотография")).getDrawable());
  }

  @Test
  public void aFileThatIsNotAnImageIsRefused() throws Exception {
    Phone phone = new Phone().start().signIn(MapTest.number(), "Анна").tap("Создать публикацию").tap("Написать публикацию");
    long images = logged("media image");
    String screen = phone.tap("Добавить фото").pick(file("scan.jpg", "%PDF-1.4 not a picture".getBytes(StandardCharsets.UTF_8)).getPath()).screen();
    assertTrue(screen, screen.contains("Не удалось загрузить фото. Повторите попытку.") && !screen.contains("Вложений"));
    assertEquals(images, logged("media image"));
  }

  @Test
  public void avatarIsSetAndRemovedFromTheProfileEditor() throws Exception {
    Phone phone = new Phone().start().signIn(MapTest.number(), "Анна");
    BackendStub.Account account = Phone.backend.accounts.get(phone.userId());
    phone.tap("Профиль").tap("Изменить профиль").tap("Изменить фото профиля").pick(jpeg().getPath());
    assertNotNull(account.avatarMediaId);
    assertTrue(logged("media image " + account.avatarMediaId) == 1);
    phone.tap("Изменить профиль").tap("Удалить фото профиля");
    assertEquals(null, account.avatarMediaId);
  }

  static String upload(String token, String path, String type, byte[] body) throws Exception {
    java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(Phone.backend.baseUrl() + path))
        .header("Authorization", "Bearer " + token).header("Content-Type", type).header("X-Client-Id", java.util.UUID.randomUUID().toString())
        .POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(body)).build();
    return new org.json.JSONObject(java.net.http.HttpClient.newHttpClient().send(request, java.net.http.HttpResponse.BodyHandlers.ofString()).body()).getString("id");
  }

  @Test
  public void aPublicEntryShowsItsPhotoAndVideoToSomeoneSignedOut() throws Exception {
    String other = EntriesTest.otherAccount("Олег"), title = "Открыто " + BackendStub.digits(6);
    org.json.JSONArray media = new org.json.JSONArray().put(upload(other, "/media", "image/jpeg", Files.readAllBytes(jpeg().toPath())))
        .put(upload(other, "/media/videos", "video/mp4", new byte[] {0, 0, 0, 24}));
    String id = EntriesTest.publish(other, "posts", MapTest.entry(title, BackendStub.obj("mediaIds", media))).getString("id");
    Phone phone = new Phone().start().open("valvafen://entry/" + id);
    java.util.ArrayList<View> photos = new java.util.ArrayList<>();
    phone.activity().getWindow().getDecorView().findViewsWithText(photos, "Фото публикации", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    assertTrue(phone.screen(), phone.screen().contains(title) && phone.screen().contains("Смотреть в браузере") && photos.size() == 1);
  }
}
