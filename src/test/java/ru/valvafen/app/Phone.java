package ru.valvafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.valvafen.app.ui.GeographicMapView;
import stubs.BackendStub;

/**
 * The host's part of running the app as a phone would, under Robolectric: the activity is created the way the
 * system creates it, and a user's and the system's actions are played from steps. The backend stand-in runs in
 * the same JVM on the address that the valvafen.api.url setting names.
 */
public final class Phone {
  public static final BackendStub backend;

  static {
    // As Android's, the JVM's HttpURLConnection is not to send a POST again by itself when its reply is lost.
    System.setProperty("sun.net.http.retryPost", "false");
    // The JVM's HttpURLConnection refuses PATCH, which Android's accepts and ApiClient sends.
    try {
      Field methods = HttpURLConnection.class.getDeclaredField("methods");
      methods.setAccessible(true);
      String[] allowed = (String[]) methods.get(null);
      allowed[allowed.length - 1] = "PATCH";
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
    backend = BackendStub.start(Uri.parse(BuildConfig.API_URL).getPort());
  }

  public ActivityController<MainActivity> controller;
  private final StringBuilder transcript = new StringBuilder();

  public Phone start() {
    controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    return settle();
  }

  public MainActivity activity() {
    return controller.get();
  }

  /** Runs the main looper and lets background requests finish, until nothing moves for a while. */
  public Phone settle() {
    long end = System.currentTimeMillis() + 15000;
    int quiet = 0;
    while (quiet < 4 && System.currentTimeMillis() < end) {
      boolean busy = backend.busy() || appWorking() || requesting() || !shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      quiet = busy ? 0 : quiet + 1;
      sleep(25);
    }
    return this;
  }

  /** Whether the app's ApiClient still has a request (queued, sent, or its reply not yet handed to the main looper). */
  private boolean requesting() {
    try {
      Field api = MainActivity.class.getDeclaredField("api"), pool = ru.valvafen.app.data.ApiClient.class.getDeclaredField("executor");
      api.setAccessible(true);
      pool.setAccessible(true);
      Object client = controller == null ? null : api.get(controller.get());
      java.util.concurrent.ThreadPoolExecutor tasks = client == null ? null : (java.util.concurrent.ThreadPoolExecutor) pool.get(client);
      return tasks != null && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty());
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }

  /** Whether another thread runs the app's code now, e.g. reading a reply before posting it to the main looper. */
  private static boolean appWorking() {
    for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      Thread.State state = thread.getKey().getState();
      if (thread.getKey() == Thread.currentThread() || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) continue;
      for (StackTraceElement frame : thread.getValue()) if (frame.getClassName().startsWith("ru.valvafen.app.")) return true;
    }
    return false;
  }

  /** Lets the given time pass on the phone's clock, running what falls due. */
  public Phone waitFor(double seconds) {
    for (long left = (long) (seconds * 1000); left > 0; left -= 500) {
      ShadowLooper.idleMainLooper(Math.min(left, 500), java.util.concurrent.TimeUnit.MILLISECONDS);
      settle();
    }
    return this;
  }

  private List<View> roots() {
    List<View> roots = new ArrayList<>();
    roots.add(activity().getWindow().getDecorView());
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
    return roots;
  }

  private static void collect(View view, List<View> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    out.add(view);
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
  }

  private List<View> visible() {
    List<View> views = new ArrayList<>();
    List<View> roots = roots();
    collect(roots.get(roots.size() - 1), views);
    if (roots.size() == 1) return views;
    List<View> all = new ArrayList<>();
    for (View root : roots) collect(root, all);
    return all;
  }

  private static String label(View view) {
    if (view instanceof EditText edit) {
      CharSequence hint = edit.getHint();
      if (hint == null && edit.getParent() != null && edit.getParent().getParent() instanceof TextInputLayout layout) hint = layout.getHint();
      return "[" + (hint == null ? "" : hint + ": ") + edit.getText() + "]";
    }
    if (view instanceof TextView text && text.getText().length() > 0) {
      String value = text.getText().toString();
      if (view instanceof android.widget.CompoundButton checkable) return (checkable.isChecked() ? "(x) " : "( ) ") + value;
      return view.isClickable() ? "<" + value + ">" : value;
    }
    CharSequence description = view.getContentDescription();
    return description != null && view.isClickable() ? "<" + description + ">" : null;
  }

