/*
 * Plays the app on a simulated phone under Robolectric, as user and system would. The static block
 * runs once per JVM. It adjusts the JVM's HttpURLConnection, then starts the backend and the HTTPS
 * tile server, which every Phone and every test share. Each action ends in settle(), which runs
 * the main looper and waits until no request, app thread or queued message remains. screen()
 * renders the visible views, dialogs, menu, toast and notifications as text, and tap, type, choose
 * and find all match views against that text. play() maps a steps file onto the same methods and
 * collects print() output into a transcript.
 */
package ru.valvafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;

import ru.valvafen.app.ui.GeographicMapView;
import stubs.BackendStub;
import stubs.TileStub;

/**
 * The host's part of running the app as a phone would, under Robolectric: the activity is created the way the
 * system creates it, and a user's and the system's actions are played from steps. The backend stand-in runs in
 * the same JVM on the address that the valvafen.api.url setting names.
 */
public final class Phone {
  /**
   * The single backend shared by every Phone in the JVM, started on the port that
   * BuildConfig.API_URL names; tests tag their data because of this sharing.
   */
  public static final BackendStub backend;
  public static final TileStub tiles;

  static {
    // As Android's, the JVM's HttpURLConnection is not to send a POST again by itself when its reply is lost.
    System.setProperty("sun.net.http.retryPost", "false");
    // The JVM's HttpURLConnection refuses PATCH, which Android's accepts and ApiClient sends.
    try {
      // Reflection into the JVM's HttpURLConnection, reading its static array of accepted method
      // names.
      Field methods = HttpURLConnection.class.getDeclaredField("methods");
      methods.setAccessible(true);
      String[] allowed = (String[]) methods.get(null);
      // The array cannot grow, so PATCH is written into its last slot in place.
      allowed[allowed.length - 1] = "PATCH";
    } catch (ReflectiveOperationException error) {
      // Failing here stops the class from loading, so every test that uses Phone fails at once.
      throw new IllegalStateException(error);
    }
    backend = BackendStub.start(Uri.parse(BuildConfig.API_URL).getPort());
    // The map tiles come from the tile stand-in over HTTPS; its certificate is trusted, and nothing else.
    try {
      tiles = TileStub.start(System.getProperty("valvafen.tile.url"));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
    // This is a static, process-wide setting; MapTest swaps it for a while and restores this same
    // factory.
    HttpsURLConnection.setDefaultSSLSocketFactory(tiles.client.getSocketFactory());
  }

  /**
   * Replaced whenever a new activity is built: by start, by open or tapNotification after the old
   * one finished, and by restart.
   */
  public ActivityController<MainActivity> controller;
  /** The services running now, by class name. */
  public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  /**
   * Incremented for each startCommand, so every service start gets a new id, as the system gives.
   */
  private int startId;
  /**
   * The permission request permit() last answered; the same request is never answered twice.
   */
  private ShadowActivity.PermissionsRequest answered;
  /** The text the app last handed to the share sheet (the system's chooser), or null. */
  String shared;
  /**
   * Filled by print() and returned by play().
   */
  private final StringBuilder transcript = new StringBuilder();

  public Phone start() {
    // Like a device, the phone decodes only real image data.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    // A shown activity has the window focus on a phone (the chat polls only then).
    controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().windowFocusChanged(true);
    return settle();
  }

  public MainActivity activity() {
    return controller.get();
  }

  /** Runs the main looper and lets background requests finish, until nothing moves for a while. */
  public Phone settle() {
    // Loops for at most 20 s of real time and stops after six quiet rounds in a row. One round is
    // about 25 ms, so six rounds are roughly 150 ms with nothing happening. If a request ends
    // during round 3, rounds 4 to 9 must all be quiet before the loop exits.
    long end = System.currentTimeMillis() + 20000;
    int quiet = 0;
    while (quiet < 6 && System.currentTimeMillis() < end) {
      // Busyness is read before idle() runs, so a round that still had looper messages counts as
      // busy even though idle() then runs them.
      boolean busy = backend.busy() || appWorking() || requesting() || !shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      quiet = busy ? 0 : quiet + 1;
      // This sleep is in real time, so background threads and the backend can progress between
      // rounds.
      sleep(25);
    }
    // The started activities come back newest first; a chooser among them is the share sheet.
    String latest = null;
    // Draining the queue consumes every started intent. Only the first chooser met, the newest,
    // has its text kept.
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
      if (latest == null && Intent.ACTION_CHOOSER.equals(started.getAction()))
        latest = started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    // shared keeps its earlier value when nothing new was shared.
    if (latest != null) shared = latest;
    return this;
  }

  /** Whether the app's ApiClient still has a request (queued, sent, or its reply not yet handed to the main looper). */
  private boolean requesting() {
    try {
      // Reads MainActivity's "api" field and ApiClient's "executor" field by name; renaming either
      // makes settle throw.
      Field api = MainActivity.class.getDeclaredField("api"), pool = ru.valvafen.app.data.ApiClient.class.getDeclaredField("executor");
      api.setAccessible(true);
      pool.setAccessible(true);
      // Before start() there is no activity, so nothing counts as requesting.
      Object client = controller == null ? null : api.get(controller.get());
      java.util.concurrent.ThreadPoolExecutor tasks = client == null ? null : (java.util.concurrent.ThreadPoolExecutor) pool.get(client);
      // A task that is running or still queued keeps settle() waiting.
      return tasks != null && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty());
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }

  /** Whether a thread other than this one runs the app's code now (a request, a file read, ...). */
  private static boolean appWorking() {
    for (var entry : Thread.getAllStackTraces().entrySet()) {
      Thread.State state = entry.getKey().getState();
      // Only runnable or blocked threads count; waiting or sleeping threads and the calling thread
      // are skipped.
      if (entry.getKey() == Thread.currentThread() || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) continue;
      // Any stack frame in the ru.valvafen.app package marks the thread as busy.
      for (StackTraceElement frame : entry.getValue()) if (frame.getClassName().startsWith("ru.valvafen.app.")) return true;
    }
    return false;
  }

  /** Lets the given time pass on the phone's clock, running what falls due. */
  public Phone waitFor(double seconds) {
    // Moves the main looper's clock, not real time, in steps of at most 500 ms, settling after
    // each. 1.2 s runs steps of 500, 500 and 200, and zero seconds runs no step.
    for (long left = (long) (seconds * 1000); left > 0; left -= 500) {
      ShadowLooper.idleMainLooper(Math.min(left, 500), java.util.concurrent.TimeUnit.MILLISECONDS);
      settle();
    }
    return this;
  }

  /**
   * The activity's decor view comes first, then each dialog still showing. visible() and
   * dialogShown() take the last root to be the one on top.
   */
  private List<View> roots() {
    List<View> roots = new ArrayList<>();
    roots.add(activity().getWindow().getDecorView());
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
    return roots;
  }

  private static void collect(View view, List<View> out) {
    // An invisible or gone view is skipped together with all of its children.
    if (view.getVisibility() != View.VISIBLE) return;
    out.add(view);
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
  }

  /** The views a finger reaches: those of the dialog on top while one is shown, as a dialog is modal. */
  private List<View> visible() {
    List<View> views = new ArrayList<>();
    List<View> roots = roots();
    // Only the top root is collected, so tap, type, find and choose cannot reach the activity
    // while a dialog is open, though screen() still lists every root.
    collect(roots.get(roots.size() - 1), views);
    return views;
  }

  private boolean dialogShown() {
    return roots().size() > 1;
  }

  /** The TextInputLayout around a text field, or null. */
  private static TextInputLayout layout(EditText edit) {
    // Looks two levels up, at the field's parent's parent, for the TextInputLayout.
    return edit.getParent() != null && edit.getParent().getParent() instanceof TextInputLayout layout ? layout : null;
  }

  /** The hint of a text field: its own, or that of the TextInputLayout around it. */
  private static CharSequence hint(EditText edit) {
    // The field's own hint wins; the layout's hint is used only when the field has none and a
    // layout exists.
    return edit.getHint() != null || layout(edit) == null ? edit.getHint() : layout(edit).getHint();
  }

  /**
   * A field becomes "[hint: text]" plus any error, a compound button becomes "(x) text" or "( )
   * text", and a clickable text becomes "<text>". A clickable view without text becomes
   * "<description>". Anything else yields null and is left off the screen. A clickable "Найти"
   * button reads "<Найти>".
   */
  private static String label(View view) {
    if (view instanceof EditText edit) {
      // The error comes from the field, or from its layout when the field has none, by the same
      // rule as the hint.
      CharSequence hint = hint(edit), error = edit.getError() != null || layout(edit) == null ? edit.getError() : layout(edit).getError();
      return "[" + (hint == null ? "" : hint + ": ") + edit.getText() + "]" + (error == null ? "" : " error: " + error);
    }
    if (view instanceof TextView text && text.getText().length() > 0) {
      String value = text.getText().toString();
      // Compound buttons are checked before clickability, so a switch reads "(x) Тёмная" without
      // angle brackets.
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
    // NavigationTest waits for this marker to confirm the app has closed.
    if (activity().isFinishing()) out.append("-- the app is closed\n");
    if (shared != null) out.append("-- shared: ").append(shared).append('\n');
    CharSequence toast = ShadowToast.getTextOfLatestToast();
    if (toast != null) out.append("-- toast: ").append(toast).append('\n');
    // Every posted notification is listed as "title · text".
    for (Notification posted : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
      out.append("-- notification: ").append(posted.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ").append(posted.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
    return out.toString();
  }

  private static boolean matches(View view, String text, boolean exact) {
    // Only TextViews have a value; every other view can match only by content description, and
    // only in the exact pass.
    String value = view instanceof TextView t ? t.getText().toString() : null;
    // An empty field shows its hint.
    if (view instanceof EditText edit && value.isEmpty() && hint(edit) != null) value = hint(edit).toString();
    CharSequence description = view.getContentDescription();
    // The exact pass compares the whole text or whole description, while the loose pass looks for
    // a substring of the text only.
    if (exact) return text.equals(value) || description != null && text.contentEquals(description);
    return value != null && value.contains(text);
  }

  /** Taps the view showing the text, or the nearest clickable view holding it. */
  public Phone tap(String text) {
    // An open popup menu takes the tap first, matched by exact title.
    if (tapMenuItem(text)) return settle();
    List<View> views = visible();
    // "ANCHOR > TEXT" finds the first view whose text contains the anchor, then searches only the
    // views after it in collection order. "Комментарии > На телефоне" picks the first switch below
    // the comments heading. If the anchor is missing, the list becomes empty and the tap fails.
    int after = text.indexOf(" > ");
    // "ANCHOR > TEXT": the first TEXT after the view showing ANCHOR.
    if (after > 0) {
      int at = 0;
      while (at < views.size() && !matches(views.get(at), text.substring(0, after), false)) at++;
      views = views.subList(Math.min(at + 1, views.size()), views.size());
      text = text.substring(after + 3);
    }
    // The exact pass runs over all views before the loose pass starts, so a view reading exactly
    // "Найти" wins over one reading "Найти друзей".
    for (boolean exact : new boolean[] {true, false}) {
      for (View view : views) {
        if (!matches(view, text, exact)) continue;
        // Walks up from the matched view. A row of a list is tapped as a list item click, and
        // otherwise the nearest clickable, enabled ancestor is clicked. If the chain reaches the
        // top with neither, the next matching view is tried.
        for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null) {
          // List rows go through performItemClick with the position and id that the list itself
          // reports.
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
      }
    }
    throw new AssertionError("Nothing to tap for \"" + text + (dialogShown() ? "\" in the open dialog:\n" : "\" on the screen:\n") + screen());
  }

  /**
   * Same exact-then-loose order as tap(), but any matching view is returned, clickable or not.
   */
  private View find(String text) {
    List<View> views = visible();
    for (boolean exact : new boolean[] {true, false}) for (View view : views) if (matches(view, text, exact)) return view;
    throw new AssertionError("No \"" + text + (dialogShown() ? "\" in the open dialog:\n" : "\" on the screen:\n") + screen());
  }

  /** Scrolls until the view showing the text is on the screen. */
  public Phone scroll(String text) {
    View view = find(text);
    // With immediate set, scrolling parents are asked to bring the view's whole bounds into view
    // at once.
    view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
    // The phone's frame would tell the scroll listeners; here no frame is drawn.
    org.robolectric.util.ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
    return settle();
  }

  /** Taps the item of the open popup menu titled text, if there is one. */
  private static boolean tapMenuItem(String text) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    if (popup == null || !shadowOf(popup).isShowing()) return false;
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      // The title must match exactly; a null title compares as "null".
      if (!text.equals(String.valueOf(item.getTitle()))) continue;
      popup.dismiss();
      try {
        // MenuItem offers no public call that runs the item, so its invoke method is looked up and
        // called reflectively.
        item.getClass().getMethod("invoke").invoke(item);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
      return true;
    }
    return false;
  }

  /** Types into the field whose hint holds the given words. */
  public Phone type(String hint, String value) {
    for (View view : visible()) {
      // Matches against the field's label, so the words may occur in its hint, its current text or
      // its error. The first field in collection order wins.
      if (view instanceof EditText edit && label(edit).contains(hint)) {
        // Focus comes before the text, as it does when a user taps into a field.
        edit.requestFocus();
        edit.setText(value);
        return settle();
      }
    }
    throw new AssertionError("No field \"" + hint + "\":\n" + screen());
  }

  public Phone back() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A showing dialog takes the back press first; otherwise the activity handles it.
    if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
    else activity().onBackPressed(); // as the back key does: the activity's own onBackPressed
    return settle();
  }

  /** Opens a link as the system hands it to the running activity. */
  public Phone open(String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    // A finished or destroyed activity is replaced by a new one launched with the link. A running
    // activity gets the link through onNewIntent.
    if (activity().isFinishing() || activity().isDestroyed()) controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
    else controller.newIntent(intent);
    return settle();
  }

  /** Picks the item in the drop-down list (Spinner) that now shows the given text. */
  public Phone choose(String shown, String item) {
    android.widget.Spinner list = null;
    // For each view matching the shown text, exact pass first, it walks up to the nearest Spinner
    // ancestor, and the first Spinner found is used.
    for (boolean exact : new boolean[] {true, false})
      for (View view : visible())
        for (View at = view; list == null && at != null && matches(view, shown, exact); at = at.getParent() instanceof View parent ? parent : null)
          if (at instanceof android.widget.Spinner spinner) list = spinner;
    if (list == null) throw new AssertionError("No list showing \"" + shown + "\":\n" + screen());
    for (int i = 0; i < list.getCount(); i++) {
      // Items are compared by String.valueOf, so an adapter item must render its title through
      // toString.
      if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
        // settle() lets the selection listener run on the looper.
        list.setSelection(i);
        return settle();
      }
    }
    throw new AssertionError("No \"" + item + "\" in the list showing \"" + shown + "\"");
  }

  /** Runs the jobs the app has scheduled, as the system runs them when due, and waits for each to finish. */
  public Phone runJobs() throws Exception {
    JobScheduler scheduler = activity().getSystemService(JobScheduler.class);
    for (JobInfo job : scheduler.getAllPendingJobs()) {
      // The service class is loaded by the name in the JobInfo and set up afresh for each job.
      JobService service = (JobService) Robolectric.setupService(Class.forName(job.getService().getClassName()).asSubclass(android.app.Service.class));
      // Only the job id and extras are filled in; every other parameter is null, false or zero.
      boolean running = service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
      // If onStartJob says the work continues, settle() repeats until the service calls
      // jobFinished or 20 s pass.
      for (long end = System.currentTimeMillis() + 20000; running && !shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end; ) settle();
      // A one-off job is dropped after it runs unless it asked to be rescheduled; periodic jobs
      // stay pending.
      if (!job.isPeriodic() && !shadowOf(service).getIsRescheduleNeeded()) scheduler.cancel(job.getId());
      service.onDestroy();
    }
    return settle();
  }

  /** Taps the posted notification showing the text: the system sends its content intent to the app. */
  public Phone tapNotification(String text) throws Exception {
    NotificationManager manager = activity().getSystemService(NotificationManager.class);
    for (StatusBarNotification posted : manager.getActiveNotifications()) {
      Notification notification = posted.getNotification();
      // Matches a substring of the notification's text; a missing text reads as "null".
      if (!String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) continue;
      // Mirrors the system, which removes an auto-cancel notification when it is tapped.
      if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(posted.getTag(), posted.getId());
      // The PendingIntent's saved intent reaches a running activity through onNewIntent, or else
      // starts a new activity.
      Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
      if (activity().isFinishing() || activity().isDestroyed()) controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
      else controller.newIntent(intent);
      return settle();
    }
    throw new AssertionError("No posted notification \"" + text + "\"");
  }

  /** The activity recreated, as a rotation or a configuration change does. */
  public Phone recreate() {
    // Recreation keeps saved state; focus is given again because a shown activity has it on a
    // phone.
    controller.recreate().windowFocusChanged(true);
    return settle();
  }

  /** The process restarted: a new activity over the kept files and settings. */
  public Phone restart() {
    // The whole lifecycle is torn down, and start() builds a new activity over the same app files
    // and preferences.
    controller.pause().stop().destroy();
    return start();
  }

  /** A fresh phone number, for a new account. */
  public static String number() {
    // The fixed prefix plus seven digits from BackendStub.digits gives a twelve-character number.
    return "+7999" + BackendStub.digits(7);
  }

  /** The signed-in user's id as the app keeps it. */
  public String userId() {
    // Returns an empty string when no user id is stored.
    return activity().getSharedPreferences("account", 0).getString("userId", "");
  }

  /** Signs in from the login screen with a code sent to the phone; a new account is given the name. */
  public Phone signIn(String phone, String name) {
    // The code is read from the backend's record of the last code sent to that number.
    type("Телефон", phone).tap("Получить код").type("Код", backend.lastCode(phone)).tap("Продолжить");
    // Only a new account is asked for a name; a known number goes straight in.
    return screen().contains("Как к вам обращаться?") ? type("Имя", name).tap("Продолжить") : this;
  }

  /** The files of the machine, as a document provider hands them to the app: the type by the file's extension. */
  public static final class Documents extends ContentProvider {
    /**
     * The authority that pick() builds its content URIs with.
     */
    static final String AUTHORITY = "ru.valvafen.app.files";
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
      // The type comes from the text after the last dot of the lower-cased path.
      // "/tmp/a/photo.JPG" gives "jpg", which maps to image/jpeg. A path without a dot yields the
      // whole path, which falls to octet-stream.
      String name = uri.getPath().toLowerCase(java.util.Locale.ROOT);
      String extension = name.substring(name.lastIndexOf('.') + 1);
      return switch (extension) {
        case "jpg", "jpeg" -> "image/jpeg";
        case "png" -> "image/png";
        case "mp4" -> "video/mp4";
        case "gpx" -> "application/gpx+xml";
        case "txt" -> "text/plain";
        default -> "application/octet-stream";
      };
    }
    /**
     * File contents are served through the input stream supplier registered in pick(), not through
     * this provider.
     */
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
  }

