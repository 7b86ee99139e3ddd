package ru.valvafen.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.auth.TelegramAuthCoordinator;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.data.EntryLink;
import ru.valvafen.app.data.EntryLinkStore;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.notifications.NotificationDeliveryJobService;
import ru.valvafen.app.recording.RecordingService;
import ru.valvafen.app.recording.TrackStore;
import ru.valvafen.app.recording.TrackUploadJobService;
import ru.valvafen.app.ui.AppAppearance;
import ru.valvafen.app.ui.EntryEditorView;
import ru.valvafen.app.ui.GeographicMapView;
import ru.valvafen.app.ui.GpxImportView;
import ru.valvafen.app.ui.ImageAttachmentsView;
import ru.valvafen.app.ui.PublicEntryView;
import ru.valvafen.app.ui.Ui;

public final class MainActivity extends AppCompatActivity {
  private static final int REQUEST_AVATAR = 44; private static final int REQUEST_GPX_ACTIVITY = 45; private static final int REQUEST_GPX_EXPORT = 42; private static final int REQUEST_GPX_ROUTE = 41;
  private static final List<String> MAIN_SCREENS = List.of("profile", "record", "discover");
  private Ui ui; private ApiClient api; private JSONObject profile = new JSONObject(); private LinearLayout root, navigation, content; private FrameLayout pageBody; private LinearLayout pageHeader; private String selected = "activities"; private String peer = ""; private String contextId = ""; private String cityId = "554234"; private String restoredScreenKey; private String restoredEditorKind; private String restoredEditorCommunityId = ""; private String activeEditorKind; private String activeEditorCommunityId = ""; private JSONObject restoredEditorEntry; private JSONObject editorEntry; private EntryEditorView editorView; private CityCatalog cities; private int screenVersion; private boolean recorderVisible; private GeographicMapView recordingMap; private TextView gpsLabel, averageLabel, currentLabel, distanceLabel, durationLabel, importedLabel; private GpxImportView gpxView; private ImageAttachmentsView imageTarget; private Runnable pendingMapPermission; private JSONArray importedPoints = new JSONArray(); private String visibleKind = "activities";
  private Screen currentScreen; private final Deque<Screen> history = new ArrayDeque<>(); private boolean restoringScreen, foreground, publicEntryVisible; private TrackStore tracks; private String renderedTrackState = ""; private String renderedPendingSignature = ""; private static final int REQUEST_MEDIA = 43; private static final int REQUEST_MAP_LOCATION = 46; private final ExecutorService gpxReader = Executors.newSingleThreadExecutor(); private EntryLinkStore entryLinks; private TelegramAuthCoordinator telegramAuth;
  /**
   * This reposts itself every 2 s for the activity's lifetime and refreshes stats only in the
   * foreground on the record tab. onDestroy removes it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()); private final Runnable tick = new Runnable() { public void run() { if (foreground && "record".equals(selected)) refreshRecordingStats(); handler.postDelayed(this, 2000); } };

  @Override public void onCreate(Bundle state) {
    // The splash screen is installed before super.onCreate.
    final SplashScreen splash = SplashScreen.installSplashScreen(this);
    AppAppearance.beforeCreate(this);
    super.onCreate(state);
    splash.setOnExitAnimationListener(target -> {
      // After a restore, or with animations disabled, the splash is removed at once. Otherwise it
      // fades out over 280 ms.
      if (state != null || !ValueAnimator.areAnimatorsEnabled()) target.remove(); else
        target.getView().animate().alpha(0).setDuration(280).withEndAction(target::remove).start();
    });
    ui = new Ui(this); api = new ApiClient(this); entryLinks = new EntryLinkStore(this);
    telegramAuth = new TelegramAuthCoordinator(this, api, new TelegramAuthCoordinator.Listener() {
      @Override public void completed(JSONObject response, boolean linked) {
        if (linked) { showAuthMethods(); toast("Telegram подключён"); }
        else { api.saveSession(response); selected = "activities"; openAccount(); }
      }
      @Override public void failed(String message) { toast(message); }
      @Override public void requireLogin() { renderLogin(); }
    });
    // Saved history entries have the form "tab|key"; older ones hold only the key.
    if (state != null) { selected = state.getString("tab", "activities"); restoredScreenKey = state.getString("screen"); ArrayList<String> saved = state.getStringArrayList("history"); if (saved != null) for (String value : saved) { String[] part = value.split("\\|", 2); String key = part.length == 2 ? part[1] : value; String tab = part.length == 2 ? part[0] : selected; history.addLast(new Screen(key, tab, () -> restoreScreen(key))); } restoredEditorKind = state.getString("editorKind"); restoredEditorCommunityId = state.getString("editorCommunityId", ""); try { restoredEditorEntry = new JSONObject(getSharedPreferences("drafts-" + api.getUserId(), 0).getString("editorMeta", "{}")); } catch (Exception error) { Log.e("Vmeste", "Cannot restore editor metadata", error); } }
    // Without the city catalog the activity cannot continue. It returns before the tick is posted
    // or any intent is handled, and closing the dialog finishes the activity.
    try { cities = new CityCatalog(this); } catch (Exception error) { Log.e("Vmeste", "Cannot load city catalog", error); new AlertDialog.Builder(this).setMessage("Не удалось загрузить города").setPositiveButton("Закрыть", (dialog, button) -> finish()).show(); return; }
    captureEntryIntent(getIntent());
    // Without a session, only an "open" link shows the public entry. Other actions wait for login.
    if (api.hasSession()) openAccount(); else if (entryLinks.read() != null && entryLinks.read().action().equals("open")) showPublicEntry(entryLinks.read());
    else {
      SharedPreferences prefs = getSharedPreferences("account", 0); String challenge = prefs.getString("challengeId", "");
      // A sent code is resumed only while its expiry, in epoch milliseconds, is still ahead.
      // Otherwise login starts over.
      if (!challenge.isEmpty() && prefs.getLong("challengeExpires", 0) > System.currentTimeMillis()) renderCode(challenge, prefs.getString("phone", "")); else renderLogin();
    }
    handler.post(tick);
    telegramAuth.handleIntent(getIntent());
  }

  /**
   * Background jobs are rescheduled on every resume, but only while a session exists.
   */
  @Override protected void onResume() { super.onResume(); foreground = true; if (api != null && api.hasSession()) { refreshPrivacyPreferences(); TrackUploadJobService.schedule(this); NotificationDeliveryJobService.schedule(this); } }
  /**
   * The editor draft is saved on every pause so it survives the process being killed.
   */
  @Override protected void onPause() { foreground = false; if (editorView != null) editorView.saveDraft(); super.onPause(); }
  /**
   * shutdownNow interrupts any GPX read still running so it does not outlive the activity.
   */
  @Override protected void onDestroy() { pendingMapPermission = null; handler.removeCallbacks(tick); gpxReader.shutdownNow(); if (telegramAuth != null) telegramAuth.dispose(); super.onDestroy(); }
  /**
   * Closes any previous TrackStore before opening one for the current account. A track still
   * marked "recording" with no recording service running for this user is set to paused, keeping
   * its elapsed time and distance. A restored editor wins over a restored screen, which wins over
   * the selected tab. screenVersion is captured so a late /me reply cannot replace a screen the
   * user has since opened.
   */
  private void openAccount() { if (foreground) refreshPrivacyPreferences(); if (tracks != null) tracks.close(); tracks = new TrackStore(this); TrackStore.Track probe = tracks.findActive(); if (probe != null && probe.state().equals("recording") && !RecordingService.isRecordingForAccount(api.getUserId())) tracks.update(probe, "paused", probe.elapsedMillis(), probe.distanceMeters()); TrackUploadJobService.schedule(this); NotificationDeliveryJobService.schedule(this); String cachedProfile = getSharedPreferences("profile-" + api.getUserId(), 0).getString("json", ""); if (!cachedProfile.isEmpty()) try { profile = new JSONObject(cachedProfile); cityId = profile.optString("cityId", "554234"); } catch (JSONException error) { Log.e("Vmeste", "Cannot parse cached profile", error); } if (getIntent().getBooleanExtra("recording", false)) selected = "record"; if (restoredEditorKind != null) { String kind = restoredEditorKind; restoredEditorKind = null; showEditor(kind, restoredEditorEntry != null && restoredEditorEntry.has("id") ? restoredEditorEntry : null, restoredEditorCommunityId); restoredEditorCommunityId = ""; } else if (restoredScreenKey != null) { String key = restoredScreenKey; restoredScreenKey = null; currentScreen = new Screen(key, selected, () -> restoreScreen(key)); restoringScreen = true; try { restoreScreen(key); } finally { restoringScreen = false; } } else showSelected(); int version = screenVersion; api.request("GET", "/me", null, callback(user -> {
      profile = user; cacheProfile(); cityId = profile.optString("cityId", "554234");
      // The fresh profile is always cached, but it is not rendered over a screen opened after the
      // request or over an open editor.
      if (version != screenVersion || editorView != null) return;
      // A profile that still has the default name gets onboarding before any pending link or
      // notification is handled.
      if (profile.optString("name").equals("Участник")) showOnboarding();
      else if (!openPendingEntry() && !openNotificationIntent() && isMainScreen()) showSelected();
    }));
  }
  @Override protected void onNewIntent(Intent intent) {
    // setIntent makes later getIntent calls, including openNotificationIntent, see this intent.
    super.onNewIntent(intent); setIntent(intent);
    // Telegram auth callbacks take priority. A consumed intent is not treated as a link or
    // notification.
    if (telegramAuth != null && telegramAuth.handleIntent(intent)) return;
    if (captureEntryIntent(intent)) { if (api.hasSession()) openPendingEntry(); else if (entryLinks.read() != null && entryLinks.read().action().equals("open")) showPublicEntry(entryLinks.read()); else renderLogin(); }
    else if (api != null && api.hasSession()) openNotificationIntent();
  }
  private boolean openNotificationIntent() {
    Intent intent = getIntent(); String account = intent.getStringExtra("notificationAccount");
    // Notification extras are used only when they belong to the signed-in account.
    if (account == null || !account.equals(api.getUserId())) return false;
    String target = intent.getStringExtra("notificationTargetId"); String kind = intent.getStringExtra("notificationTargetKind"); String scope = intent.getStringExtra("notificationScopeKind"); String scopeId = intent.getStringExtra("notificationScopeId");
    // Removing the account extra makes the intent single-use, so a later call, such as after /me
    // returns, sees null and returns false.
    intent.removeExtra("notificationAccount");
    // Ids must be 32 lowercase hex characters before they go into a request path or screen.
    // Anything else falls back to the notification list.
    if ("moderation".equals(intent.getStringExtra("notificationCategory")) || !intent.getBooleanExtra("notificationCanOpenTarget", true)) showNotifications();
    else if ("community".equals(scope) && !"communities".equals(intent.getStringExtra("notificationCategory")) && scopeId != null && scopeId.matches("[a-f0-9]{32}")) showDiscussion(scopeId, true);
    else if ("comments".equals(intent.getStringExtra("notificationCategory")) && "entry".equals(kind) && target != null && target.matches("[a-f0-9]{32}")) showDiscussion(target, false, intent.getStringExtra("notificationCommentId"));
    else if ("user".equals(kind) && target != null && target.matches("[a-f0-9]{32}")) showChats(target, "");
    else if (target != null && target.matches("[a-f0-9]{32}")) api.request("GET", "/entries/" + target, null, callback(item -> showDetail(item, item.optString("kind"))));
    else showNotifications();
    return true;
  }
  private void cacheProfile() { getSharedPreferences("profile-" + api.getUserId(), 0).edit().putString("json", profile.toString()).apply(); }
  /**
   * The link is persisted and the data cleared from the intent, so a recreated activity does not
   * parse it twice. If saving fails, the intent is not treated as a link.
   */
  private boolean captureEntryIntent(Intent intent) {
    EntryLink link = entryLinks.parse(intent.getData());
    if (link == null) return false;
    try { entryLinks.save(link); intent.setData(null); return true; }
    catch (Exception error) { Log.e("VmesteLinks", "Cannot save incoming action id=" + link.entryId() + " action=" + link.action(), error); toast("Не удалось открыть ссылку. Повторите."); return false; }
  }
  private void showPublicEntry(EntryLink link) {
    page("Публикация", false); publicEntryVisible = true; LinearLayout card = ui.card(); content.addView(card);
    // The visitor's chosen action is stored with the entry id, so after login openPendingEntry can
    // load the entry and perform it.
    card.addView(new PublicEntryView(this, ui, api, link.entryId(), action -> { entryLinks.save(new EntryLink(link.entryId(), action)); renderLogin(); }));
  }
  private boolean openPendingEntry() {
    EntryLink link = entryLinks.read();
    if (link == null || !api.hasSession()) return false;
    page("Публикация", false); int version = screenVersion; api.request("GET", "/entries/" + link.entryId(), null, new ApiClient.Callback() {
      // The link is cleared only after the entry loads, so "Повторить" can retry it. A reply for a
      // replaced screen or a closing activity is dropped.
      public void complete(JSONObject entry) { if (version != screenVersion || isFinishing() || isDestroyed()) return; entryLinks.clear(link); String kind = entry.optString("kind"); rememberScreen("entry:" + kind + ":" + link.entryId(), () -> showDetail(entry, kind)); page(entry.optString("title"), false); addEntryDetail(entry, kind); performEntryAction(link, entry); }
      public void fail(String message) {
        if (version != screenVersion || isFinishing() || isDestroyed()) return;
        content.removeAllViews(); content.addView(ui.text(message, 17, Ui.MUTED, false));
        content.addView(ui.button("Повторить", Ui.BLUE, MainActivity.this::openPendingEntry));
        content.addView(ui.button("В ленту", Color.WHITE, () -> { entryLinks.clear(link); selected = "activities"; showSelected(); }));
      }
      public void fail(ApiClient.ApiException error) {
        // An expired session goes to login only if this screen is still current. Other errors go
        // through fail(String), which checks again.
        if (version == screenVersion && AuthSessionGuard.isExpiredSession(error)) { api.clearSession(); renderLogin(); return; }
        if (error.status == 404) fail("Запись недоступна"); else fail(error.getMessage());
      }
    });
    return true;
  }
  private void performEntryAction(EntryLink link, JSONObject entry) {
    String kind = entry.optString("kind");
    switch (link.action()) {
      // Saving applies only to routes, places and listings, and a reaction only to places, always
      // with value 1. Other kinds just show the entry.
      case "save" -> { if (List.of("routes", "places", "listings").contains(kind)) api.request("PUT", "/me/saved/" + link.entryId(), null, callback(ignored -> { toast("В сохранённом"); showDetail(entry, kind); })); }
      case "react" -> { if (kind.equals("places")) api.request("POST", "/entries/" + link.entryId() + "/reaction", object("value", 1), callback(ignored -> toast("Оценка сохранена"))); }
      // Messaging or RSVPing is skipped when the entry belongs to the current user.
      case "message" -> { if (!entry.optString("ownerId").equals(api.getUserId())) showChats(entry.optString("ownerId"), link.entryId()); }
      case "rsvp" -> { if (kind.equals("events") && !entry.optString("ownerId").equals(api.getUserId())) new AlertDialog.Builder(this).setTitle("Пойти на встречу?").setMessage(entry.optString("title")).setNegativeButton("Позже", null).setPositiveButton("Я иду", (dialog, ignored) -> api.request("POST", "/events/" + link.entryId() + "/rsvp", object("status", "yes"), callback(r -> showDetail(entry, kind)))).show(); }
      default -> {}
    }
  }
  /**
   * After the name is saved, a pending link is opened before the selected tab.
   */
  private void showOnboarding() { page("Давайте знакомиться", false); LinearLayout card = ui.card(); content.addView(card); card.addView(ui.text("Как к вам обращаться?", 28, Ui.INK, true)); EditText name = ui.field("Имя", ""); card.addView(name); card.addView(ui.button("Продолжить", Ui.BLUE, () -> { api.request("PATCH", "/me", object("name", name.getText().toString()), callback(user -> { profile = user; cacheProfile(); if (!openPendingEntry()) showSelected(); })); })); }
}