  /** The visible texts of the screen, dialogs over it, and the last toast. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    for (View root : roots()) {
      List<View> views = new ArrayList<>();
      collect(root, views);
      if (root != activity().getWindow().getDecorView()) out.append("-- dialog --\n");
      for (View view : views) {
        String label = label(view);
        if (label != null) out.append(label).append('\n');
      }
    }
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    if (popup != null && shadowOf(popup).isShowing()) {
      out.append("-- menu --\n");
      for (int i = 0; i < popup.getMenu().size(); i++) out.append('<').append(popup.getMenu().getItem(i).getTitle()).append(">\n");
    }
    CharSequence toast = ShadowToast.getTextOfLatestToast();
    if (toast != null) out.append("-- toast: ").append(toast).append('\n');
    return out.toString();
  }

  private View find(String text) {
    View best = null;
    for (View view : visible()) {
      String value = view instanceof TextView t ? t.getText().toString() : null;
      CharSequence description = view.getContentDescription();
      if (text.equals(value) || description != null && text.contentEquals(description)) return view;
      if (best == null && value != null && value.contains(text)) best = view;
    }
    if (best == null) throw new AssertionError("No \"" + text + "\" on the screen:\n" + screen());
    return best;
  }

  /** Taps the view showing the text, or the nearest clickable view holding it. */
  public Phone tap(String text) {
    if (tapMenuItem(text)) return settle();
    View view = find(text);
    for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null) {
      if (at.getParent() instanceof AdapterView<?> list) {
        int position = list.getPositionForView(at);
        list.performItemClick(at, position, list.getItemIdAtPosition(position));
        return settle();
      }
      if (at.isClickable() && at.isEnabled()) {
        at.performClick();
        return settle();
      }
    }
    throw new AssertionError("\"" + text + "\" cannot be tapped:\n" + screen());
  }

  /** Taps the item of the open popup menu titled text, if there is one. */
  private static boolean tapMenuItem(String text) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    if (popup == null || !shadowOf(popup).isShowing()) return false;
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      if (!text.equals(String.valueOf(item.getTitle()))) continue;
      popup.dismiss();
      try {
        item.getClass().getMethod("invoke").invoke(item);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
      return true;
    }
    return false;
  }

  /** Signs in by a code sent to the phone number; a new account is given the name. */
  public Phone signIn(String number, String name) {
    type("Телефон", number).tap("Получить код").type("Код", backend.lastCode(number)).tap("Продолжить");
    return screen().contains("Как к вам обращаться?") ? type("Имя", name).tap("Продолжить") : this;
  }

  /** Types into the field whose hint holds the given words. */
  public Phone type(String hint, String value) {
    for (View view : visible()) {
      if (view instanceof EditText edit && label(edit).contains(hint)) {
        edit.requestFocus();
        edit.setText(value);
        return settle();
      }
    }
    throw new AssertionError("No field \"" + hint + "\":\n" + screen());
  }

  /** Picks the item in the drop-down list (Spinner) that now shows the given text. */
  public Phone choose(String shown, String item) {
    View view = find(shown);
    while (!(view instanceof android.widget.Spinner)) view = (View) view.getParent();
    android.widget.Spinner list = (android.widget.Spinner) view;
    for (int i = 0; i < list.getCount(); i++) {
      if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
        list.setSelection(i);
        return settle();
      }
    }
    throw new AssertionError("No \"" + item + "\" in the list showing \"" + shown + "\"");
  }

  public Phone back() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
    // Without the back-callback opt-in (targetSdk 34 manifest), the system calls the activity's onBackPressed.
    else activity().onBackPressed();
    return settle();
  }

  /** Opens a link as the system hands it to the running activity. */
  public Phone open(String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    if (activity().isFinishing() || activity().isDestroyed()) controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    else controller.newIntent(intent);
    return settle();
  }

  /** The activity recreated, as a rotation or a configuration change does. */
  public Phone recreate() {
    controller.recreate();
    return settle();
  }

  /** The process restarted: a new activity over the kept files and settings. */
  public Phone restart() {
    controller.pause().stop().destroy();
    return start();
  }

  public Phone png(File file) throws Exception {
    View root = activity().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    for (View view : roots()) {
      canvas.save();
      canvas.translate((root.getWidth() - view.getWidth()) / 2f, view == root ? 0 : (root.getHeight() - view.getHeight()) / 2f);
      view.draw(canvas);
      canvas.restore();
    }
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return this;
  }

  /** A finger taps the map shown last at the given fractions of its width and height. */
  public Phone tapMap(float x, float y) {
    GeographicMapView map = null;
    for (View view : visible()) if (view instanceof GeographicMapView found) map = found;
    if (map == null) throw new AssertionError("No map on the screen:\n" + screen());
    long now = SystemClock.uptimeMillis();
    float atX = map.getWidth() * x, atY = map.getHeight() * y;
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, atX, atY, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, atX, atY, 0));
    return waitFor(0.5);
  }

  /** Fills {code:PHONE} and {telegram} from the stand-in's log. */
  public static String expand(String text) {
    Matcher code = Pattern.compile("\\{code:([^}]+)}").matcher(text);
    StringBuilder out = new StringBuilder();
    while (code.find()) code.appendReplacement(out, Matcher.quoteReplacement(backend.lastCode(code.group(1))));
    code.appendTail(out);
    return out.toString().replace("{telegram}", String.valueOf(backend.lastTelegramCallback()));
  }

  /** Plays a steps file: one action a line, '#' starts a comment. */
  public String play(List<String> steps, File pictures) throws Exception {
    for (String raw : steps) {
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] part = line.split(" ", 2);
      String arg = part.length > 1 ? expand(part[1]) : "";
      switch (part[0]) {
        case "tap" -> tap(arg);
        case "type" -> { String[] field = arg.split(" = ", 2); type(field[0], field[1]); }
        case "choose" -> { String[] pick = arg.split(" = ", 2); choose(pick[0], pick[1]); }
        case "back" -> back();
        case "open" -> open(arg);
        case "wait" -> waitFor(Double.parseDouble(arg));
        case "recreate" -> recreate();
        case "restart" -> restart();
        case "expire" -> backend.expireSessions(activity().getSharedPreferences("session", 0).getString("userId", ""));
        case "lose-reply" -> backend.loseReply = arg;
        case "png" -> png(new File(pictures, arg));
        case "tapmap" -> { String[] at = arg.split(" "); tapMap(Float.parseFloat(at[0]), Float.parseFloat(at[1])); }
        case "print" -> print();
        default -> throw new IllegalArgumentException("Unknown step: " + line);
      }
    }
    return transcript.toString();
  }

  public void print() {
    String text = screen();
    transcript.append(text).append("==========\n");
    System.out.print(text + "==========\n");
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
  }

  static List<String> lines(String path) throws Exception {
    return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
  }
}
