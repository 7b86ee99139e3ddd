package ru.valvafen.app;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  static File jpeg() throws Exception {
    File file = File.createTempFile("photo", ".jpg");
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF3366AA);
    try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
    return file;
  }

  @Test
  public void editorPhoto() throws Exception {
    Phone phone = new Phone().start().signIn("+799960" + (10000 + (int) (Math.random() * 89999)), "Анна");
    System.out.println(phone.screen());
    phone.tap("Создать публикацию").tap("Написать публикацию");
    phone.tap("Добавить фото").pick(jpeg().getPath()).waitFor(2).scroll("Вложение 1").waitFor(1);
    android.view.View root = phone.activity().getWindow().getDecorView();
    System.out.println("root " + root.getWidth() + "x" + root.getHeight());
    java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>(); q.add(root);
    while (!q.isEmpty()) { android.view.View v = q.poll(); if (v instanceof ru.valvafen.app.ui.RemoteMediaView || v instanceof android.widget.ScrollView) { android.graphics.Rect r = new android.graphics.Rect(); int[] loc = new int[2]; v.getLocationOnScreen(loc); System.out.println(v.getClass().getSimpleName() + " vis=" + v.getGlobalVisibleRect(r) + " " + r + " loc=" + loc[0] + "," + loc[1] + " size=" + v.getWidth() + "x" + v.getHeight() + " scrollY=" + v.getScrollY()); }
      if (v instanceof android.view.ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) q.add(g.getChildAt(i)); }
    System.out.println(phone.screen());
    for (String line : java.nio.file.Files.readAllLines(new File(phone.activity().getNoBackupFilesDir(), "diagnostics/application.jsonl").toPath())) if (line.contains("\"error\"")) System.out.println(line.substring(0, Math.min(3000, line.length())));
  }
}