  /** Answers the file picker the app opened last (ACTION_OPEN_DOCUMENT) with the file at the path. */
  public Phone pick(String path) {
    ShadowActivity shadow = shadowOf(activity());
    // Pending for-result requests are drained until an ACTION_OPEN_DOCUMENT is found; any other
    // request ahead of it is discarded.
    ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
    while (asked != null && !Intent.ACTION_OPEN_DOCUMENT.equals(asked.intent.getAction())) asked = shadow.getNextStartedActivityForResult();
    if (asked == null) throw new AssertionError("No file picker is open:\n" + screen());
    File file = new File(path);
    if (!file.isFile()) throw new AssertionError("No file " + file.getAbsolutePath());
    // Registers the provider for this authority, so the app's type lookups reach getType.
    Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    // The content URI's path is the file's absolute path, so getType sees the file's real
    // extension.
    Uri uri = new Uri.Builder().scheme("content").authority(Documents.AUTHORITY).path(file.getAbsolutePath()).build();
    // Every opening of the URI gets a new stream over the file.
    shadowOf(activity().getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try {
        return new FileInputStream(file);
      } catch (java.io.FileNotFoundException error) {
        throw new IllegalStateException(error);
      }
    });
    // The result is delivered against the original request, as the system answers a
    // started-for-result activity.
    shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
    return settle();
  }

  public Phone grant() { return permit(true); }

  public Phone deny() { return permit(false); }

  /** Answers the permission request the app made last, as the user grants or refuses it. */
  public Phone permit(boolean granted) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
    // Compared by reference: a request already answered fails, unless the app has asked again
    // since.
    if (request == null || request == answered) throw new AssertionError("No permission is asked:\n" + screen());
    answered = request;
    // Changes the app's permission state, so later permission checks by the app see the answer.
    if (granted) shadowOf(activity().getApplication()).grantPermissions(request.requestedPermissions);
    else shadowOf(activity().getApplication()).denyPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The system's answer ends the request, so the app may ask again.
    org.robolectric.util.ReflectionHelpers.setField(Activity.class, activity(), "mHasCurrentPermissionsRequest", false);
    activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    // The system's dialog closes and gives the window its focus back.
    controller.windowFocusChanged(true);
    return settle();
  }

  /** A finger taps the map shown last at the given fractions of its width and height. */
  public Phone tapMap(float x, float y) {
    GeographicMapView map = null;
    // The last map in collection order is the one tapped.
    for (View view : visible()) if (view instanceof GeographicMapView found) map = found;
    if (map == null) throw new AssertionError("No map on the screen:\n" + screen());
    long now = SystemClock.uptimeMillis();
    // Fractions become pixels. On a map 800 px wide and 600 px high, (0.5, 0.43) lands at (400,
    // 258).
    float atX = map.getWidth() * x, atY = map.getHeight() * y;
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, atX, atY, 0));
    // Down and then up at the same point, 50 ms apart, with no movement, reads as a short tap.
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, atX, atY, 0));
    // Advances the looper's clock half a second, so tap handling scheduled for later falls due.
    return waitFor(0.5);
  }

  /** Draws the screen a few times, as the phone's frames would: a map asks for its tiles when drawn and shows them later. */
  public Phone frames() {
    View root = activity().getWindow().getDecorView();
    // Width and height are at least 1, since a bitmap cannot be created with a zero size.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    // Four rounds of drawing every root, then waiting half a second. Early draws make the map ask
    // for tiles, and later draws show the tiles that have arrived.
    for (int i = 0; i < 4; i++) {
      for (View view : roots()) view.draw(new Canvas(bitmap));
      waitFor(0.5);
    }
    return this;
  }

  public Phone png(File file) throws Exception {
    frames();
    View root = activity().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    for (View view : roots()) {
      canvas.save();
      // Dialogs are centred on the screen while the activity stays at the top. A 900×600 dialog
      // over a 1080×1920 screen is drawn at (90, 660).
      canvas.translate((root.getWidth() - view.getWidth()) / 2f, view == root ? 0 : (root.getHeight() - view.getHeight()) / 2f);
      view.draw(canvas);
      canvas.restore();
    }
    // Creates missing parent folders so that opening the output file does not fail.
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return this;
  }

  /** The system starts the services the app asked for, each given its intent; one that stopped itself or was stopped before is destroyed. */
  public Phone services() throws Exception {
    var app = shadowOf(RuntimeEnvironment.getApplication());
    // Stop requests are handled first: the matching controller is dropped by class name and
    // destroyed.
    for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
      if (service != null) service.destroy();
    }
    for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      // A service already running is reused; otherwise one is built with the intent and created,
      // as the system does on first start.
      if (service == null) services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
      service.withIntent(intent).startCommand(0, ++startId);
      // Right after each start, services that stopped themselves are destroyed and removed.
      reap();
    }
    return settle();
  }

  private void reap() {
    services.values().removeIf(service -> {
      // Only services that stopped themselves are destroyed here; all others keep running.
      if (!shadowOf(service.get()).isStoppedBySelf()) return false;
      service.destroy();
      return true;
    });
  }

  /** A GPS fix at the coordinates, with its accuracy in metres, taken the given seconds ago. */
  public Phone gps(double latitude, double longitude, float accuracy, double ageSeconds) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAccuracy(accuracy);
    fix.setTime(System.currentTimeMillis());
    // The elapsed-realtime stamp is moved back by the age, so an age of 2.5 s sets it 2.5e9 ns
    // earlier.
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - (long) (ageSeconds * 1e9));
    // Hands the location to the location manager's listeners, as a new GPS reading would.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    // A service may stop itself in reaction to the location, so it is reaped before settling.
    reap();
    return settle();
  }

  /** The user switches the phone's GPS on or off. */
  public Phone gps(boolean on) {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    reap();
    return settle();
  }

  /** The user chooses the file to create in the save dialog the app opened (ACTION_CREATE_DOCUMENT). */
  public Phone saveAs(File file) {
    ShadowActivity.IntentForResult asked;
    // Drains pending for-result requests until an ACTION_CREATE_DOCUMENT is found, as pick() does
    // for the picker.
    do asked = shadowOf(activity()).getNextStartedActivityForResult();
    while (asked != null && !Intent.ACTION_CREATE_DOCUMENT.equals(asked.intent.getAction()));
    if (asked == null) throw new AssertionError("The app asked for no " + Intent.ACTION_CREATE_DOCUMENT);
    // The URI's last segment is the encoded file name, and whatever the app writes to it lands in
    // the given file.
    Uri uri = Uri.parse("content://phone.documents/" + Uri.encode(file.getName()));
    shadowOf(activity().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
      try { return new FileOutputStream(file); } catch (IOException error) { throw new UncheckedIOException(error); }
    });
    shadowOf(activity()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
    return settle();
  }

  /** Fills {code:PHONE} and {telegram} from the stand-in's log, and {shared} with the text last shared. */
  private String expand(String text) {
    // Replaces "{code:NUMBER}" with the last code sent to that number. quoteReplacement stops "$"
    // or "\" in a code from being read as group references.
    Matcher code = Pattern.compile("\\{code:([^}]+)}").matcher(text);
    StringBuilder out = new StringBuilder();
    while (code.find()) code.appendReplacement(out, Matcher.quoteReplacement(backend.lastCode(code.group(1))));
    code.appendTail(out);
    // A missing Telegram callback or share text is written in as the word "null".
    return out.toString().replace("{telegram}", String.valueOf(backend.lastTelegramCallback())).replace("{shared}", String.valueOf(shared));
  }

  /** Plays a steps file: one action a line, '#' starts a comment. */
  public String play(List<String> steps, File pictures) throws Exception {
    for (String raw : steps) {
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      // The first word names the action and the rest of the line is its argument, expanded before
      // use.
      String[] part = line.split(" ", 2);
      String arg = part.length > 1 ? expand(part[1]) : "";
      switch (part[0]) {
        case "tap" -> tap(arg);
        // The type argument splits at " =" followed by a space or the end of the line. "Имя =
        // Анна" gives ("Имя", "Анна"), "Код =" gives ("Код", ""), and a line without " =" has no
        // value part and throws.
        case "type" -> { String[] field = arg.split(" =( |$)", 2); type(field[0], field[1]); }
        case "choose" -> { String[] pick = arg.split(" = ", 2); choose(pick[0], pick[1]); }
        case "back" -> back();
        case "open" -> open(arg);
        case "wait" -> waitFor(Double.parseDouble(arg));
        case "recreate" -> recreate();
        case "restart" -> restart();
        case "expire" -> backend.expireSessions(userId());
        case "lose-reply" -> backend.loseReply = arg;
        case "png" -> png(new File(pictures, arg));
        case "print" -> print();
        case "notification" -> tapNotification(arg);
        case "services" -> services();
        // A single word switches GPS: "on" turns it on and any other word turns it off. Otherwise
        // the argument is latitude and longitude, then optional accuracy (5 m by default) and age
        // (0 s by default).
        case "gps" -> { String[] v = arg.split(" "); if (v.length == 1) gps(v[0].equals("on")); else gps(Double.parseDouble(v[0]), Double.parseDouble(v[1]), v.length > 2 ? Float.parseFloat(v[2]) : 5, v.length > 3 ? Double.parseDouble(v[3]) : 0); }
        case "jobs" -> runJobs();
        case "save-as" -> saveAs(new File(arg));
        case "pick" -> pick(arg);
        case "grant", "deny" -> permit(part[0].equals("grant"));
        case "tapmap" -> { String[] at = arg.split(" "); tapMap(Float.parseFloat(at[0]), Float.parseFloat(at[1])); }
        case "scroll" -> scroll(arg);
        default -> throw new IllegalArgumentException("Unknown step: " + line);
      }
    }
    return transcript.toString();
  }

  public void print() {
    String text = screen();
    // Each printed screen ends with a line of equals signs, both in the transcript and on standard
    // output.
    transcript.append(text).append("==========\n");
    System.out.print(text + "==========\n");
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException error) {
      // Restores the interrupt flag that Thread.sleep cleared, so the caller can still see the
      // interruption.
      Thread.currentThread().interrupt();
    }
  }

  static List<String> lines(String path) throws Exception {
    // Reads the whole file as UTF-8 lines, the form that play() takes its steps in.
    return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
  }
}
