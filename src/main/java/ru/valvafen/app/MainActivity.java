/*
 * Hosts the app's screens inside one activity. Each screen method calls page(), which saves any
 * open editor or GPX draft, increments screenVersion and builds a fresh view tree; the method then
 * fills content with views that call the server through ApiClient. Callbacks capture screenVersion
 * and drop late results, so a response that arrives after navigation never draws on a newer page.
 * Navigation is a hand-kept back stack: rememberScreen pushes Screen records (key, tab, restore
 * runnable), onBackPressed pops and replays them, and the keys round-trip through the instance
 * state and restoreScreen. Recording is driven by intents to RecordingService and watched by
 * polling TrackStore; pickers and permission prompts come back through request codes.
 */
package ru.valvafen.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.auth.TelegramAuthCoordinator;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.data.EntryDraft;
import ru.valvafen.app.data.EntryDraftCatalog;
import ru.valvafen.app.data.EntryLink;
import ru.valvafen.app.data.EntryLinkStore;
import ru.valvafen.app.data.GpxActivityDto;
import ru.valvafen.app.data.GpxCodec;
import ru.valvafen.app.data.GpxDraftStore;
import ru.valvafen.app.data.PrivacyPreferences;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.notifications.NotificationDeliveryJobService;
import ru.valvafen.app.recording.RecordingMetrics;
import ru.valvafen.app.recording.RecordingService;
import ru.valvafen.app.recording.RecordingTelemetry;
import ru.valvafen.app.recording.RecordingTelemetryStore;
import ru.valvafen.app.recording.TrackPrivacyIntent;
import ru.valvafen.app.recording.TrackStore;
import ru.valvafen.app.recording.TrackUploadJobService;
import ru.valvafen.app.ui.ActivityCarouselView;
import ru.valvafen.app.ui.AppAppearance;
import ru.valvafen.app.ui.AppSettingsView;
import ru.valvafen.app.ui.AuthHeroView;
import ru.valvafen.app.ui.AuthMethodsView;
import ru.valvafen.app.ui.AvatarView;
import ru.valvafen.app.ui.BlockedUsersView;
import ru.valvafen.app.ui.CatalogScreenView;
import ru.valvafen.app.ui.ChatThreadView;
import ru.valvafen.app.ui.CommunityContentView;
import ru.valvafen.app.ui.CommunityInvitationsView;
import ru.valvafen.app.ui.CommunityManagementView;
import ru.valvafen.app.ui.DeferredFeedCardView;
import ru.valvafen.app.ui.DiscussionView;
import ru.valvafen.app.ui.EntryEditorView;
import ru.valvafen.app.ui.EntryFactsView;
import ru.valvafen.app.ui.EntryFeedCardView;
import ru.valvafen.app.ui.EntryReactionsView;
import ru.valvafen.app.ui.EventParticipationView;
import ru.valvafen.app.ui.GeoCatalogView;
import ru.valvafen.app.ui.GeographicMapView;
import ru.valvafen.app.ui.GlobalSearchView;
import ru.valvafen.app.ui.GpxImportView;
import ru.valvafen.app.ui.ImageAttachmentsView;
import ru.valvafen.app.ui.LostNoticeView;
import ru.valvafen.app.ui.MediaGalleryView;
import ru.valvafen.app.ui.NotificationMuteDialog;
import ru.valvafen.app.ui.NotificationSettingsView;
import ru.valvafen.app.ui.PersonPickerDialog;
import ru.valvafen.app.ui.PrivacySettingsView;
import ru.valvafen.app.ui.ProfileFieldsView;
import ru.valvafen.app.ui.ProfileOverviewView;
import ru.valvafen.app.ui.PublicEntryView;
import ru.valvafen.app.ui.SavedEntriesView;
import ru.valvafen.app.ui.SavedEntryButtonView;
import ru.valvafen.app.ui.SymbolDrawable;
import ru.valvafen.app.ui.TrackPublishView;
import ru.valvafen.app.ui.Ui;

/**
 * Main screen activity of the app: screens for people, activities, track publishing and GPX
 * import, plus recording control and the location permission handling.
 */
public final class MainActivity extends AppCompatActivity {
  /**
   * Request codes for startActivityForResult pickers. onActivityResult sends REQUEST_GPX_ROUTE and
   * REQUEST_GPX_ACTIVITY to readGpxFile and handles the avatar, export and media codes, including
   * REQUEST_MEDIA declared below, inline; the location and notification prompts use their own
   * codes in onRequestPermissionsResult.
   */
  private static final int REQUEST_AVATAR = 44; private static final int REQUEST_GPX_ACTIVITY = 45; private static final int REQUEST_GPX_EXPORT = 42; private static final int REQUEST_GPX_ROUTE = 41;
  /**
   * Tabs whose screen key is the tab name itself. isMainScreen uses this list to treat them as
   * top-level, while the feed tabs are recognised through their "collection:<kind>:false" key
   * instead.
   */
  private static final List<String> MAIN_SCREENS = List.of("profile", "record", "discover");
  // Recorder views updated in place by refreshRecordingStats.
  private GeographicMapView recordingMap;
  // True while the recorder screen is displayed.
  private boolean recorderVisible;
  // Signature of the pending uploads last rendered; a change forces a full rebuild.
  private String renderedPendingSignature = "";
  /**
   * Incremented by every page() call. Async callbacks capture it when issued and compare it on
   * arrival, so a response that lands after the user navigated is discarded instead of drawing
   * into a replaced layout.
   */
  private int screenVersion;
  /**
   * Continuation handed in by the discover map when it asks for location.
   * onRequestPermissionsResult runs it once for REQUEST_MAP_LOCATION and then clears it, so a
   * second result for the same code does nothing.
   */
  private Runnable pendingMapPermission;
  /**
   * Shared screen state. root, content, pageHeader and pageBody are replaced by each page() call,
   * so a view reference kept across navigation points into a detached tree. selected is the
   * bottom-bar tab; the restored* fields carry saved state from onCreate into openAccount, which
   * consumes them once. editorView, gpxView, imageTarget, activeEditorKind and editorEntry belong
   * only to the current page and are reset by page().
   */
  private Ui ui; private ApiClient api; private JSONObject profile = new JSONObject(); private LinearLayout root, navigation, content; private FrameLayout pageBody; private LinearLayout pageHeader; private String selected = "activities"; private String peer = ""; private String contextId = ""; private String cityId = DEFAULT_CITY; private String restoredScreenKey; private String restoredEditorKind; private String restoredEditorCommunityId = ""; private String activeEditorKind; private String activeEditorCommunityId = ""; private JSONObject restoredEditorEntry; private JSONObject editorEntry; private EntryEditorView editorView; private CityCatalog cities; private TextView gpsLabel, averageLabel, currentLabel, distanceLabel, durationLabel, importedLabel; private GpxImportView gpxView; private ImageAttachmentsView imageTarget; private JSONArray importedPoints = new JSONArray(); private String visibleKind = "activities";
  /**
   * history holds earlier screens, oldest first, capped at 24 by rememberScreen; restoringScreen
   * stops a replayed screen from pushing itself again. foreground gates polling and refreshes,
   * tracks is reopened per account in openAccount, and gpxReader is a single background thread, so
   * GPX reads and exports run one at a time in submission order.
   */
  private Screen currentScreen; private final Deque<Screen> history = new ArrayDeque<>(); private boolean restoringScreen, foreground, publicEntryVisible; private TrackStore tracks; private String renderedTrackState = ""; private static final int REQUEST_MEDIA = 43; private static final int REQUEST_MAP_LOCATION = 46; private final ExecutorService gpxReader = Executors.newSingleThreadExecutor(); private EntryLinkStore entryLinks; private TelegramAuthCoordinator telegramAuth;
  /**
   * Reschedules itself every 2000 ms from its first post in onCreate until onDestroy removes it,
   * but only refreshes the recorder while the activity is in the foreground with the record tab
   * selected.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()); private final Runnable tick = new Runnable() { public void run() { if (foreground && "record".equals(selected)) refreshRecordingStats(); handler.postDelayed(this, 2000); } };

  /**
   * Builds the helpers, restores saved navigation and editor state, then picks the first screen:
   * the account when a session exists, a public entry when an incoming link asks to open one, the
   * code form when an unexpired challenge is stored, otherwise the login form.
   */
  @Override public void onCreate(Bundle state) {
    // The splash screen is installed before super.onCreate, as the splash library requires, and
    // AppAppearance runs before it too.
    final SplashScreen splash = SplashScreen.installSplashScreen(this);
    AppAppearance.beforeCreate(this);
    super.onCreate(state);
    // The fade-out runs only on a first start with animators enabled; after recreation (state not
    // null) or with animations turned off, the splash is removed at once.
    splash.setOnExitAnimationListener(target -> {
      if (state != null || !ValueAnimator.areAnimatorsEnabled()) target.remove(); else
        target.getView().animate().alpha(0).setDuration(AppConfig.Launch.EXIT_ANIMATION_MILLIS).withEndAction(target::remove).start();
    });
    // entryLinks must exist before captureEntryIntent and the login screens below, which read it.
    ui = new Ui(this); api = new ApiClient(this); entryLinks = new EntryLinkStore(this);
    // completed tells apart linking an extra sign-in method to the current account (linked, back
    // to the methods list) from a fresh sign-in, which stores the returned session, resets the tab
    // to the feed and opens the account.
    telegramAuth = new TelegramAuthCoordinator(this, api, new TelegramAuthCoordinator.Listener() {
      @Override public void completed(JSONObject response, boolean linked) {
        if (linked) { showAuthMethods(); toast("Telegram подключён"); }
        else { api.saveSession(response); selected = "activities"; openAccount(); }
      }
      @Override public void failed(String message) { toast(message); }
      @Override public void requireLogin() { renderLogin(); }
    });
    // Saved history entries have the form "tab|key"; older ones hold only the key.
    if (state != null) { selected = state.getString("tab", "activities"); restoredScreenKey = state.getString("screen"); ArrayList<String> saved = state.getStringArrayList("history"); if (saved != null) for (String value : saved) { String[] part = value.split("\\|", 2); String key = part.length == 2 ? part[1] : value; String tab = part.length == 2 ? part[0] : selected; history.addLast(new Screen(key, tab, () -> restoreScreen(key))); } restoredEditorKind = state.getString("editorKind"); restoredEditorCommunityId = state.getString("editorCommunityId", ""); try { restoredEditorEntry = new JSONObject(getSharedPreferences("drafts-" + api.getUserId(), MODE_PRIVATE).getString("editorMeta", "{}")); } catch (Exception error) { Log.e("Vmeste", "Cannot restore editor metadata", error); } }
    // Most screens look up cities, so a failed catalog load shows a dialog that finishes the
    // activity and returns before any screen is built or the tick is posted.
    try { cities = new CityCatalog(this); } catch (Exception error) { Log.e("Vmeste", "Cannot load city catalog", error); new AlertDialog.Builder(this).setMessage("Не удалось загрузить города").setPositiveButton("Закрыть", (dialog, button) -> finish()).show(); return; }
    // Runs before a screen is chosen, so an incoming entry link is already stored for openAccount,
    // showPublicEntry or the login hint.
    captureEntryIntent(getIntent());
    // A signed-out user who followed an "open" link sees the entry without signing in; links with
    // other actions wait in the store and the login form is shown.
    if (api.hasSession()) openAccount(); else if (entryLinks.read() != null && entryLinks.read().action().equals("open")) showPublicEntry(entryLinks.read());
    else {
      // renderCode stores challengeExpires as now plus 300000 ms. A restart four minutes after
      // requesting a code reopens the code form for the same challenge and phone; six minutes
      // after, or with no challenge stored, the login form opens. The comparison is strict, so the
      // exact expiry moment already counts as expired.
      SharedPreferences prefs = getSharedPreferences("account", MODE_PRIVATE); String challenge = prefs.getString("challengeId", "");
      if (!challenge.isEmpty() && prefs.getLong("challengeExpires", 0) > System.currentTimeMillis()) renderCode(challenge, prefs.getString("phone", "")); else renderLogin();
    }
    // The tick starts only once a screen is in place; it does nothing useful until the record tab
    // is shown.
    handler.post(tick);
    // The launch intent is also handed to telegramAuth after the first screen exists, so its
    // listener can replace that screen.
    telegramAuth.handleIntent(getIntent());
  }

  /**
   * With a session, returning to the foreground refreshes privacy preferences and schedules the
   * upload and notification jobs again.
   */
  @Override protected void onResume() { super.onResume(); foreground = true; if (api != null && api.hasSession()) { refreshPrivacyPreferences(); TrackUploadJobService.schedule(this); NotificationDeliveryJobService.schedule(this); } }
  /**
   * The open editor's draft is saved here because the process may be killed while in the
   * background; foreground=false also stops the tick from refreshing the recorder.
   */
  @Override protected void onPause() { foreground = false; if (editorView != null) editorView.saveDraft(); super.onPause(); }
  /**
   * shutdownNow interrupts any GPX read still running so it does not outlive the activity; the
   * account's track store is closed with it.
   */
  @Override protected void onDestroy() { pendingMapPermission = null; handler.removeCallbacks(tick); gpxReader.shutdownNow(); if (telegramAuth != null) telegramAuth.dispose(); if (tracks != null) tracks.close(); super.onDestroy(); }
  /**
   * Prepares the signed-in account. It reopens the per-account TrackStore and turns a "recording"
   * track into "paused" when RecordingService is not recording for this account, keeping its
   * elapsed time and distance. It loads the cached profile and shows one screen: a restored
   * editor, a restored screen key, or the selected tab. It then fetches /me to refresh the
   * profile. If nothing navigated meanwhile and no editor is open, it routes to onboarding, a
   * pending link or a notification target, or re-renders a main screen.
   */
  private void openAccount() { if (foreground) refreshPrivacyPreferences(); if (tracks != null) tracks.close(); tracks = new TrackStore(this); TrackStore.Track probe = tracks.findActive(); if (probe != null && probe.state().equals("recording") && !RecordingService.isRecordingForAccount(api.getUserId())) tracks.update(probe, "paused", probe.elapsedMillis(), probe.distanceMeters()); TrackUploadJobService.schedule(this); NotificationDeliveryJobService.schedule(this); String cachedProfile = getSharedPreferences("profile-" + api.getUserId(), MODE_PRIVATE).getString("json", ""); if (!cachedProfile.isEmpty()) try { profile = new JSONObject(cachedProfile); cityId = profile.optString("cityId", DEFAULT_CITY); } catch (JSONException error) { Log.e("Vmeste", "Cannot parse cached profile", error); } if (getIntent().getBooleanExtra("recording", false)) selected = "record"; if (restoredEditorKind != null) { String kind = restoredEditorKind; restoredEditorKind = null; showEditor(kind, restoredEditorEntry != null && restoredEditorEntry.has("id") ? restoredEditorEntry : null, restoredEditorCommunityId); restoredEditorCommunityId = ""; } else if (restoredScreenKey != null) { String key = restoredScreenKey; restoredScreenKey = null; currentScreen = new Screen(key, selected, () -> restoreScreen(key)); restoringScreen = true; try { restoreScreen(key); } finally { restoringScreen = false; } } else showSelected(); int version = screenVersion; api.request("GET", "/me", null, callback(user -> {
      profile = user; cacheProfile(); cityId = profile.optString("cityId", DEFAULT_CITY);
      // version was captured before the request; a mismatch means the user has moved on, and an
      // open editor must not be replaced, so only the profile cache is refreshed.
      if (version != screenVersion || editorView != null) return;
      // A profile still named "Участник" is sent to onboarding; otherwise a pending link, then a
      // notification target, then a main-screen redraw are tried, each only if the previous one
      // did not take over.
      if (profile.optString("name").equals("Участник")) showOnboarding();
      else if (!openPendingEntry() && !openNotificationIntent() && isMainScreen()) showSelected();
    }));
  }
  /**
   * setIntent makes later getIntent calls in openNotificationIntent and openAccount see the new
   * intent. Sign-in callbacks are tried first, then entry links, and any other intent is treated
   * as a possible notification tap.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); setIntent(intent);
    if (telegramAuth != null && telegramAuth.handleIntent(intent)) return;
    // After a new link is captured: signed in, the link is opened and its action performed; signed
    // out with an "open" link, the public view is shown; otherwise login.
    if (captureEntryIntent(intent)) { if (api.hasSession()) openPendingEntry(); else if (entryLinks.read() != null && entryLinks.read().action().equals("open")) showPublicEntry(entryLinks.read()); else renderLogin(); }
    else if (api != null && api.hasSession()) openNotificationIntent();
  }
  /**
   * Routes a notification tap to its screen, but only when the intent was posted for the signed-in
   * account; returns true once it has navigated. Target and scope ids are used only when they are
   * 32 lowercase hex characters, and anything it cannot route falls back to the notification list.
   */
  private boolean openNotificationIntent() {
    Intent intent = getIntent(); String account = intent.getStringExtra("notificationAccount");
    if (account == null || !account.equals(api.getUserId())) return false;
    String target = intent.getStringExtra("notificationTargetId"); String kind = intent.getStringExtra("notificationTargetKind"); String scope = intent.getStringExtra("notificationScopeKind"); String scopeId = intent.getStringExtra("notificationScopeId");
    // Removing the account extra makes the intent one-shot, so a later openAccount or onNewIntent
    // with the same intent returns false here.
    intent.removeExtra("notificationAccount");
    // Checks run in order: moderation notices and ones marked as not openable go to the list; a
    // community-scoped notice opens the community chat unless its category is "communities"; a
    // comment on an entry opens that discussion at the comment; a user target opens a chat; any
    // other valid id loads the entry and shows it by its kind.
    if ("moderation".equals(intent.getStringExtra("notificationCategory")) || !intent.getBooleanExtra("notificationCanOpenTarget", true)) showNotifications();
    else if ("community".equals(scope) && !"communities".equals(intent.getStringExtra("notificationCategory")) && scopeId != null && scopeId.matches("[a-f0-9]{32}")) showDiscussion(scopeId, true);
    else if ("comments".equals(intent.getStringExtra("notificationCategory")) && "entry".equals(kind) && target != null && target.matches("[a-f0-9]{32}")) showDiscussion(target, false, intent.getStringExtra("notificationCommentId"));
    else if ("user".equals(kind) && target != null && target.matches("[a-f0-9]{32}")) showChats(target, "");
    else if (target != null && target.matches("[a-f0-9]{32}")) api.request("GET", "/entries/" + target, null, callback(item -> showDetail(item, item.optString("kind"))));
    else showNotifications();
    return true;
  }
  /**
   * The cache is keyed by user id, so switching accounts never reads another account's profile;
   * apply() writes in the background.
   */
  private void cacheProfile() { getSharedPreferences("profile-" + api.getUserId(), MODE_PRIVATE).edit().putString("json", profile.toString()).apply(); }
  /**
   * Stores a parsed entry link and clears the intent data, so recreation or a repeated onNewIntent
   * does not handle it twice. Returns false when the intent holds no link, and also when saving
   * fails, in which case the user is asked to try again.
   */
  private boolean captureEntryIntent(Intent intent) {
    EntryLink link = entryLinks.parse(intent.getData());
    if (link == null) return false;
    try { entryLinks.save(link); intent.setData(null); return true; }
    catch (Exception error) { Log.e("VmesteLinks", "Cannot save incoming action id=" + link.entryId() + " action=" + link.action(), error); toast("Не удалось открыть ссылку. Повторите."); return false; }
  }
  /**
   * Signed-out view of a linked entry. Whatever action the user picks there is saved as a new link
   * for the same entry and the login form opens, so openPendingEntry can carry it out after
   * sign-in.
   */
  private void showPublicEntry(EntryLink link) {
    // publicEntryVisible is set after page(), which resets it; onBackPressed uses it to tell
    // whether the public entry is already on screen.
    page("Публикация", false); publicEntryVisible = true; LinearLayout card = ui.card(); content.addView(card);
    card.addView(new PublicEntryView(this, ui, api, link.entryId(), action -> { entryLinks.save(new EntryLink(link.entryId(), action)); renderLogin(); }));
  }
  /**
   * Handles a stored entry link once signed in: loads the entry, remembers its screen, renders the
   * detail and then performs the link's action. Returns true whenever it takes over the screen, so
   * callers skip their own default screen.
   */
  private boolean openPendingEntry() {
    EntryLink link = entryLinks.read();
    if (link == null || !api.hasSession()) return false;
    // A plain Callback is used instead of callback(), so failures can show retry and feed buttons
    // in place of the generic dialog.
    page("Публикация", false); int version = screenVersion; api.request("GET", "/entries/" + link.entryId(), null, new ApiClient.Callback() {
      // The link is cleared only after the entry has loaded, so a failed load leaves it for the
      // retry button or a later sign-in.
      public void complete(JSONObject entry) { if (version != screenVersion || isFinishing() || isDestroyed()) return; entryLinks.clear(link); String kind = entry.optString("kind"); rememberScreen("entry:" + kind + ":" + link.entryId(), () -> showDetail(entry, kind)); page(entry.optString("title"), false); addEntryDetail(entry, kind); performEntryAction(link, entry); }
      public void fail(String message) {
        if (version != screenVersion || isFinishing() || isDestroyed()) return;
        content.removeAllViews(); content.addView(ui.text(message, 17, Ui.MUTED, false));
        content.addView(ui.button("Повторить", Ui.BLUE, MainActivity.this::openPendingEntry));
        content.addView(ui.button("В ленту", Color.WHITE, () -> { entryLinks.clear(link); selected = "activities"; showSelected(); }));
      }
      public void fail(ApiClient.ApiException error) {
        // An expired session is cleared and login shown while the link stays stored, so it is
        // retried after signing in again. A 404 gets a fixed message instead of the server text.
        if (version == screenVersion && AuthSessionGuard.isExpiredSession(error)) { api.clearSession(); renderLogin(); return; }
        if (error.status == 404) fail("Запись недоступна"); else fail(error.getMessage());
      }
    });
    return true;
  }
  /**
   * Performs the action the link was made for, if it still fits the loaded entry: saving only for
   * routes, places and listings, rating only for places, messaging only someone else's entry, RSVP
   * only for someone else's event. Unknown actions do nothing beyond the detail already shown.
   */
  private void performEntryAction(EntryLink link, JSONObject entry) {
    String kind = entry.optString("kind");
    switch (link.action()) {
      // After the PUT the detail is rebuilt, so the saved state shown matches the server.
      case "save" -> { if (List.of("routes", "places", "listings").contains(kind)) api.request("PUT", "/me/saved/" + link.entryId(), null, callback(ignored -> { toast("В сохранённом"); showDetail(entry, kind); })); }
      case "react" -> { if (kind.equals("places")) api.request("POST", "/entries/" + link.entryId() + "/reaction", object("value", 1), callback(ignored -> toast("Оценка сохранена"))); }
      case "message" -> { if (!entry.optString("ownerId").equals(api.getUserId())) showChats(entry.optString("ownerId"), link.entryId()); }
      // RSVP asks first; "Позже" leaves the detail shown without sending anything.
      case "rsvp" -> { if (kind.equals("events") && !entry.optString("ownerId").equals(api.getUserId())) new AlertDialog.Builder(this).setTitle("Пойти на встречу?").setMessage(entry.optString("title")).setNegativeButton("Позже", null).setPositiveButton("Я иду", (dialog, ignored) -> api.request("POST", "/events/" + link.entryId() + "/rsvp", object("status", "yes"), callback(r -> showDetail(entry, kind)))).show(); }
      default -> {}
    }
  }
  /**
   * PATCHes the entered name as typed, caches the returned profile, then resumes a pending link if
   * there is one, else the selected tab.
   */
  private void showOnboarding() { page("Давайте знакомиться", false); LinearLayout card = ui.card(); content.addView(card); card.addView(ui.text("Как к вам обращаться?", 28, Ui.INK, true)); EditText name = ui.field("Имя", ""); card.addView(name); card.addView(ui.button("Продолжить", Ui.BLUE, () -> { api.request("PATCH", "/me", object("name", name.getText().toString()), callback(user -> { profile = user; cacheProfile(); if (!openPendingEntry()) showSelected(); })); })); }

    /**
     * Success-only continuation for callback(); failures are handled inside the callback it
     * builds.
     */
    private interface Result {
        void accept(JSONObject json);
    }

    /**
     * Wraps a success handler with the shared rules: results and error dialogs are dropped once
     * the activity is ending or the screen has changed since the call. authenticatedAtStart keeps
     * an expired-session error from a request made while signed out, such as the code or provider
     * requests, from being treated as a logout.
     */
    private ApiClient.Callback callback(Result result) {
        boolean authenticatedAtStart = api.hasSession();
        int version = screenVersion;
        return new ApiClient.Callback() {
            // Responses for a screen that has since been replaced are dropped.
            @Override public void complete(JSONObject json) {
                // version is the screenVersion captured when callback() was called, not when the
                // response arrived.
                if (isFinishing() || isDestroyed() || version != screenVersion) return;
                result.accept(json);
            }
            @Override public void fail(String message) {
                if (isFinishing() || isDestroyed() || version != screenVersion) return;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Не получилось")
                        .setMessage(message)
                        .setPositiveButton("Понятно", null)
                        .show();
            }

            @Override public void fail(ApiClient.ApiException error) {
                // The expired-session path does not compare screenVersion: the session belongs to
                // the whole app, not to the page that made the request.
                if (AuthSessionGuard.isExpiredSession(error) && authenticatedAtStart) {
                    // The inner hasSession check means that when several requests fail this way,
                    // only the first clears the session and shows login; later ones just return.
                    if (api.hasSession()) {
                        api.clearSession();
                        selected = "activities";
                        renderLogin();
                        toast("Сессия завершилась. Войдите снова");
                    }
                    return;
                }
                // Any other server error goes through the version-checked dialog above.
                fail(error.getMessage());
            }
        };
    }

    /**
     * Builds a JSONObject from alternating key/value arguments, e.g. object("value", 1) gives
     * {"value":1} and object() gives {}. Keys must be Strings. A non-String key or an odd argument
     * count throws inside the loop and surfaces as IllegalArgumentException.
     */
    private JSONObject object(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                result.put((String) pairs[i], pairs[i + 1]);
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot serialize request", e);
        }
    }

    /**
     * Replaces the whole content view with a header and a scrollable body. It is the one place
     * where per-screen state is torn down, so every screen built through it starts clean.
     */
    private void page(String title, boolean navigation) {
        // Drafts are saved before the references are dropped, so leaving an editor or GPX import
        // by any route keeps its input.
        if (editorView != null) editorView.saveDraft();
        if (gpxView != null) gpxView.saveDraft();
        gpxView = null;
        imageTarget = null;
        editorView = null;
        activeEditorKind = null;
        activeEditorCommunityId = "";
        editorEntry = null;
        // Incremented before the new views exist, so callbacks issued by the previous screen stop
        // matching at once.
        screenVersion++;
        recorderVisible = false;
        publicEntryVisible = false;
        root = ui.column();
        root.setBackgroundColor(Ui.PAPER);
        LinearLayout header = ui.row();
        pageHeader = header;
        header.setPadding(ui.dp(16), ui.dp(4), ui.dp(8), ui.dp(4));
        header.setMinimumHeight(ui.dp(56));
        header.setBackgroundColor(Ui.SURFACE);
        TextView heading = ui.text(title, 20, Ui.INK, false);
        // Only the brand title gets the dot mark. The content description is the plain title, so
        // screen readers do not announce the dot.
        if (title.equals("Вместе и точка")) {
            String mark = title + " ●";
            SpannableString spannable = new SpannableString(mark);
            // The span starts at title.length() + 1, past the space, so only the dot is recoloured
            // and shrunk: the 14-character title gives mark length 16 and the range 15 to 16.
            spannable.setSpan(new ForegroundColorSpan(Ui.ORANGE), title.length() + 1, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.65f), title.length() + 1, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            heading.setText(spannable);
            heading.setTextColor(Ui.ACCENT);
            heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            heading.setContentDescription(title);
        }
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Top-level pages get notification and message shortcuts plus the bottom bar. Nested pages
        // get a back button inserted at index 0, before the title.
        if (navigation) {
            ImageButton notifications = ui.icon("bell", "Уведомления", this::showNotifications);
            notifications.setContentDescription("Уведомления");
            header.addView(notifications, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
            ImageButton chats = ui.icon("message", "Сообщения", () -> showChats("", ""));
            chats.setContentDescription("Сообщения");
            header.addView(chats, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        } else {
            ImageButton back = ui.icon("back", "Назад", this::onBackPressed);
            back.setContentDescription("Назад");
            header.addView(back, 0, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        }
        root.addView(header);
        // fillViewport lets short content stretch to the full height; pageBody is a FrameLayout so
        // a floating create button can sit over the scroll view.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = ui.column();
        content.setPadding(0, ui.dp(8), 0, ui.dp(12));
        scroll.addView(content);
        pageBody = new FrameLayout(this);
        pageBody.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(pageBody, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The bottom bar is added after the body, which has weight 1, so it stays pinned below it.
        if (navigation) addNavigation();
        setContentView(root);
    }

    /**
     * Builds the five-tab bottom bar. With a font scale at or above the large-text threshold,
     * unselected labels are hidden and the selected item gets weight 2 against 1, so the five
     * items split the width 2:1:1:1:1.
     */
    private void addNavigation() {
        boolean largeText = getResources().getConfiguration().fontScale >= AppConfig.Accessibility.LARGE_TEXT_THRESHOLD;
        navigation = ui.row();
        navigation.setBackgroundColor(Ui.SURFACE);
        navigation.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4));
        String[] keys = {"activities", "discover", "record", "communities", "profile"};
        String[] names = {"Лента", "Рядом", "Запись", "Клубы", "Профиль"};
        String[] symbols = {"feed", "compass", "record", "people", "person"};
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            int color = key.equals(selected) ? Ui.ACCENT : Ui.MUTED;
            LinearLayout item = ui.column();
            item.setGravity(Gravity.CENTER);
            ImageView iconView = new ImageView(this);
            // The record icon is always orange; the other icons follow the selected or muted
            // colour.
            iconView.setImageDrawable(new SymbolDrawable(symbols[i], key.equals("record") ? Ui.ORANGE : color));
            iconView.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4));
            iconView.setBackgroundColor(Color.TRANSPARENT);
            item.addView(iconView, new LinearLayout.LayoutParams(ui.dp(56), ui.dp(32)));
            TextView label = ui.text(names[i], 12, color, key.equals(selected));
            label.setGravity(Gravity.CENTER);
            label.setVisibility(largeText && !key.equals(selected) ? View.GONE : View.VISIBLE);
            item.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            item.setMinimumHeight(ui.dp(56));
            item.setSelected(key.equals(selected));
            item.setFocusable(true);
            // The item is a single accessible element; its icon and label are hidden from
            // accessibility so the item's own description is read once.
            item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.setContentDescription(key.equals("record") ? "Записать тренировку" : names[i]);
            // A tab tap clears the back stack and currentScreen, so the tab starts a fresh history
            // and rememberScreen pushes nothing for the screen it leaves.
            item.setOnClickListener(v -> {
                history.clear();
                currentScreen = null;
                selected = key;
                showSelected();
            });
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18005BFF), ui.background(Ui.SURFACE, 16), null));
            navigation.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, largeText && key.equals(selected) ? 2 : 1));
        }
        root.addView(navigation);
    }

    /**
     * Signed-out landing. It first stops account-bound background work (notification and upload
     * jobs, posted notifications, the recording service) and forgets navigation and any stored
     * code challenge, so a restart opens this form rather than the code form.
     */
    private void renderLogin() {
        NotificationDeliveryJobService.cancel(this);
        NotificationDeliveryJobService.clearPostedNotifications(this);
        TrackUploadJobService.cancel(this);
        stopService(new Intent(this, RecordingService.class));
        history.clear();
        currentScreen = null;
        restoredScreenKey = null;
        getSharedPreferences("account", MODE_PRIVATE).edit()
                .remove("challengeId")
                .remove("phone")
                .remove("challengeExpires")
                .apply();
        LinearLayout form = createAuthPage(false);
        ui.space(form, 20);
        form.addView(new AuthHeroView(this, ui), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(144)));
        ui.space(form, 20);
        TextView heading = ui.text("В своём темпе.\nВ своей компании.", 30, Ui.INK, true);
        heading.setAccessibilityHeading(true);
        form.addView(heading);
        form.addView(ui.text("Бегайте, катайтесь и находите своих людей рядом.", 15, Ui.MUTED, false));
        ui.space(form, 20);
        form.addView(ui.text("Начнём знакомство", 20, Ui.INK, true));
        form.addView(ui.text("Вход и регистрация по номеру телефона", 14, Ui.MUTED, false));
        // The hint appears only while an entry link is waiting; openPendingEntry opens it after
        // sign-in.
        if (entryLinks != null && entryLinks.read() != null) {
            form.addView(ui.text("После входа вернёмся к выбранной записи", 14, Ui.MUTED, false));
        }
        EditText phone = ui.field("Телефон", "+7");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
        phone.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phone.setId(R.id.auth_phone);
        form.addView(ui.input(phone));
        // The number is normalized before sending, but renderCode receives and stores the raw text
        // the user typed, which the code form shows.
        Button request = ui.button("Получить код", Ui.BLUE, () -> api.request("POST", "/auth/request-code",
                object("phone", normalizePhone(phone.getText().toString())),
                callback(response -> renderCode(response.optString("challengeId"), phone.getText().toString()))));
        form.addView(request);
        // The keyboard's Done action triggers the same request as the button.
        phone.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                request.performClick();
                return true;
            }
            return false;
        });
        // The provider list loads in the background; the extra checks skip adding a button if the
        // user has signed in meanwhile or this page is no longer shown.
        int version = screenVersion;
        api.request("GET", "/auth/providers", null, callback(providers -> {
            if (version != MainActivity.this.screenVersion || api.hasSession()) return;
            JSONArray items = providers.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject provider = items.optJSONObject(i);
                // Only a provider with id "telegram" marked available adds a button; other
                // providers are ignored.
                if (provider.optString("id").equals("telegram") && provider.optBoolean("available")) {
                    form.addView(ui.button("Войти через Telegram", Color.WHITE, () -> telegramAuth.start(false)));
                }
            }
        }));
    }

    /**
     * Keeps only digits and "+", then rewrites 11-digit numbers starting with 8 or 7 into +7 form:
     * "8 (900) 000-00-00" becomes "89000000000" and then "+79000000000", and "79000000000" gains a
     * leading "+". Other values, including ones already starting with "+", pass through as
     * cleaned.
     */
    private String normalizePhone(String phone) {
        String value = phone.replaceAll("[^0-9+]", "");
        if (value.length() == 11 && value.startsWith("8")) return "+7" + value.substring(1);
        if (value.length() == 11 && value.startsWith("7")) return "+" + value;
        return value;
    }

    /**
     * Stores the challenge with a 300000 ms (five-minute) expiry, so onCreate can reopen this form
     * after a restart, then builds the code entry.
     */
    private void renderCode(String challengeId, String phone) {
        getSharedPreferences("account", MODE_PRIVATE).edit()
                .putString("challengeId", challengeId)
                .putString("phone", phone)
                .putLong("challengeExpires", System.currentTimeMillis() + 300_000L)
                .apply();
        LinearLayout form = createAuthPage(true);
        ui.space(form, 32);
        LinearLayout envelope = ui.column();
        envelope.setGravity(Gravity.CENTER);
        envelope.setBackground(ui.background(Ui.TINT, 20));
        ImageView image = new ImageView(this);
        image.setImageDrawable(new SymbolDrawable("message", Ui.ACCENT));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        envelope.addView(image, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)));
        form.addView(envelope, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)));
        ui.space(form, 24);
        TextView heading = ui.text("Код входа", 30, Ui.INK, true);
        heading.setAccessibilityHeading(true);
        form.addView(heading);
        form.addView(ui.text("Для номера " + phone, 16, Ui.MUTED, false));
        ui.space(form, 16);
        EditText code = ui.field("Код", "");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setTextSize(26);
        code.setLetterSpacing(0.18f);
        code.setGravity(Gravity.CENTER);
        code.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        code.setAutofillHints("smsOTPCode");
        code.setId(R.id.auth_code);
        form.addView(ui.input(code));
        // The session is saved before openAccount, which needs the user id to open per-account
        // stores and caches.
        Button verify = ui.button("Продолжить", Ui.BLUE, () -> api.request("POST", "/auth/verify-code",
                object("challengeId", challengeId, "code", code.getText().toString()), callback(response -> {
                    api.saveSession(response);
                    openAccount();
                })));
        form.addView(verify);
        code.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                verify.performClick();
                return true;
            }
            return false;
        });
        ui.space(form, 8);
        // Asking for a new code re-renders this form with the new challenge id, which also
        // restarts the five-minute window.
        form.addView(ui.button("Получить новый код", Color.WHITE, () -> api.request("POST", "/auth/request-code",
                object("phone", normalizePhone(phone)), callback(response -> renderCode(response.optString("challengeId"), phone)))));
        form.addView(ui.button("Изменить телефон", Color.WHITE, this::renderLogin));
    }

    /**
     * Reuses page() for teardown and versioning but hides its header and draws its own brand row.
     * The form is the screen width minus 48 dp, capped at 480 dp: a 360 dp wide screen gives 312
     * dp.
     */
    private LinearLayout createAuthPage(boolean back) {
        page("Вместе и точка", false);
        pageHeader.setVisibility(View.GONE);
        root.setBackgroundColor(Ui.SURFACE);
        // Focus goes to the root so the phone or code field does not receive initial focus when
        // the form appears.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        content.setPadding(ui.dp(24), ui.dp(20), ui.dp(24), ui.dp(24));
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout form = ui.column();
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - ui.dp(48), ui.dp(480));
        content.addView(form, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout brand = ui.row();
        if (back) brand.addView(ui.icon("back", "Изменить телефон", this::renderLogin), new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        String mark = "Вместе и точка ●";
        String source = "Вместе и точка";
        SpannableString spannable = new SpannableString(mark);
        spannable.setSpan(new ForegroundColorSpan(Ui.ORANGE), source.length() + 1, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.65f), source.length() + 1, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView heading = ui.text("", 20, Ui.ACCENT, true);
        heading.setText(spannable);
        heading.setContentDescription(source);
        brand.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        form.addView(brand);
        return form;
    }

    /**
     * "publish" is set while a track is being saved and maps back to the recorder. Without a
     * session every tab leads to login; tabs without their own case, such as activities and
     * communities, render as collections.
     */
    private void showSelected() {
        if (selected.equals("publish")) selected = "record";
        if (!api.hasSession()) {
            renderLogin();
            return;
        }
        switch (selected) {
            case "record": renderRecorder(); break;
            case "discover": showDiscover(); break;
            case "profile": showProfile(); break;
            default: showCollection(selected); break;
        }
    }




    /**
     * Any kind not listed falls back to the nearby title.
     */
    private String title(String kind) {
        switch (kind) {
            case "lost":
                return "Поиск велосипедов";
            case "routes":
                return "Маршруты";
            case "places":
                return "Места";
            case "activities":
            case "posts":
                return "Вместе и точка";
            case "communities":
                return "Сообщества";
            case "bikes":
                return "Мои велосипеды";
            case "events":
                return "Совместные тренировки";
            case "listings":
                return "Барахолка";
            default:
                return "Рядом";
        }
    }

    private void showCollection(String kind) {
        showCollection(kind, false);
    }

    private void showCollection(String kind, boolean ownOnly) {
        // The key encodes kind and ownOnly so restoreScreen can rebuild the screen, e.g.
        // "collection:routes:true" for the user's own routes.
        rememberScreen("collection:" + kind + ":" + ownOnly, () -> showCollection(kind, ownOnly));
        page(ownOnly ? "Мои · " + title(kind) : title(kind), true);
        visibleKind = kind;
        FloatingActionButton create = addCreateButton(kind);
        // When the city is not in the catalog, the list falls back to a fixed time zone.
        CityCatalog.City city = cities.findById(cityId);
        CatalogScreenView catalog = new CatalogScreenView(
                this,
                ui,
                api,
                kind,
                cityId,
                city == null ? "Europe/Kaliningrad" : city.timeZone(),
                ownOnly,
                new CatalogScreenView.Host() {
                    @Override
                    public void renderEntry(LinearLayout parent, JSONObject entry) {
                        addEntryCardTo(parent, entry, kind);
                    }

                    @Override
                    public void searchEverywhere() {
                        showGlobalSearch();
                    }

                    @Override
                    public void searchVisibilityChanged(boolean expanded) {
                        // The create button hides while the catalog's search is expanded, so it
                        // does not cover the search results.
                        create.setVisibility(expanded ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void requireLogin() {
                        // Resetting the tab means the feed opens after the next sign-in.
                        selected = "activities";
                        renderLogin();
                    }
                });
        LinearLayout toolbar = ui.row();
        toolbar.setPadding(ui.dp(8), 0, ui.dp(8), 0);
        toolbar.setBackgroundColor(Ui.SURFACE);
        // Activities and posts share one screen with two tabs. Picking the other tab calls
        // showCollection again, which builds a new page and pushes this one onto history.
        if (kind.equals("activities") || kind.equals("posts")) {
            boolean largeText = getResources().getConfiguration().fontScale >= AppConfig.Accessibility.LARGE_TEXT_THRESHOLD;
            TabLayout tabs = new TabLayout(this);
            tabs.setBackgroundColor(Ui.SURFACE);
            tabs.setTabMode(largeText ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            tabs.setTabTextColors(Ui.MUTED, Ui.ACCENT);
            tabs.setSelectedTabIndicatorColor(Ui.ACCENT);
            tabs.setTabRippleColor(ColorStateList.valueOf(0x18005BFF));
            String[] labels = {"Тренировки", "Публикации"};
            for (int index = 0; index < labels.length; index++) {
                TextView custom = ui.text(labels[index], 14,
                        index == (kind.equals("activities") ? 0 : 1) ? Ui.ACCENT : Ui.MUTED, true);
                custom.setGravity(Gravity.CENTER);
                custom.setMaxLines(1);
                custom.setPadding(0, ui.dp(12), 0, ui.dp(12));
                // The tab that matches the current kind is added as selected. The listener is
                // attached only after the loop, so this preselection does not trigger a rebuild.
                tabs.addTab(tabs.newTab().setText(labels[index]).setCustomView(custom),
                        index == (kind.equals("activities") ? 0 : 1));
            }
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    showCollection(tab.getPosition() == 0 ? "activities" : "posts");
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            toolbar.addView(tabs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            // Other kinds get an empty weighted spacer, so the catalog controls stay at the right
            // edge.
            toolbar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        }
        toolbar.addView(catalog.takeControls(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(toolbar);
        // The catalog view supplies its own controls for the toolbar through takeControls, and its
        // list goes below.
        content.addView(catalog);
        // Let the final feed entry move above the create button.
        content.setPadding(0, 0, 0, ui.dp(88));
    }

    /**
     * For the feed kinds the user picks recording, which showEditor redirects to the recorder, or
     * a text post; other kinds open their editor directly.
     */
    private FloatingActionButton addCreateButton(String kind) {
        FloatingActionButton create = new FloatingActionButton(this);
        create.setImageDrawable(new SymbolDrawable("plus", Color.WHITE));
        create.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        create.setBackgroundTintList(ColorStateList.valueOf(Ui.BLUE));
        create.setShapeAppearanceModel(create.getShapeAppearanceModel()
                .withCornerSize(ui.dp(28)));
        create.setContentDescription("Создать публикацию");
        create.setOnClickListener(button -> {
            if (kind.equals("activities") || kind.equals("posts")) {
                String[] choices = {"Записать тренировку", "Написать публикацию"};
                new AlertDialog.Builder(this).setItems(choices,
                                (dialog, choice) -> showEditor(choice == 0 ? "activities" : "posts"))
                        .show();
            } else {
                showEditor(kind);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ui.dp(56), ui.dp(56), Gravity.END | Gravity.BOTTOM);
        params.setMargins(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        pageBody.addView(create, params);
        return create;
    }

    /**
     * Builds the actions from ownership and server permissions. With no permissions object an
     * owner may edit and delete; lost notices are never edited from here; a non-owner may edit
     * only an event whose permissions grant canEdit. GPX export appears only for routes and
     * activities that carry points.
     */
    private void showEntryMenu(View anchor, JSONObject entry, String kind) {
        PopupMenu menu = new PopupMenu(this, anchor);
        JSONObject permissions = entry.optJSONObject("permissions");
        JSONObject details = entry.optJSONObject("details");
        boolean own = entry.optString("ownerId").equals(api.getUserId());
        addEntryMenuAction(menu, "Поделиться ссылкой", () -> shareEntryLink(entry));
        if (!kind.equals("bikes")) {
            addEntryMenuAction(menu, "Отправить в чат", () -> chooseEntryRecipient(entry));
        }
        boolean ownContent = own && !kind.equals("lost") &&
                (permissions == null || permissions.optBoolean("canEdit"));
        boolean grantedEvent = !own && kind.equals("events") &&
                permissions != null && permissions.optBoolean("canEdit");
        if (ownContent || grantedEvent)
            addEntryMenuAction(menu, "Редактировать",
                    () -> showEditor(kind, entry));
        if (own && (permissions == null || permissions.optBoolean("canDelete")))
            addEntryMenuAction(menu, "Удалить", () -> confirmEntryDeletion(entry, kind));
        if ((kind.equals("routes") || kind.equals("activities")) && details != null &&
                details.optJSONArray("points") != null)
            addEntryMenuAction(menu, "Экспорт GPX", () -> requestEntryGpxExport(entry));
        addEntryMenuAction(menu, "Пожаловаться", () -> report(entry.optString("id")));
        menu.show();
    }

    private void addEntryMenuAction(PopupMenu menu, String title, Runnable action) {
        menu.getMenu().add(title).setOnMenuItemClickListener(item -> {
            action.run();
            return true;
        });
    }

    /**
     * Shares the public URL for the entry id through the system chooser.
     */
    private void shareEntryLink(JSONObject entry) {
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,
                        EntryLinkStore.publicUrl(entry.optString("id")));
        startActivity(Intent.createChooser(share, "Поделиться"));
    }

    /**
     * The chosen person opens a chat with the entry id as its context.
     */
    private void chooseEntryRecipient(JSONObject entry) {
        PersonPickerDialog.show(this, ui, api,
                recipient -> showChats(recipient, entry.optString("id")), this::renderLogin);
    }

    /**
     * The entry and account are written to preferences before the system picker opens, so
     * exportGpx can find them even if the activity is recreated meanwhile, and can refuse when the
     * account has changed.
     */
    private void requestEntryGpxExport(JSONObject entry) {
        getSharedPreferences("gpx-export", MODE_PRIVATE).edit()
                .putString("accountId", api.getUserId())
                .putString("entryId", entry.optString("id")).apply();
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/gpx+xml")
                .putExtra(Intent.EXTRA_TITLE, "vmeste-route.gpx")
                .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_GPX_EXPORT);
    }

    /**
     * The kind doubles as the endpoint path, e.g. DELETE /routes/<id>; on success the selected tab
     * is redrawn.
     */
    private void confirmEntryDeletion(JSONObject entry, String kind) {
        new AlertDialog.Builder(this).setTitle("Удалить публикацию?")
                .setMessage("Публикация исчезнет из ленты. Это действие нельзя отменить.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> api.request("DELETE",
                        "/" + kind + "/" + entry.optString("id"), null, callback(response -> showSelected()))).show();
    }

    private void addEntryCard(JSONObject entry, String kind) {
        addEntryCardTo(content, entry, kind);
    }

    /**
     * Feed kinds get a DeferredFeedCardView, given a factory that builds the full
     * EntryFeedCardView with the entry's city name and time zone. Other kinds get a compact card
     * built inline here.
     */
    private void addEntryCardTo(LinearLayout parent, JSONObject entry, String kind) {
        if (kind.equals("activities") || kind.equals("posts")) {
            parent.addView(new DeferredFeedCardView(this, ui, () -> {
                CityCatalog.City city = cities.findById(entry.optString("cityId"));
                return new EntryFeedCardView(this, ui, api, entry,
                        cities.getName(entry.optString("cityId")),
                        city == null ? "Europe/Kaliningrad" : city.timeZone(),
                        new EntryFeedCardView.Host() {
                    @Override
                    public void open() {
                        showDetail(entry, kind);
                    }

                    @Override
                    public void openAuthor() {
                        showPerson(entry.optString("ownerId"),
                                entry.optString("ownerName"));
                    }

                    @Override
                    public void showMenu(View anchor) {
                        showEntryMenu(anchor, entry, kind);
                    }

                    @Override
                    public void openComments() {
                        showDiscussion(entry.optString("id"), false);
                    }

                    @Override
                    public void requireLogin() {
                        renderLogin();
                    }
                });
            }));
            return;
        }
        LinearLayout card = ui.card();
        parent.addView(card);
        JSONObject details = entry.optJSONObject("details");
        LinearLayout top = ui.row();
        String type = entry.optString("sport");
        // The header reads sport then city, e.g. sport "ride" gives "Велосипед · <city name>";
        // other sports show the city alone.
        top.addView(ui.text(
                (type.equals("ride") ? "Велосипед · " : type.equals("run") ? "Бег · " : "")
                        + cities.getName(entry.optString("cityId")),
                12, Ui.MUTED, false), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The icon is built with an empty action and the listener is replaced, so the menu can
        // anchor to the view that was actually clicked.
        ImageButton overflow = ui.icon("more", "Меню публикации", () -> {
        });
        overflow.setOnClickListener(view -> showEntryMenu(view, entry, kind));
        top.addView(overflow, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        card.addView(top);
        TextView title = ui.text(entry.optString("title"), 18, Ui.INK, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setOnClickListener(view -> showDetail(entry, kind));
        card.addView(title);
        if (!entry.optString("ownerName").isEmpty()) {
            TextView owner = ui.text(entry.optString("ownerName"), 13, Ui.MUTED, false);
            owner.setMinimumHeight(ui.dp(48));
            owner.setGravity(Gravity.CENTER_VERTICAL);
            owner.setOnClickListener(view -> showPerson(entry.optString("ownerId"),
                    entry.optString("ownerName")));
            card.addView(owner);
        }
        if (details != null && details.optJSONArray("mediaIds") != null &&
                details.optJSONArray("mediaIds").length() > 0) {
            card.addView(new ActivityCarouselView(this, ui, api, null,
                    details.optJSONArray("mediaIds"), false,
                    () -> showDetail(entry, kind)));
        }
        if (!entry.optString("description").isEmpty()) {
            TextView description = ui.text(entry.optString("description"), 14, Ui.INK, false);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(description);
        }
        if (kind.equals("listings") && details != null)
            card.addView(ui.text(details.optString("price", "0") + " ₽", 20, Ui.INK, true));
        if (kind.equals("events") && details != null) {
            card.addView(ui.text(formatDate(details.optString("startsAt")), 14, Ui.ACCENT, true));
            card.addView(ui.text(details.optString("meetingPoint"), 13, Ui.MUTED, false));
        }
        card.setOnClickListener(view -> showDetail(entry, kind));
        card.addView(ui.button("Открыть", Color.WHITE, () -> showDetail(entry, kind)));
    }

    /**
     * Besides the two shortcut buttons, the screen is one GeoCatalogView for the profile city; its
     * host methods open entries, editors, GPX import or the location prompt.
     */
    private void showDiscover() {
        rememberScreen("discover", this::showDiscover);
        page("Рядом", true);
        LinearLayout actions = ui.row();
        actions.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        ui.separateRow(actions);
        actions.addView(ui.button("Список встреч", Color.WHITE,
                        () -> showCollection("events")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(ui.button("Барахолка", Color.WHITE,
                        () -> showCollection("listings")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(actions);
        content.addView(new GeoCatalogView(this, ui, api, cities.findById(cityId),
                new GeoCatalogView.Host() {
                    @Override
                    public void openEntry(JSONObject entry) {
                        showDetail(entry, entry.optString("kind"));
                    }

                    @Override
                    public void requireLogin() {
                        renderLogin();
                    }

                    @Override
                    public void create(String kind) {
                        showEditor(kind);
                    }

                    @Override
                    public void importGpx() {
                        chooseGpxImport();
                    }

                    // The map's continuation is stored and run from onRequestPermissionsResult
                    // whatever the user chose, so the map itself must check whether access was
                    // granted.
                    @Override
                    public void requestLocationPermission(Runnable result) {
                        pendingMapPermission = result;
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_MAP_LOCATION);
                    }
                }));
    }

    /**
     * A planned route opens the route editor first, so the parsed points have an editor to land in
     * when readGpxFile finishes. A completed activity goes straight to the picker and later to the
     * import form.
     */
    private void chooseGpxImport() {
        String[] choices = {"Запланированный маршрут", "Выполненная тренировка"};
        new AlertDialog.Builder(this).setTitle("Что импортируем из GPX?")
                .setItems(choices, (dialog, choice) -> {
                    if (choice == 0) showEditor("routes");
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .setType("*/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), choice == 0 ? REQUEST_GPX_ROUTE : REQUEST_GPX_ACTIVITY);
                }).show();
    }

    /**
     * Search results are drawn with the regular entry cards, using each result's own kind.
     */
    private void showGlobalSearch() {
        rememberScreen("search", this::showGlobalSearch);
        page("Поиск", false);
        content.addView(new GlobalSearchView(this, ui, api, new GlobalSearchView.Host() {
            @Override
            public void renderEntry(LinearLayout parent, JSONObject entry) {
                addEntryCardTo(parent, entry, entry.optString("kind"));
            }

            @Override
            public void openPerson(String identifier, String fallbackName) {
                showPerson(identifier, fallbackName);
            }

            @Override
            public void requireLogin() {
                renderLogin();
            }
        }));
    }

    /**
     * Reloads the cached profile before drawing, so changes saved by other screens show up; an
     * unreadable cache keeps the in-memory profile.
     */
    private void showProfile() {
        SharedPreferences saved = getSharedPreferences("profile-" + api.getUserId(), MODE_PRIVATE);
        String cached = saved.getString("json", "");
        if (!cached.isEmpty()) {
            try {
                profile = new JSONObject(cached);
                cityId = profile.optString("cityId", cityId);
            } catch (JSONException exception) {
                Log.e("VmesteProfile", "Cannot read confirmed profile"
                        + " account=" + api.getUserId(), exception);
            }
        }
        rememberScreen("profile", this::showProfile);
        page("Профиль", true);
        content.addView(new ProfileOverviewView(this, ui, api, profile,
                cities.getName(cityId), this::openProfileAction));
        // A pending GPX import draft adds a card to resume it.
        if (GpxImportView.hasDraft(this, api)) {
            LinearLayout card = ui.card();
            card.addView(ui.button("Продолжить импорт тренировки", Color.WHITE, this::restoreGpxImport));
            content.addView(card);
        }
    }

    /**
     * Edits name, photo and profile fields. Photo changes leave through the document picker and
     * come back in onActivityResult.
     */
    private void showProfileEditor() {
        rememberScreen("edit-profile", this::showProfileEditor);
        page("Изменить профиль", false);
        LinearLayout details = ui.card();
        content.addView(details);
        LinearLayout heading = ui.row();
        heading.addView(new AvatarView(this, ui, api, profile.optString("name"),
                profile.optString("avatarMediaId"), 72));
        TextView name = ui.text(profile.optString("name", "Участник"), 24, Ui.INK, true);
        name.setPadding(ui.dp(16), 0, 0, 0);
        heading.addView(name, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        details.addView(heading);
        details.addView(ui.button("Изменить фото профиля", Color.WHITE, () -> {
            // The account is recorded before the picker opens, so the result is ignored if a
            // different account is signed in when it returns.
            getSharedPreferences("avatar-picker", MODE_PRIVATE).edit()
                    .putString("accountId", api.getUserId()).apply();
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_AVATAR);
        }));
        // Removal sends JSON null for avatarMediaId, then caches the returned profile and shows
        // it.
        if (!profile.isNull("avatarMediaId") && !profile.optString("avatarMediaId").isEmpty()) {
            details.addView(ui.button("Удалить фото профиля", Color.WHITE, () -> api.request("PATCH",
                    "/me", object("avatarMediaId", JSONObject.NULL), callback(response -> {
                        profile = response;
                        cacheProfile();
                        showProfile();
                    }))));
        }
        // Captured so saved() below returns to the profile only while this editor is still
        // displayed.
        int version = screenVersion;
        details.addView(new ProfileFieldsView(this, ui, api, profile,
                cities.getName(cityId), new ProfileFieldsView.Host() {
            @Override
            public void chooseCity() {
                MainActivity.this.chooseCity();
            }

            @Override
            public void requireLogin() {
                renderLogin();
            }

            @Override
            public void saved(JSONObject update) {
                profile = update;
                cacheProfile();
                // Only return to the profile if the user is still on this editor screen
                if (version == screenVersion && !isFinishing() && !isDestroyed()) {
                    showProfile();
                }
            }
        }));
    }

    /**
     * Maps profile menu actions to screens. An unknown action throws, so each action
     * ProfileOverviewView reports needs a case here.
     */
    private void openProfileAction(String action) {
        switch (action) {
            case "edit" -> showProfileEditor();
            case "city" -> chooseCity();
            case "activities" -> showCollection("activities", true);
            case "routes" -> showCollection("routes", true);
            case "events" -> showCollection("events", true);
            case "listings" -> showCollection("listings", true);
            case "bikes" -> showCollection("bikes");
            case "saved" -> showSavedEntries();
            case "drafts" -> showDrafts();
            case "people" -> showPeople();
            case "notifications" -> showNotificationSettings();
            case "privacy" -> showPrivacySettings();
            case "appearance" -> showAppSettings();
            case "blocked" -> showBlockedUsers();
            case "auth" -> showAuthMethods();
            case "gpx" -> chooseGpxImport();
            case "invitations" -> showInvitations();
            case "logout" -> logout();
            default -> throw new IllegalArgumentException("Unknown profile action=" + action);
        }
    }

    private void logout() {
        // Logging out is refused while a track is recording.
        if (tracks.findActive() != null && tracks.findActive().state().equals("recording")) {
            Toast.makeText(this, "Сначала завершите запись тренировки",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Local sign-out happens only after the server confirms. On an ordinary failure the
        // callback shows its dialog and the user stays signed in.
        api.request("POST", "/auth/logout", object(), callback(response -> {
            TrackUploadJobService.cancel(this);
            NotificationDeliveryJobService.cancel(this);
            api.clearSession();
            telegramAuth.cancel();
            renderLogin();
        }));
    }

    /**
     * Shows at most 40 matching cities and searches again on every keystroke. Picking one PATCHes
     * the profile city.
     */
    private void chooseCity() {
        rememberScreen("city", this::chooseCity);
        page("Город", false);
        LinearLayout body = ui.card();
        content.addView(body);
        EditText query = ui.field("Поиск города", "");
        body.addView(query);
        LinearLayout list = ui.column();
        body.addView(list);
        Runnable refresh = () -> {
            list.removeAllViews();
            List<CityCatalog.City> matches = cities.search(query.getText().toString());
            for (int index = 0; index < Math.min(40, matches.size()); index++) {
                CityCatalog.City city = matches.get(index);
                list.addView(ui.button(city.toString(), Color.WHITE, () -> api.request("PATCH", "/me",
                        object("cityId", city.id()), callback(response -> {
                            profile = response;
                            cityId = city.id();
                            cacheProfile();
                            // If the picker was opened from the profile editor, back returns
                            // there, rebuilding the editor with the new city; otherwise the
                            // profile is shown.
                            Screen previous = history.peekLast();
                            if (previous != null && previous.key().equals("edit-profile")) {
                                onBackPressed();
                            } else {
                                showProfile();
                            }
                        }))));
            }
        };
        query.addTextChangedListener(watcher(refresh));
        refresh.run();
    }

    /**
     * Only onTextChanged runs the action, once per edit.
     */
    private TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                action.run();
            }

            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Each search clears the list before the request; the user's own account is skipped, and an
     * empty result shows a hint.
     */
    private void showPeople() {
        rememberScreen("people", this::showPeople);
        page("Найти людей", false);
        int version = screenVersion;
        LinearLayout query = ui.card();
        content.addView(query);
        EditText name = ui.field("Имя", "");
        query.addView(name);
        LinearLayout list = ui.column();
        content.addView(list);
        query.addView(ui.button("Найти", Ui.BLUE, () -> {
            list.removeAllViews();
            api.request("GET", "/users?query=" + Uri.encode(name.getText().toString()), null,
                    callback(response -> {
                        if (version != screenVersion) return;
                        JSONArray items = response.optJSONArray("items");
                        for (int index = 0; items != null && index < items.length(); index++) {
                            JSONObject other = items.optJSONObject(index);
                            if (other.optString("id").equals(api.getUserId())) continue;
                            LinearLayout card = ui.card();
                            card.addView(ui.text(other.optString("name"), 20, Ui.INK, true));
                            card.addView(ui.text(cities.getName(other.optString("cityId")),
                                    13, Ui.MUTED, false));
                            card.addView(ui.button("Открыть профиль", Color.WHITE, () ->
                                    showPerson(other.optString("id"),
                                            other.optString("name"))));
                            list.addView(card);
                        }
                        if (list.getChildCount() == 0) {
                            list.addView(ui.text("Никого не нашли", 16, Ui.MUTED, false));
                        }
                    }));
        }));
    }

    /**
     * Fetches the full entry from /<collection>/<id> and renders it below a page titled with the
     * summary's title. The restore runnable rebuilds from the id alone with a generic title,
     * because only the key survives, e.g. "entry:routes:<id>".
     */
    private void showDetail(JSONObject summary, String collection) {
        String entryId = summary.optString("id");
        rememberScreen("entry:" + collection + ":" + entryId,
                () -> showDetail(object("id", entryId, "title", "Публикация"),
                        collection));
        page(summary.optString("title"), false);
        int version = screenVersion;
        api.request("GET", "/" + collection + "/" + summary.optString("id"), null,
                callback(entry -> {
                    if (version != screenVersion) return;
                    addEntryDetail(entry, collection);
                }));
    }

    /**
     * Runs after an editor, lost form or import finishes. Clearing currentScreen keeps
     * showDetail's rememberScreen from pushing the finished form. A response with
     * publicationReceipt goes to the profile with a notice instead of the entry.
     */
    private void showPublicationResult(JSONObject entry, String collection) {
        if (currentScreen != null) {
            String returnKey = currentScreen.key();
            // Drop the finished editor and any stale copy of the entry from the back stack
            if (returnKey.startsWith("editor:")
                    || returnKey.startsWith("community-editor:")
                    || returnKey.startsWith("lost-form:")
                    || returnKey.equals("gpx-import")) {
                // Removes the form's key and any older copy of the resulting entry from history,
                // so back does not reopen the finished editor or a duplicate detail.
                String resultKey = "entry:" + collection + ":" + entry.optString("id");
                history.removeIf(item -> item.key().equals(returnKey)
                        || item.key().equals(resultKey));
                currentScreen = null;
            }
        }
        if (entry.optBoolean("publicationReceipt")) {
            selected = "profile";
            showProfile();
            toast("Сохранено. Доступ к публикации изменился");
            return;
        }
        showDetail(entry, collection);
    }

    /**
     * Fills the detail card from the full entry. The menu button is appended to pageHeader, so
     * this must run on a page built by page(). Owner actions change details in place and PATCH it
     * back.
     */
    private void addEntryDetail(JSONObject entry, String collection) {
        LinearLayout card = ui.card();
        content.addView(card);
        ImageButton entryMenu = ui.icon("more", "Меню публикации", () -> {
        });
        entryMenu.setOnClickListener(view -> showEntryMenu(view, entry, collection));
        pageHeader.addView(entryMenu, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        // Only routes, places and listings can be saved.
        if (List.of("routes", "places", "listings").contains(collection)) {
            card.addView(new SavedEntryButtonView(this, ui, api, entry.optString("id"),
                    this::renderLogin));
        }
        card.addView(ui.text(entry.optString("description"), 17, Ui.INK, false));
        JSONObject details = entry.optJSONObject("details");
        if (details != null) {
            JSONArray mediaIds = details.optJSONArray("mediaIds");
            if (mediaIds != null && mediaIds.length() > 0) {
                card.addView(new MediaGalleryView(this, ui, api, mediaIds));
            }
            if (collection.equals("events")) {
                card.addView(ui.text(formatDate(details.optString("startsAt")),
                        23, Ui.INK, true));
            }
            if (collection.equals("listings")) {
                card.addView(ui.text(details.optString("price") + " ₽",
                        28, Ui.INK, true));
                card.addView(ui.text(listingStatus(details.optString("status")),
                        14, Ui.MUTED, false));
            }
            if (collection.equals("lost") && details.optString("status").equals("recovered")) {
                card.addView(ui.text("Велосипед найден", 20, Ui.BLUE, true));
            }
            // Places show a zoomed map centred on their coordinates with that single point and
            // waypoints shown.
            if (collection.equals("places")) {
                GeographicMapView map = new GeographicMapView(this);
                map.setCenter(details.optDouble("latitude"), details.optDouble("longitude"), 15.0F);
                JSONArray point = new JSONArray();
                point.put(new JSONArray(List.<Number>of(details.optDouble("latitude"),
                        details.optDouble("longitude"), 0, 0)));
                map.setPoints(point, false);
                map.setShowWaypoints(true);
                card.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(260)));
            }
            // EntryFactsView receives a loader that fetches linked entries through /entries/<id>
            // and shows them by their kind.
            card.addView(new EntryFactsView(this, ui, api, collection, details, id ->
                    api.request("GET", "/entries/" + id, null, callback(linked ->
                            showDetail(linked, linked.optString("kind"))))));
            JSONArray points = details.optJSONArray("points");
            if (points != null && points.length() > 0) {
                GeographicMapView map = new GeographicMapView(this);
                map.setPoints(points);
                card.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(240)));
            }
            // Each of these fields is printed on its own line in this fixed order when it is not
            // empty.
            for (String field : List.of("brand", "model", "color", "serial", "publicBrand",
                    "publicModel", "publicColor", "lastSeen", "condition",
                    "meetingPoint", "rules")) {
                if (!details.optString(field).isEmpty()) {
                    card.addView(ui.text(details.optString(field), 16, Ui.INK, false));
                }
            }
        }
        // Events and communities have their own notification mute, scoped as "event" or
        // "community".
        if (collection.equals("events") || collection.equals("communities")) {
            card.addView(ui.button("Уведомления", Color.WHITE, () ->
                    NotificationMuteDialog.show(this, ui, api,
                            collection.equals("events") ? "event" : "community",
                            entry.optString("id"), this::renderLogin)));
        }
        if (collection.equals("communities")) addCommunityActions(card, entry);
        if (collection.equals("events")) {
            card.addView(new EventParticipationView(this, ui, api, entry,
                    new EventParticipationView.Host() {
                @Override
                public void requireLogin() {
                    renderLogin();
                }

                @Override
                public void openPerson(String userId, String name) {
                    showPerson(userId, name);
                }
            }));
        }
        if (!collection.equals("bikes")) {
            // Bikes have no reactions or comments. The last argument replaces the page with an
            // "unavailable" message.
            card.addView(new EntryReactionsView(this, ui, api, entry.optString("id"),
                    collection.equals("places"), this::renderLogin,
                    () -> {
                        page("Запись недоступна", false);
                        content.addView(ui.text("Запись недоступна", 20, Ui.INK, true));
                    }));
            card.addView(ui.button("Комментарии", Color.WHITE, () ->
                    showDiscussion(entry.optString("id"), false)));
        }
        if (!entry.optString("ownerId").equals(api.getUserId())) {
            // A non-owner viewing a lost bike that is not yet recovered gets the sighting label;
            // every other case gets "Написать автору".
            String title = collection.equals("lost") && (details == null || !details.optString("status")
                    .equals("recovered")) ? "Я видел этот велосипед"
                    : "Написать автору";
            card.addView(ui.button(title, Ui.BLUE,
                    () -> showChats(entry.optString("ownerId"), entry.optString("id"))));
        } else {
            if (collection.equals("listings")) {
                card.addView(ui.button("Зарезервировать", Color.WHITE, () -> {
                    try {
                        // JSONObject.put throws only for a null key or a non-finite number, so
                        // wrapping the exception marks a case not expected here.
                        details.put("status", "reserved");
                    } catch (Exception exception) {
                        throw new IllegalStateException(exception);
                    }
                    api.request("PATCH", "/listings/" + entry.optString("id"),
                            object("details", details), callback(updated ->
                                    showDetail(updated, collection)));
                }));
            }
            // Owners close a listing as sold or a lost notice as recovered by PATCHing the changed
            // status, then redraw the detail from the response.
            if (collection.equals("listings") || collection.equals("lost")) {
                card.addView(ui.button(collection.equals("lost") ? "Велосипед найден"
                                : "Отметить проданным", Ui.BLUE, () -> {
                    try {
                        details.put("status", collection.equals("lost")
                                ? "recovered" : "sold");
                    } catch (Exception exception) {
                        throw new IllegalStateException(exception);
                    }
                    api.request("PATCH", "/" + collection + "/" + entry.optString("id"),
                            object("details", details), callback(updated ->
                                    showDetail(updated, collection)));
                }));
            }
            // Owners report a bike missing from its own detail page.
            if (collection.equals("bikes")) {
                card.addView(ui.button("Сообщить о пропаже", Ui.ORANGE,
                        () -> showLostForm(entry)));
            }
        }
    }

    /**
     * Buttons depend on membership. Members get chat, content and members buttons, labelled as
     * management when any management permission is granted, plus leave unless they own it. A
     * pending request can be withdrawn, excluded users see a note, and others join or apply when
     * joinPolicy is "approval".
     */
    private void addCommunityActions(LinearLayout card, JSONObject entry) {
        int version = screenVersion; String id = entry.optString("id"); LinearLayout actions = ui.column(); card.addView(actions);
        api.request("GET", "/communities/" + id + "/membership", null, callback(response -> {
            if (version != screenVersion) return;
            boolean joined = response.optBoolean("joined");
            String status = response.optString("status");
            if (joined) {
                actions.addView(ui.button("Чат сообщества", Ui.BLUE, () -> showDiscussion(id, true)));
                actions.addView(ui.button("Публикации и встречи", Color.WHITE, () -> showCommunityContent(id)));
                actions.addView(ui.button(response.optBoolean("canManageMembers") || response.optBoolean("canReviewRequests") || response.optBoolean("canTransferOwnership") ? "Управление сообществом" : "Участники", Color.WHITE, () -> showCommunityManagement(id)));
                // Leaving and withdrawing both DELETE the join; afterwards the detail reloads only
                // if this screen is still shown.
                if (!response.optString("role").equals("owner")) actions.addView(ui.button("Покинуть сообщество", Color.WHITE, () -> new AlertDialog.Builder(this).setMessage("Покинуть сообщество?").setNegativeButton("Отмена", null).setPositiveButton("Покинуть", (dialog, button) -> api.request("DELETE", "/communities/" + id + "/join", null, callback(data -> { if (version == screenVersion) showDetail(entry, "communities"); }))).show()));
            } else if (status.equals("pending")) {
                actions.addView(ui.text("Заявка на вступление отправлена", 15, Ui.MUTED, false));
                actions.addView(ui.button("Отозвать заявку", Color.WHITE, () -> api.request("DELETE", "/communities/" + id + "/join", null, callback(data -> { if (version == screenVersion) showDetail(entry, "communities"); }))));
            } else if (status.equals("excluded")) {
                actions.addView(ui.text("Вы исключены из сообщества", 15, Ui.MUTED, false));
            } else actions.addView(ui.button(response.optString("joinPolicy").equals("approval") ? "Подать заявку" : "Вступить", Ui.BLUE, () -> api.request("POST", "/communities/" + id + "/join", object(), callback(data -> { if (version == screenVersion) showDetail(entry, "communities"); }))));
        }));
    }

    /**
     * CommunityManagementView's change callback reloads this screen, or goes to login if the
     * session was lost.
     */
    private void showCommunityManagement(String id) {
        rememberScreen("members:" + id, () -> showCommunityManagement(id));
        page("Участники сообщества", false);
        int version = screenVersion;
        api.request("GET", "/communities/" + id + "/membership", null, callback(membership -> {
            if (version != screenVersion) return;
            content.addView(new CommunityManagementView(this, ui, api, id, membership, () -> { if (api.hasSession()) showCommunityManagement(id); else { selected = "activities"; renderLogin(); } }));
        }));
    }

    private void showCommunityContent(String id) {
        rememberScreen("community-content:" + id, () -> showCommunityContent(id)); page("В сообществе", false);
        content.addView(new CommunityContentView(this, ui, api, id, new CommunityContentView.Host() {
            // A placeholder page is shown first, so the version check drops the load if the user
            // leaves before it completes.
            @Override public void openEntry(String entryId) { page("Публикация", false); int version = screenVersion; api.request("GET", "/entries/" + entryId, null, callback(entryValue -> { if (version == screenVersion) showDetail(entryValue, entryValue.optString("kind")); })); }
            @Override public void create(String kind, String communityId) { showEditor(kind, null, communityId); }
            @Override public void requireLogin() { MainActivity.this.renderLogin(); }
        }));
    }

    private void showDiscussion(String id, boolean community) { showDiscussion(id, community, ""); }

    /**
     * The nested comment id is kept only if it is 32 lowercase hex characters, else "". Community
     * chats open as a thread in the chat view instead of a comment list.
     */
    private void showDiscussion(String id, boolean community, String selectedNested) { selectedNested = selectedNested != null && selectedNested.matches("[a-f0-9]{32}") ? selectedNested : ""; String nested = selectedNested; rememberScreen("discussion:" + id + ":" + community + ":" + nested, () -> showDiscussion(id, community, nested));
        if (community) { page("Чат сообщества", false); showThread(id, "", true); return; }
        page("Комментарии", false);
        DiscussionView view = new DiscussionView(this, ui, api, id, nested, this::renderLogin);
        // The composer is pinned to root rather than scrolling with content.
        content.setPadding(0, 0, 0, ui.dp(12)); content.setBackgroundColor(Ui.SURFACE); content.addView(view); view.pinComposerTo(root);
    }

    /**
     * The reason is sent as typed, with the entry id as target.
     */
    private void report(String target){ EditText reason=ui.field("Причина жалобы", ""); new AlertDialog.Builder(this).setTitle("Пожаловаться").setView(reason).setNegativeButton("Отмена", null).setPositiveButton("Отправить", (d,w)->api.request("POST","/reports",object("targetId",target,"reason",reason.getText().toString()),callback(r->toast("Жалоба отправлена")))).show(); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    private void showChats(String peer, String context) {
        // An empty peer lists all conversations; otherwise the thread with that person opens, with
        // context holding an entry id or "".
        rememberScreen("chat:" + peer + ":" + context, () -> showChats(peer, context)); this.peer = peer; this.contextId = context; page(peer.isEmpty() ? "Сообщения" : "Переписка", false);
        int version = screenVersion; if (!peer.isEmpty()) { showThread(peer, context, false); return; }
        api.request("GET", "/messages", null, callback(data -> {
            if (screenVersion != version) return; JSONArray items = data.optJSONArray("items"); if (items == null || items.length() == 0) { LinearLayout hint = ui.card(); hint.addView(ui.text("Пока нет сообщений", 22, Ui.INK, true)); hint.addView(ui.button("Найти друзей", Ui.BLUE, MainActivity.this::showPeople)); content.addView(hint); }
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); LinearLayout card = ui.card(); LinearLayout line = ui.row();
                line.addView(new AvatarView(this, ui, api, item.optString("name"), item.optString("avatarMediaId"), 48));
                // Unread conversations add a count suffix, e.g. "<name>  ·  3 новых"; none when
                // unreadCount is 0.
                TextView open = ui.text(item.optString("name") + (item.optInt("unreadCount") > 0 ? "  ·  " + item.optInt("unreadCount") + " новых" : ""), 16, Ui.INK, true); open.setMinHeight(ui.dp(48)); open.setGravity(Gravity.CENTER_VERTICAL); line.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                ui.separateRow(line); card.setOnClickListener(v -> showChats(item.optString("id"), "")); card.setFocusable(true); card.addView(line); content.addView(card);
            }
        }));
    }

    /**
     * Builds a chat thread centred on the profile city, or fixed coordinates when the city is
     * unknown.
     */
    private void showThread(String peer, String context, boolean community) {
        CityCatalog.City city = cities.findById(cityId);
        ChatThreadView thread = new ChatThreadView(this, ui, api, peer, context, community, city == null ? 54.7104 : city.latitude(), city == null ? 20.5101 : city.longitude(), new ChatThreadView.Host() {
            @Override public void chooseImage(ImageAttachmentsView attachments) { imageTarget = attachments; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(attachments.getPendingMimeType()).addCategory(Intent.CATEGORY_OPENABLE), REQUEST_MEDIA); }
            @Override public void openEntry(String entryId) { api.request("GET", "/entries/" + entryId, null, callback(entry -> showDetail(entry, entry.optString("kind")))); }
            @Override public void openPerson(String personId, String personName) { MainActivity.this.showPerson(personId, personName); }
            @Override public void close() { if (!api.hasSession()) renderLogin(); else onBackPressed(); }
        });
        // Child 1 of root is the page body between the header and any bottom bar; swapping in the
        // thread lets it fill the remaining height instead of scrolling inside content.
        // imageTarget points at its attachments for REQUEST_MEDIA.
        root.removeViewAt(1); imageTarget = thread.getAttachments(); root.addView(thread, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void showBlockedUsers() {
        rememberScreen("blocks", this::showBlockedUsers);
        page("Заблокированные", false);
        content.addView(new BlockedUsersView(this, ui, api, this::renderLogin));
    }

    private void showSavedEntries() {
        rememberScreen("saved", this::showSavedEntries);
        page("Сохранённое", false);
        content.addView(new SavedEntriesView(this, ui, api, new SavedEntriesView.Host() {
            @Override public void renderEntry(LinearLayout item, JSONObject entry) { MainActivity.this.addEntryCardTo(item, entry, entry.optString("kind")); }
            @Override public void requireLogin() { MainActivity.this.renderLogin(); }
        }));
    }

    /**
     * Failures are only logged, so the settings already stored locally stay in use.
     */
    private void refreshPrivacyPreferences() {
        new PrivacyPreferences(this, api.getUserId()).refresh(api, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) { }
            @Override public void fail(String message) {
                Log.w("VmestePrivacy", "Privacy refresh unavailable; preserving confirmed account cache: " + message);
            }
        });
    }

    private void showAppSettings() {
        rememberScreen("app-settings", this::showAppSettings);
        page("Оформление и единицы", false);
        // Recreating the activity applies appearance changes through AppAppearance.beforeCreate.
        content.addView(new AppSettingsView(this, ui, () -> recreate()));
    }

    private void showPrivacySettings() {
        rememberScreen("privacy-settings", this::showPrivacySettings);
        page("Приватность", false);
        content.addView(new PrivacySettingsView(this, ui, api, cities.findById(cityId), new PrivacySettingsView.Host() {
            @Override public void requireLogin() { renderLogin(); }
            @Override public void saved() { toast("Настройки сохранены"); }
        }));
    }

    /**
     * Returns true at once when the settings are confirmed locally. Otherwise it takes over the
     * screen with a loading page, returns false and runs openForm itself once the refresh
     * succeeds, so callers return on false and the form never opens twice.
     */
    private boolean ensurePrivacyReady(Runnable openForm) {
        PrivacyPreferences privacy = new PrivacyPreferences(this, api.getUserId());
        if (privacy.hasConfirmedSettings()) return true;
        page("Настройки публикации", false);
        int version = screenVersion;
        content.addView(ui.text("Загружаем ваш выбор приватности", 17, Ui.MUTED, false));
        privacy.refresh(api, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) { if (version == screenVersion) openForm.run(); }
            @Override public void fail(String message) {
                if (version != screenVersion) return; content.removeAllViews();
                content.addView(ui.text("Не удалось загрузить настройки приватности. Запись на телефоне сохранена.", 17, Ui.MUTED, false));
                // The retry button runs openForm directly only when the settings became ready
                // meanwhile; otherwise the new refresh opens it.
                content.addView(ui.button("Повторить", Ui.BLUE, () -> { if (ensurePrivacyReady(openForm)) openForm.run(); }));
            }
            @Override public void fail(ApiClient.ApiException exception) {
                if (version == screenVersion && AuthSessionGuard.isExpiredSession(exception)) { api.clearSession(); renderLogin(); return; }
                fail(exception.getMessage());
            }
        });
        return false;
    }
    /**
     * City id used whenever a profile carries no cityId.
     */
    private static final String DEFAULT_CITY = "554234";

    /**
     * Lists local recordings, a GPX import draft, a profile draft and saved entry drafts, with one
     * card and resume action for each; when all four are empty it shows a hint instead.
     */
    private void showDrafts() { rememberScreen("drafts", this::showDrafts); page("Черновики и отправки", false);
        EntryDraftCatalog drafts = new EntryDraftCatalog(this, api.getUserId());
        List<EntryDraft> pending = drafts.list();
        List<TrackStore.Track> localRecordings = tracks.listLocalRecords();
        boolean gpxDraft = GpxImportView.hasDraft(this, api), profileDraft = ProfileFieldsView.hasDraft(this, api);
        if (pending.isEmpty() && localRecordings.isEmpty() && !gpxDraft && !profileDraft) {
            content.addView(ui.text("Здесь появятся черновики и тренировки, сохранённые на телефоне", 17, Ui.MUTED, false));
        }
        for (TrackStore.Track track : localRecordings) {
            LinearLayout card = ui.card(); content.addView(card);
            card.addView(ui.text(getLocalTrackTitle(track), 20, Ui.INK, true));
            // Labels by state; a queued track with a privacy change in progress shows that instead
            // of "waiting".
            String state = switch (track.state()) { case "paused" -> "На паузе"; case "queued" -> tracks.isPrivacyPending(track.id())
                    ? "Применяем «Только я»…" : "Ожидает отправки"; case "recording" -> "Идёт запись"; case "upload_blocked" -> "Требуется ваше действие"; default -> "Сохранена на телефоне"; };
            card.addView(ui.text(state + " · " + formatDuration(track.elapsedMillis()), 14, Ui.MUTED, false));
            // Ready tracks open the save form; every other state returns to the recorder.
            card.addView(ui.button("Открыть", Color.WHITE, () -> { selected = "record"; if (track.state().equals("ready")) showPublishTrack(track); else renderRecorder(); }));
        }
        if (gpxDraft) {
        LinearLayout card = ui.card(); content.addView(card); card.addView(ui.text("Тренировка из GPX", 20, Ui.INK, true));
        card.addView(ui.button("Продолжить", Color.WHITE, this::restoreGpxImport));
        }
        if (profileDraft) { LinearLayout card = ui.card(); content.addView(card); card.addView(ui.text("Изменения профиля", 20, Ui.INK, true));
        card.addView(ui.button("Продолжить", Color.WHITE, this::showProfile)); }
        for (EntryDraft draft : pending) {
        LinearLayout card = ui.card(); content.addView(card); card.addView(ui.text(draft.title(), 20, Ui.INK, true));
        card.addView(ui.text(EntryDraftCatalog.label(draft.kind()) + (draft.pending()
                ? " · Проверяем отправку" : " · Черновик"), 14, Ui.MUTED, false));
        card.addView(ui.button("Продолжить", Color.WHITE, () -> resumeDraft(draft)));
        // Drafts with a pending submission cannot be deleted from this screen.
        if (!draft.pending()) card.addView(ui.button("Удалить черновик", Color.WHITE, () -> new AlertDialog.Builder(this)
                .setTitle("Удалить черновик?").setMessage("Несохранённые изменения исчезнут с этого телефона.")
                .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (dialog, ignored) -> {
                    // After removal the list is rebuilt; a failure is logged and the list stays as
                    // it was.
                    try { drafts.remove(draft); showDrafts(); } catch (Exception error) {
                        Log.e("VmesteDrafts", "Cannot remove draft key=" + draft.key(), error);
                        toast("Не удалось удалить черновик"); }}).show()));
        }
    }

    /**
     * Reopens a draft in the matching editor. A lost notice uses the bike snapshot kept with the
     * draft, or loads the bike from the server when there is none.
     */
    private void resumeDraft(EntryDraft draft) {
        if (!draft.communityId().isEmpty()) {
            // Community drafts reopen in the editor of their community.
            showEditor(draft.kind(), null, draft.communityId());
            return;
        }
        if (draft.kind().equals("lost")) {
            JSONObject local = LostNoticeView.readDraftBike(this, api, draft.objectId());
            if (local != null) showLostForm(local);
            else { page("Поиск велосипеда", false); api.request("GET", "/bikes/" + draft.objectId(), null, callback(this::showLostForm)); }
        } else if (draft.objectId().isEmpty()) {
            showEditor(draft.kind(), null);
        } else {
            // Prefer the saved entry snapshot; otherwise load the entry from the server.
            try { if (!draft.sourceEntryJson().isEmpty()) {
                showEditor(draft.kind(), new JSONObject(draft.sourceEntryJson())); return; } }
            catch (JSONException unreadable) { Log.e("VmesteDrafts", "Cannot restore owner snapshot key=" + draft.key(), unreadable); }
            page("Черновик", false); api.request("GET", "/" + draft.kind() + "/" + draft.objectId(), null, callback(entry -> showEditor(draft.kind(), entry)));
        }
    }

    private void showNotificationSettings() {
        rememberScreen("notification-settings", this::showNotificationSettings);
        page("Уведомления", false);
        CityCatalog.City city = cities.findById(cityId);
        content.addView(new NotificationSettingsView(this, ui, api, cities, cityId,
                city == null ? 54.7104d : city.latitude(), city == null ? 20.5101d : city.longitude(),
                this::renderLogin, this::requestNotificationsPermission, () -> NotificationDeliveryJobService.schedule(this)));
    }

    private void showAuthMethods() { rememberScreen("auth-methods", this::showAuthMethods); page("Способы входа", false); content.addView(new AuthMethodsView(this, ui, api, telegramAuth, this::renderLogin)); }

    private void showInvitations() { rememberScreen("invitations", this::showInvitations); page("Приглашения", false);
        content.addView(new CommunityInvitationsView(this, ui, api, "", this::renderLogin, () -> {})); }

    /**
     * Android 13 (Tiramisu) made posting notifications a runtime permission. Below it, or once
     * granted, the job is scheduled at once; otherwise the prompt uses request code 31.
     */
    private void requestNotificationsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            NotificationDeliveryJobService.schedule(this);
        } else {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 31);
        }
    }

    /**
     * Lists notifications, each with an open button unless it is a moderation notice or marked as
     * not openable. After drawing, it POSTs an empty body to /notifications and ignores the
     * response.
     */
    private void showNotifications() { rememberScreen("notifications", this::showNotifications); page("Уведомления", false);
        int version = screenVersion;
        api.request("GET", "/notifications", null, callback(response -> {
            if (version != screenVersion) return;
            JSONArray notifications = response.optJSONArray("items");
            if (notifications == null || notifications.length() == 0) { LinearLayout empty = ui.card(); empty.addView(ui.text("Пока нет уведомлений", 22, Ui.INK, true)); content.addView(empty); }
            for (int i = 0; notifications != null && i < notifications.length(); i++) {
                JSONObject n = notifications.optJSONObject(i); LinearLayout card = ui.card(); card.addView(ui.text(n.optString("body"), 16, Ui.INK, false));
                // Opening checks the comment case first, then user targets, and otherwise loads
                // the entry to show it by its kind.
                if (!n.optString("category").equals("moderation") && n.optBoolean("canOpenTarget", true)) card.addView(ui.button("Открыть", Color.WHITE, () -> { if (n.optString("category").equals("comments") && n.optString("targetKind").equals("entry")) showDiscussion(n.optString("targetId"), false, n.isNull("commentId") ? "" : n.optString("commentId")); else if (n.optString("targetKind").equals("user")) showChats(n.optString("targetId"), ""); else api.request("GET", "/entries/" + n.optString("targetId"), null, callback(entry -> showDetail(entry, entry.optString("kind")))); }));
                content.addView(card);
            }
            api.request("POST", "/notifications", object(), callback(ignored -> {}));
        }));
    }

    /**
     * Adds a label and a 48 dp spinner over the given values to parent and returns it.
     */
    private Spinner spinner(LinearLayout parent, String label, String[] values) { parent.addView(ui.text(label, 13, Ui.MUTED, false)); Spinner spinner = new Spinner(this);
        spinner.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values)); parent.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(48))); return spinner; }

    /**
     * Activities are created by recording, so they open the recorder; lost notices start from a
     * bike, so the bikes list opens with a hint.
     */
    private void showEditor(String kind) {
        if (kind.equals("activities")) { selected = "record"; renderRecorder(); return; }
        if (kind.equals("lost")) { showCollection("bikes"); toast("Откройте свой велосипед и выберите «Сообщить о пропаже»"); return; }
        showEditor(kind, null);
    }

    private void showEditor(String kind, JSONObject entry) { showEditor(kind, entry, ""); }

    /**
     * Creating a new activity with no saved draft (no "activities:new" key in the account's draft
     * preferences) first needs confirmed privacy settings; ensurePrivacyReady calls this method
     * again once they are ready.
     */
    private void showEditor(String kind, JSONObject entry, String creationCommunityId) {
        boolean hasDraft = getSharedPreferences("drafts-" + api.getUserId(), MODE_PRIVATE).contains(kind + ":new");
        if (kind.equals("activities") && entry == null && !hasDraft && !ensurePrivacyReady(() -> showEditor(kind, null, creationCommunityId))) return;
        String id = entry == null ? "" : entry.optString("id");
        // Keys look like "editor:routes:" for a new entry, "editor:routes:<id>" for an existing
        // one, or "community-editor:events:<communityId>" for community creation.
        String editorKey = entry == null && !creationCommunityId.isEmpty() ? "community-editor:" + kind + ":" + creationCommunityId : "editor:" + kind + ":" + id;
        // Restoring an existing entry fetches it again, so editing resumes from the server's
        // current copy.
        rememberScreen(editorKey, () -> { if (id.isEmpty()) showEditor(kind, null, creationCommunityId);
            else { page("Редактирование", false); api.request("GET", "/" + kind + "/" + id, null, callback(fresh -> showEditor(kind, fresh))); } });
        page(entry == null ? "Создать" : "Редактировать", false); activeEditorKind = kind;
        activeEditorCommunityId = creationCommunityId; editorEntry = entry; int editorVersion = screenVersion;
        LinearLayout card = ui.card(); content.addView(card);
        editorView = new EntryEditorView(this, ui, api, kind, cityId, entry, creationCommunityId, new EntryEditorView.Host() {
            @Override public void chooseImage(ImageAttachmentsView target) { imageTarget = target;
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(target.getPendingMimeType()).addCategory(Intent.CATEGORY_OPENABLE), REQUEST_MEDIA); }
            @Override public void chooseGpx() {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_GPX_ROUTE); }
            @Override public void completed(JSONObject response) {
                // Ignored if the page changed. editorView is cleared before showPublicationResult,
                // so the page() call there does not save a draft of the finished form.
                if (editorVersion != screenVersion) return; editorView = null; activeEditorKind = null; showPublicationResult(response, kind); }
        });
        // The map centres on the entry's city when editing, or on the profile city when creating.
        CityCatalog.City editorCity = cities.findById(entry == null ? cityId : entry.optString("cityId", cityId));
        if (editorCity != null) editorView.setMapCenter(editorCity.latitude(), editorCity.longitude());
        card.addView(editorView);
    }

    private void showLostForm(JSONObject bike) {
        String id = bike.optString("id");
        // Restoring fetches the bike again by id, because only the key survives.
        rememberScreen("lost-form:" + id, () -> api.request("GET", "/bikes/" + id, null, callback(this::showLostForm)));
        page("Сообщить о пропаже", false);
        CityCatalog.City lostCity = cities.findById(cityId);
        content.addView(new LostNoticeView(this, ui, api, bike, cityId,
                lostCity == null ? 54.7104d : lostCity.latitude(), lostCity == null ? 20.5101d : lostCity.longitude(),
                response -> showPublicationResult(response, "lost"), this::renderLogin));
    }

    /**
     * Rebuilds the recorder from TrackStore. It stores the active track's state and a signature of
     * the pending uploads, which refreshRecordingStats compares on every tick to decide between
     * updating labels and rebuilding. With no active track it shows the start form; otherwise the
     * live stats, map and the buttons for the track's state.
     */
    private void renderRecorder() {
        selected = "record";
        rememberScreen("record", this::renderRecorder);
        page("Тренировка", true);
        recorderVisible = true;
        LinearLayout state = ui.card();
        content.addView(state);
        // Tracks waiting for upload are listed above the rest of the recorder.
        TrackStore.Track active = tracks.findActive(); renderedTrackState = active == null ? "" : active.state(); List<TrackStore.Track> pending = tracks.listPendingUploads(); renderedPendingSignature = getPendingSignature(pending); if (!pending.isEmpty()) {
            state.addView(ui.text("Ожидают отправки: " + pending.size(), 14, Ui.MUTED, false));
            // Note when the first pending track has a recorded upload error.
            String uploadError = tracks.getUploadError(pending.get(0).id());
            if (uploadError != null && !uploadError.isEmpty()) {
                state.addView(ui.text("Тренировка сохранена. Отправка пока не завершена.", 13, Ui.MUTED, false));
            }
            // The retry button passes the first pending track, and uploadTrack retries every
            // pending upload.
            state.addView(ui.button("Повторить отправку", Color.WHITE,
                    () -> uploadTrack(pending.get(0))));
            for (TrackStore.Track waiting : pending) {
                state.addView(ui.text(getLocalTrackTitle(waiting), 16, Ui.INK, true));
                if (tracks.isPrivacyPending(waiting.id())) {
                    state.addView(ui.text("Применяем «Только я»…", 14, Ui.MUTED, false));
                } else if (tracks.isPrivacyAcknowledged(waiting.id())) {
                    state.addView(ui.text("Только я", 14, Ui.INK, true));
                }
                // Both the privacy change and detaching a rejected plan are recorded locally
                // first, then the upload job is scheduled and the recorder rebuilt.
                if (tracks.canMakePrivate(waiting.id())) {
                    state.addView(ui.button("Сделать «Только я»", Color.WHITE, () ->
                        new AlertDialog.Builder(this)
                            .setTitle("Оставить тренировку только себе?")
                            .setMessage("Отправим изменение доступа при подключении. Сообщества перестанут видеть тренировку после подтверждения сервера.")
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Только я", (d, w) -> {
                                try {
                                    tracks.requestPrivate(waiting.id());
                    TrackUploadJobService.schedule(this); renderRecorder();
                                } catch (Exception e) {
                                    Log.e("Vmeste", "Cannot request private activity track=" + waiting.id(), e);
                                    toast("Изменение не сохранено. Повторите.");
                                }
                            }).show()));
                }
                if (tracks.canDetachRejectedPlan(waiting.id())) {
                    state.addView(ui.text("План изменён или стал недоступен. Сама тренировка сохранена.", 14, Ui.MUTED, false));
                    state.addView(ui.button("Отправить тренировку без плана", Color.WHITE, () ->
                        new AlertDialog.Builder(this)
                            .setTitle("Отвязать план?")
                            .setMessage("Запись GPS и её настройки сохранятся. Тренировка будет отправлена без ссылки на план.")
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Отправить", (d, w) -> {
                                try {
                                    tracks.detachRejectedPlan(waiting.id());
                    TrackUploadJobService.schedule(this); renderRecorder();
                                } catch (Exception e) {
                                    Log.e("Vmeste", "Cannot detach rejected plan track=" + waiting.id(), e);
                                    toast("Не удалось изменить отправку. Тренировка сохранена.");
                                }
                            }).show()));
                }
            }
        }
        // With no active track the start form is shown; the start label follows the chosen
        // measurement system.
        if (active == null) {
            String startLabel = ru.valvafen.app.data.Measurements.getSystem() == ru.valvafen.app.data.MeasurementSystem.IMPERIAL
                ? "Твоя следующая миля" : "Твой следующий километр";
            state.addView(ui.text(startLabel, 24, Ui.INK, true));
            CityCatalog.City city = cities.findById(cityId);
            GeographicMapView startMap = new GeographicMapView(this);
            if (city != null) startMap.setCenter(city.latitude(), city.longitude());
            state.addView(startMap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(150)));
            state.addView(ui.text("Положение появится после начала записи", 13, Ui.MUTED, false));
            Spinner sport = spinner(state, "Вид спорта", new String[]{"Бег", "Велосипед"});
            // Plan picker; follows the sport chosen in the spinner.
            ru.valvafen.app.ui.RecorderPlanView planView =
                new ru.valvafen.app.ui.RecorderPlanView(this, ui, api, null, () -> {});
            state.addView(planView);
            sport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner position 0 is running ("run"), 1 is cycling ("ride"); the plan
                    // picker follows the choice.
                    planView.setSport(position == 0 ? "run" : "ride");
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            state.addView(ui.button("Начать", Ui.ORANGE, () -> {
                // Start checks the plan, then location permission and GPS; each failure returns
                // with a message, and the user taps again.
                if (!planView.canStart()) { toast("Выберите подходящий маршрут или уберите его"); return; }
                if (!prepareGps()) return;
                // The chosen plan goes along as a START extra.
                sendRecording("START", sport.getSelectedItemPosition() == 0 ? "run" : "ride", planView.getStartPlanExtra());
                // The recorder is rebuilt 500 ms later so it can pick up the track the service
                // creates.
                handler.postDelayed(this::renderRecorder, 500);
            }));
            return;
        }
        String sport = active.sport().equals("ride") ? "Велосипед" : "Бег";
        state.addView(ui.text(sport, 14, Ui.MUTED, false));
        // The distance and duration labels are kept in fields so refreshRecordingStats can update
        // them without a rebuild.
        distanceLabel = ui.text(
            ru.valvafen.app.data.Measurements.formatDistanceValue(active.distanceMeters(), 2),
            64, Ui.INK, true);
        state.addView(distanceLabel);
        state.addView(ui.text(ru.valvafen.app.data.Measurements.getDistanceUnitName(), 15, Ui.MUTED, false));
        durationLabel = ui.text(formatDuration(active.elapsedMillis()), 32, Ui.INK, true);
        state.addView(durationLabel);
        averageLabel = ui.text("", 18, Ui.INK, true);
        currentLabel = ui.text("", 18, Ui.INK, false);
        gpsLabel = ui.text("", 14, Ui.MUTED, false);
        state.addView(averageLabel); state.addView(currentLabel); state.addView(gpsLabel);
        updateRecordingMetrics(active);
        // Show any plan attached to this recording.
        JSONObject currentPlan = tracks.getPlanJson(active.id());
        // An attached plan shows above the live results.
        if (currentPlan != null) {
            state.addView(new ru.valvafen.app.ui.RecorderPlanView(this, ui, api, currentPlan, () -> {}));
            state.addView(ui.text("Как получилось", 14, Ui.MUTED, true));
        }
        GeographicMapView live = new GeographicMapView(this);
        // Kept in a field so refreshRecordingStats can feed new points into it.
        recordingMap = live;
        CityCatalog.City city = cities.findById(cityId);
        if (city != null) live.setCenter(city.latitude(), city.longitude());
        // Pre-load the points already stored for this track.
        try { live.setPoints(tracks.getPoints(active.id())); }
        catch (Exception e) { Log.e("Vmeste", "Cannot read track=" + active.id(), e); }
        state.addView(live, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(150)));
        // Buttons depend on the track state: recording offers pause and a confirmed stop, paused
        // offers resume (after GPS checks) and save, and other states offer a retry or save.
        switch (active.state()) {
            case "recording":
                state.addView(ui.button("Пауза", Ui.BLUE, () -> {
                    sendRecording("PAUSE", active.sport());
                    // The 400 ms delay gives the service time to update the track before the
                    // rebuild reads it.
                    handler.postDelayed(this::renderRecorder, 400);
                }));
                state.addView(ui.button("Завершить", Color.WHITE, () -> new AlertDialog.Builder(this)
                    .setTitle("Завершить тренировку?")
                    .setMessage("Запись остановится. Затем можно проверить и сохранить тренировку.")
                    .setNegativeButton("Продолжить запись", null)
                    .setPositiveButton("Завершить", (d, w) -> {
                        sendRecording("STOP", active.sport());
                        handler.postDelayed(this::renderRecorder, 400);
                    }).show()));
                break;
            case "paused":
                state.addView(ui.text("На паузе", 16, Ui.MUTED, false));
                state.addView(ui.button("Продолжить", Ui.ORANGE, () -> {
                    if (prepareGps()) {
                        sendRecording("RESUME", active.sport());
                        handler.postDelayed(this::renderRecorder, 400);
                    }
                }));
                state.addView(ui.button("Сохранить тренировку", Ui.BLUE, () -> showPublishTrack(active)));
                break;
            default:
                // Queued tracks retry the upload; any other state goes through the save dialog.
                state.addView(ui.button(active.state().equals("queued") ? "Повторить отправку"
                                : "Сохранить тренировку",
                        Ui.BLUE, () -> {
                            // Queued tracks retry the upload; any other state opens the save form.
                            if (active.state().equals("queued")) {
                                uploadTrack(active);
                            } else {
                                showPublishTrack(active);
                            }
                        }));
        }
        // A running recording cannot be deleted; the other states can be discarded after a
        // confirmation.
        if (!active.state().equals("recording")) {
            state.addView(ui.button("Удалить тренировку", Color.WHITE, () -> new AlertDialog.Builder(this)
                .setMessage("Удалить запись с телефона?")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (d, w) -> {
                    tracks.discard(active);
                    renderRecorder();
                }).show()));
        }
    }
    /** Updates the recorder's stats and map in place; rebuilds the screen only when the pending set
     * or the active track's state changed. */
    private void refreshRecordingStats() {
        // Rebuilds when the pending signature or the active state changed, e.g. a track leaving
        // the upload queue or going from recording to paused. Otherwise it updates the labels and
        // map in place.
        if (!recorderVisible || tracks == null) return;
        TrackStore.Track active = tracks.findActive();
        List<TrackStore.Track> pending = tracks.listPendingUploads();
        String sig = getPendingSignature(pending);
        if (!sig.equals(renderedPendingSignature)) {
            renderRecorder();
            return;
        }
        if (!(active == null ? "" : active.state()).equals(renderedTrackState)) {
            renderRecorder();
            return;
        }
        // The labels exist only when the recorder was drawn with an active track.
        if (active == null || distanceLabel == null || durationLabel == null) return;
        distanceLabel.setText(ru.valvafen.app.data.Measurements.formatDistanceValue(active.distanceMeters(), 2));
        durationLabel.setText(formatDuration(active.elapsedMillis()));
        updateRecordingMetrics(active);
        try {
            // The second argument is true only while the map still has no points.
            recordingMap.setPoints(tracks.getPoints(active.id()),
                    recordingMap.getPoints().length() == 0);
        } catch (Exception e) { Log.e("Vmeste", "Cannot refresh GPS track=" + active.id(), e); }
    }

    /**
     * Formats as hours, minutes and seconds; hours do not wrap, e.g. 3725000 ms gives "01:02:05"
     * and 100 hours gives "100:00:00".
     */
    private String formatDuration(long ms) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", ms / 3_600_000, ms / 60_000 % 60, ms / 1_000 % 60);
    }


    /**
     * Reads the track's telemetry from the per-account store and passes the current
     * elapsed-realtime clock, so RecordingMetrics can judge how fresh it is. receiving is true
     * only while the track is recording.
     */
    private void updateRecordingMetrics(TrackStore.Track active) {
        RecordingTelemetry telemetry = new RecordingTelemetryStore(this, api.getUserId()).find(active.id());
        long elapsedNanos = android.os.SystemClock.elapsedRealtimeNanos();
        boolean receiving = active.state().equals("recording");
        averageLabel.setText(RecordingMetrics.formatAverage(active.sport(), active.elapsedMillis(), active.distanceMeters()));
        currentLabel.setText(RecordingMetrics.formatCurrent(active.sport(), telemetry, elapsedNanos, receiving));
        gpsLabel.setText(RecordingMetrics.formatSignal(telemetry, elapsedNanos, receiving));
    }

  /**
   * Uses the track's own payload, or the draft saved under "recorded-activity-<id>" when the
   * payload is empty. A missing or unreadable title falls back to the sport label.
   */
  private String getLocalTrackTitle(TrackStore.Track track) {
    String payload = track.payload().isEmpty()
        ? getSharedPreferences("drafts-" + api.getUserId(), MODE_PRIVATE)
        .getString("recorded-activity-" + track.id(), "{}")
        : track.payload();
    try {
      String title = new JSONObject(payload).optString("title").trim();
      if (!title.isEmpty()) return title;
    } catch (Exception exception) {
      Log.e("Vmeste", "Cannot read local track title track=" + track.id() + " raw=" + payload + " action=use_sport_label", exception);
    }
    return track.sport().equals("ride") ? "Велотренировка" : "Пробежка";
  }

  /**
   * One line per pending track, "id:state:error:intent", where the intent part is the intent id
   * and acknowledgement or empty. A null upload error appends the text "null". Any change to a
   * track's state, error or privacy intent changes the string and forces a rebuild.
   */
  private String getPendingSignature(List<TrackStore.Track> pending) {
    StringBuilder value = new StringBuilder();
    for (TrackStore.Track track : pending) {
      TrackPrivacyIntent intent = tracks.getPrivateIntent(track.id());
      value.append(track.id()).append(':').append(track.state()).append(':')
          .append(tracks.getUploadError(track.id())).append(':')
          .append(intent == null ? "" : intent.intentId() + ":" + intent.acknowledgedAt()).append('\n');
    }
    return value.toString();
  }

  /**
   * Parses an ISO-8601 date-time with zone or offset and formats it like "d MMMM · HH:mm" with
   * Russian month names; if it cannot be parsed, the raw value is logged and returned.
   */
  private String formatDate(String value) {
    try {
      return ZonedDateTime.parse(value).format(DateTimeFormatter.ofPattern("d MMMM · HH:mm", Locale.forLanguageTag("ru")));
    } catch (Exception exception) { Log.e("Vmeste", "Cannot format event date=" + value, exception); return value; }
  }

  /**
   * Maps an RSVP status to its label; any unknown status reads as not participating.
   */
  private String rsvpLabel(String status) {
    return switch (status) {
      case "yes" -> "Вы участвуете";
      case "maybe" -> "Возможно пойду";
      case "waitlist" -> "Лист ожидания";
      default -> "Вы пока не участвуете";
    };
  }

  /**
   * Anything other than sold or reserved reads as active.
   */
  private String listingStatus(String status) {
    return switch (status) {
      case "sold" -> "Продано";
      case "reserved" -> "Зарезервировано";
      default -> "Активно";
    };
  }

  /**
   * Sends two requests at once: the profile header and the follow relation. The follow button
   * starts as "follow"; once the relation loads it becomes a toggle that reloads this screen. The
   * restore runnable uses a generic title because the name is not in the key.
   */
  private void showPerson(String userId, String personName) {
    rememberScreen("person:" + userId, () -> showPerson(userId, "Профиль"));
    page(personName, false);
    LinearLayout card = ui.card();
    content.addView(card);
    int expectedVersion = screenVersion;
    LinearLayout header = ui.row();
    card.addView(header);
    api.request("GET", "/users/" + userId, null, callback(person -> {
      if (expectedVersion != screenVersion) return;
      header.addView(new AvatarView(this, ui, api, person.optString("name"), person.optString("avatarMediaId"), 64));
      LinearLayout names = ui.column();
      names.setPadding(ui.dp(12), 0, 0, 0);
      names.addView(ui.text(person.optString("name"), 23, Ui.INK, true));
      if (!person.optString("cityId").isEmpty()) names.addView(ui.text(cities.getName(person.optString("cityId")), 14, Ui.MUTED, false));
      if (!person.optString("bio").isEmpty()) names.addView(ui.text(person.optString("bio"), 15, Ui.INK, false));
      header.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }));
    Button followButton = ui.button("Подписаться", Ui.BLUE, () -> api.request("POST", "/users/" + userId + "/follow", object(), callback(ignored -> toast("Вы подписались"))));
    card.addView(followButton);
    api.request("GET", "/users/" + userId + "/relation", null, callback(relation -> {
      boolean following = relation.optBoolean("following");
      followButton.setText(following ? "Отписаться" : "Подписаться");
      followButton.setOnClickListener(view -> api.request(following ? "DELETE" : "POST", "/users/" + userId + "/follow", object(), callback(ignored -> showPerson(userId, personName))));
    }));
    card.addView(ui.button("Написать", Color.WHITE, () -> showChats(userId, "")));
    card.addView(ui.button("Тренировки", Color.WHITE, () -> showPersonActivities(userId)));
    card.addView(ui.button("Заблокировать", Color.WHITE, () -> new AlertDialog.Builder(this)
        .setMessage("Заблокировать пользователя?")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Заблокировать", (ignored, which) -> api.request("POST", "/users/" + userId + "/block", object(), callback(result -> showPeople())))
        .show()));
  }

  private void sendRecording(String action, String sport) {
    sendRecording(action, sport, null);
  }

  /**
   * Sends the action, sport and optional plan JSON to RecordingService. startForegroundService can
   * throw when the platform refuses the start; this is logged and the user asked to retry.
   */
  private void sendRecording(String action, String sport, String planJson) {
    try {
      startForegroundService(new Intent(this, RecordingService.class).setAction(action).putExtra("sport", sport).putExtra("plan", planJson));
    } catch (Exception exception) {
      Log.e("Vmeste", "Cannot control recording action=" + action + " sport=" + sport + " plan=" + planJson + " owner=" + api.getUserId(), exception);
      toast("Не удалось изменить запись. Проверьте разрешения и повторите.");
    }
  }

  /**
   * Returns true only when fine location is granted and GPS is on. Otherwise it asks for
   * permission with request code 20, or opens location settings, and the user must press again.
   */
  private boolean prepareGps() {
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 20);
      toast("После разрешения нажмите кнопку записи ещё раз");
      return false;
    }
    LocationManager manager = getSystemService(LocationManager.class);
    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      toast("Включите GPS для записи тренировки");
      startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      return false;
    }
    return true;
  }

  /**
   * The map result resumes the stored continuation if the activity is still alive. The
   * notification result (31) schedules the job whatever was chosen. A refused location request
   * (20) offers app settings when the system will not show the prompt again, else a short message.
   */
  @Override public void onRequestPermissionsResult(int code, String[] names, int[] grants) {
    super.onRequestPermissionsResult(code, names, grants);
    if (code == REQUEST_MAP_LOCATION) {
      Runnable resume = pendingMapPermission;
      pendingMapPermission = null;
      if (resume != null && !isFinishing() && !isDestroyed()) resume.run();
      return;
    }
    if (code == 31) NotificationDeliveryJobService.schedule(this);
    if (code == 20 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) new AlertDialog.Builder(this)
          .setTitle("Разрешите точное местоположение")
          .setMessage("Оно нужно для записи пути. Разделы приложения доступны и без него.")
          .setNegativeButton("Позже", null)
          .setPositiveButton("Открыть настройки", (dialog, which) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + getPackageName()))))
          .show();
      else toast("Для записи нужен доступ к точному местоположению");
    }
  }

  /**
   * Lists one user's activities with the catalog view in its single-user mode.
   */
  private void showPersonActivities(String selectedUser) {
    rememberScreen("person-activities:" + selectedUser, () -> showPersonActivities(selectedUser));
    page("Тренировки", false);
    CityCatalog.City city = cities.findById(cityId);
    content.addView(new CatalogScreenView(this, ui, api, "activities", cityId,
        city == null ? "Europe/Kaliningrad" : city.timeZone(), true, selectedUser,
        new CatalogScreenView.Host() {
          public void renderEntry(LinearLayout parent, JSONObject item) {
            addEntryCardTo(parent, item, "activities");
          }

          public void requireLogin() {
            renderLogin();
          }
        }));
  }

  /**
   * Only paused or ready tracks can be saved; anything else returns to the recorder. The privacy
   * check is skipped when a saved form draft exists for this track.
   */
  private void showPublishTrack(TrackStore.Track track) {
    if (track == null || (!track.state().equals("paused") && !track.state().equals("ready"))) { renderRecorder(); return; }
    if (track.state().equals("recording")) { toast("Сначала завершите запись"); return; }
    boolean privacyDraftExists = getSharedPreferences("drafts-" + api.getUserId(), MODE_PRIVATE)
        .contains("recorded-activity-" + track.id());
    // The continuation reads the track again by id, since its state may have changed while privacy
    // settings loaded.
    if (!privacyDraftExists && !ensurePrivacyReady(() -> showPublishTrack(tracks.findById(track.id())))) return;
    rememberScreen("publish:" + track.id(), () -> showPublishTrack(tracks.findById(track.id())));
    // "publish" keeps the record tab selected; showSelected maps it back to the recorder.
    selected = "publish";
    page("Сохранить тренировку", false);
    try {
      TrackPublishView publishView = new TrackPublishView(this, ui, api, track, tracks.getPoints(track.id()),
          tracks.getPlanJson(track.id()), cityId, new TrackPublishView.Host() {
            public void chooseMedia(ImageAttachmentsView target) {
              imageTarget = target;
              startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(target.getPendingMimeType())
                  .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_MEDIA);
            }

            public void queue(JSONObject payload) {
              // The track is queued locally with its payload and sent by the upload job when
              // online.
              tracks.queue(track, payload);
              TrackUploadJobService.schedule(MainActivity.this);
              selected = "record";
              renderRecorder();
              toast("Тренировка сохранена на телефоне и будет отправлена при подключении");
            }

            public void requireLogin() {
              renderLogin();
            }
          });
      content.addView(publishView);
      // imageTarget points at the form's attachments, so a REQUEST_MEDIA result lands there.
      imageTarget = publishView.getAttachments();
    } catch (Exception exception) { Log.e("Vmeste", "Cannot open track=" + track.id(), exception); toast("Не удалось прочитать тренировку"); }
  }

  private void uploadTrack(TrackStore.Track track) {
    // Retries every pending upload; the track argument is not read.
    tracks.retryPendingUploads();
    TrackUploadJobService.schedule(this);
    toast("Отправка запланирована");
  }

  /**
   * Reads the saved import source for the current account; if it cannot be read, the user is asked
   * to pick the file again.
   */
  private void restoreGpxImport() {
    try { showGpxImport(GpxImportView.readDraft(this, api)); }
    catch (Exception error) { Log.e("Vmeste", "Cannot restore GPX owner=" + api.getUserId(), error); toast("Не удалось восстановить импорт. Выберите файл снова."); }
  }

  private void showGpxImport(GpxActivityDto imported) throws Exception {
    SharedPreferences draftPreferences = new GpxDraftStore(this, api.getUserId()).getPreferences();
    // Any saved form value counts as an existing draft, and then the privacy check is skipped.
    boolean privacyDraftExists = draftPreferences.contains("title")
        || draftPreferences.contains("audience")
        || draftPreferences.contains("privacyDefaultsApplied")
        || !draftPreferences.getString("submission", "").isEmpty();
    if (!privacyDraftExists && !ensurePrivacyReady(() -> {
      try { showGpxImport(imported); }
      catch (Exception error) {
        Log.e("VmesteGpx", "Cannot restore GPX form after privacy load", error);
        toast("Не удалось открыть импорт. Исходный файл сохранён.");
      }
    })) return;
    rememberScreen("gpx-import", this::restoreGpxImport);
    page("Тренировка из GPX", false);
    int importVersion = screenVersion;
    gpxView = new GpxImportView(this, ui, api, imported, cityId, new GpxImportView.Host() {
      // opened runs before the version check, so GpxImportView always learns of the success; only
      // the navigation to the result is dropped if the page changed.
      public void publish(JSONObject payload, Runnable opened, Consumer<Exception> failed) {
        int version = screenVersion;
        api.request("POST", "/activities", payload, new ApiClient.Callback() {
          public void complete(JSONObject result) {
            opened.run();
            if (version == screenVersion && !isFinishing() && !isDestroyed()) showPublicationResult(result, "activities");
          }

          public void fail(ApiClient.ApiException error) { failed.accept(error); }

          public void fail(String message) { failed.accept(new IOException(message)); }
        });
      }

      public void completedReceipt(JSONObject result) {
        if (importVersion == screenVersion && !isFinishing() && !isDestroyed()) showPublicationResult(result, "activities");
      }

      public void chooseMedia(ImageAttachmentsView target) {
        imageTarget = target;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(target.getPendingMimeType())
            .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_MEDIA);
      }

      public void requireLogin() {
        renderLogin();
      }
    });
    content.addView(gpxView);
    imageTarget = gpxView.getAttachments();
  }

    /**
     * Reads a picked GPX file on the background thread. The session and city are captured on the
     * UI thread first, and results are applied only if the same page and account are still
     * current. Route files go to the open editor; activity files are saved as an import draft and
     * then shown as the import form.
     */
    private void readGpxFile(Uri uri, boolean activityImport) {
        if (!api.hasSession()) {
            renderLogin();
            return;
        }
        ApiClient.Session account = api.captureSession();
        String selectedCity = cityId;
        if (activityImport) {
            rememberScreen("gpx-import", this::restoreGpxImport);
            page("Читаем GPX…", false);
            var progress = ui.card();
            progress.addView(ui.text("До 8 МБ и 50 000 точек", 15, Ui.MUTED, false));
            content.addView(progress);
        } else {
            toast("Читаем GPX…");
        }
        int version = screenVersion;
        gpxReader.execute(() -> {
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                if (stream == null) {
                    throw new IOException("File provider returned no stream uri=" + uri);
                }
                if (activityImport) {
                    var imported = new GpxCodec().parseActivity(stream);
                    // The parsed source is saved to the captured account's draft store before
                    // returning to the UI thread, so the import can be resumed even if the form
                    // never shows.
                    new GpxDraftStore(this, account.userId()).saveSource(imported, selectedCity);
                    runOnUiThread(() -> {
                        if (version == screenVersion
                                && account.equals(api.captureSession())
                                && !isDestroyed()) {
                            try {
                                showGpxImport(imported);
                            } catch (Exception error) {
                                showGpxReadFailure(uri, activityImport, error);
                            }
                        }
                    });
                    return;
                }
                var points = new GpxCodec().parse(stream);
                runOnUiThread(() -> {
                    // Route points need the editor that started the pick; if it was closed, the
                    // points are dropped.
                    if (version == screenVersion && account.equals(api.captureSession())
                            && editorView != null && !isDestroyed()) {
                        editorView.addGpx(points);
                    }
                });
            } catch (Exception error) {
                Log.e("Vmeste",
                        "Cannot import GPX uri=" + uri
                                + " activity=" + activityImport
                                + " owner=" + account.userId(), error);
                runOnUiThread(() -> {
                    if (version == screenVersion && account.equals(api.captureSession())
                            && !isDestroyed()) {
                        showGpxReadFailure(uri, activityImport, error);
                    }
                });
            }
        });
    }

    /**
     * Logs and shows a message; for activity imports it also adds a card to pick another file or
     * resume a previous import.
     */
    private void showGpxReadFailure(Uri uri, boolean activityImport, Exception error) {
        Log.e("Vmeste", "Cannot open GPX import uri=" + uri
                + " activity=" + activityImport, error);
        toast("Не удалось прочитать GPX. Проверьте файл или выберите другой.");
        if (activityImport) {
            var card = ui.card();
            card.addView(ui.text("Файл не удалось открыть", 20, Ui.INK, true));
            card.addView(ui.button(
                    "Выбрать другой файл", Ui.BLUE,
                    () -> startActivityForResult(
                            new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .setType("*/*")
                                    .addCategory(Intent.CATEGORY_OPENABLE),
                            REQUEST_GPX_ACTIVITY)));
            if (GpxImportView.hasDraft(this, api)) {
                card.addView(ui.button(
                        "Продолжить предыдущий импорт", Color.WHITE,
                        this::restoreGpxImport));
            }
            content.addView(card);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Cancelled or empty picks are ignored.
        if (result == RESULT_OK && intent != null && intent.getData() != null) {
            // 41 picks a GPX file for the editor, 45 picks one for an activity import
            if (request != REQUEST_GPX_ROUTE && request != REQUEST_GPX_ACTIVITY) {
                try {
                    // 44: avatar picture
                    if (request == REQUEST_AVATAR) {
                        // The photo is uploaded only if the account that opened the picker is
                        // still signed in.
                        SharedPreferences pending = getSharedPreferences("avatar-picker", MODE_PRIVATE);
                        String expectedAccount = pending.getString("accountId", "");
                        if (api.hasSession() && api.getUserId().equals(expectedAccount)) {
                            toast("Фото загружается…");
                            int avatarVersion = screenVersion;
                            api.uploadImage(this, intent.getData(), avatarCallback(uploaded -> {
                                // The account is checked again after the upload, since sign-in may
                                // have changed while the photo was sent.
                                if (!api.getUserId().equals(expectedAccount)) return;
                                api.request("PATCH", "/me", object("avatarMediaId", uploaded.optString("id")),
                                        avatarCallback(user -> {
                                            profile = user;
                                            cacheProfile();
                                            // If the screen changed meanwhile, only a notice is
                                            // shown; otherwise the profile opens with the new
                                            // photo.
                                            if (isFinishing() || isDestroyed() || screenVersion != avatarVersion) {
                                                if (!isFinishing() && !isDestroyed()) {
                                                    toast("Фото профиля обновлено");
                                                }
                                                return;
                                            }
                                            selected = "profile";
                                            showProfile();
                                        }));
                            }));
                        }
                    }
                    // 43: images for the pending attachments
                    if (request == REQUEST_MEDIA) {
                        // Falls back to the open editor's pending attachments when no target was
                        // set.
                        if (imageTarget == null && editorView != null) {
                            imageTarget = editorView.getPendingImageAttachments();
                        }
                        if (imageTarget != null) imageTarget.add(intent.getData());
                    }
                    // 42: destination of a GPX export
                    if (request == REQUEST_GPX_EXPORT) {
                        exportGpx(intent.getData());
                    }
                } catch (Exception error) {
                    Log.e("Vmeste", "Cannot handle document result request=" + request
                            + " uri=" + intent.getData() + " account=" + api.getUserId(), error);
                    toast("Не удалось обработать файл. Откройте его ещё раз.");
                }
                return;
            }
            readGpxFile(intent.getData(), request == REQUEST_GPX_ACTIVITY);
        }
    }

    // Callback that drops the session and returns to login when it has expired
    private ApiClient.Callback avatarCallback(Consumer<JSONObject> completed) {
        // Unlike callback(), it does not check screenVersion, so the upload-then-PATCH chain
        // finishes even after navigation.
        return new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                completed.accept(response);
            }

            @Override
            public void fail(String message) {
                if (!isFinishing() && !isDestroyed()) toast(message);
            }

            @Override
            public void fail(ApiClient.ApiException error) {
                if (AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    if (!isFinishing() && !isDestroyed()) renderLogin();
                    return;
                }
                fail(error.getMessage());
            }
        };
    }

    /**
     * Writes an entry's points as a GPX file to the chosen document. It checks that a session
     * exists, that the account matches the one that started the export, and that the entry id is
     * 32 lowercase hex characters. The entry is then fetched with that captured session on the
     * background thread.
     */
    private void exportGpx(Uri destination) {
        var owner = api.captureSession();
        var exportRequest = getSharedPreferences("gpx-export", MODE_PRIVATE);
        String entryId = exportRequest.getString("entryId", "");
        if (owner.token().isEmpty()
                || !owner.userId().equals(exportRequest.getString("accountId", ""))
                || !entryId.matches("[a-f0-9]{32}")) {
            toast("Откройте запись и повторите экспорт");
            return;
        }
        gpxReader.execute(() -> {
            try {
                JSONObject entry = api.requestBlocking("GET", "/entries/" + entryId, null, owner);
                JSONObject details = entry.optJSONObject("details");
                JSONArray points = details == null ? null : details.optJSONArray("points");
                if (points == null || !List.of("activities", "routes")
                        .contains(entry.optString("kind"))) {
                    // Only activities and routes with points may be exported; anything else is
                    // reported as a failure.
                    throw new IllegalStateException("Export source contains no permitted geometry entry=" + entryId);
                }
                String gpx = new GpxCodec().export(points);
                // The session is checked again before writing, and an interrupt from shutdownNow
                // stops the export.
                if (!owner.equals(api.captureSession()) || Thread.currentThread().isInterrupted()) return;
                // Mode "wt" truncates the document, so a longer earlier file leaves no trailing
                // bytes.
                try (OutputStream stream = getContentResolver().openOutputStream(destination, "wt")) {
                    if (stream == null) throw new IOException("Document provider returned no output stream uri=" + destination);
                    stream.write(gpx.getBytes(StandardCharsets.UTF_8));
                }
                // The request is cleared only if it still names this entry and account, so a newer
                // export started meanwhile is kept.
                if (entryId.equals(exportRequest.getString("entryId", ""))
                        && owner.userId().equals(exportRequest.getString("accountId", ""))) {
                    exportRequest.edit().clear().apply();
                }
                // Results go back to the main thread through handler and are shown only for the
                // same live session.
                handler.post(() -> {
                    if (isFinishing() || isDestroyed() || !owner.equals(api.captureSession())) return;
                    toast("GPX сохранён");
                });
            } catch (Exception error) {
                Log.e("VmesteGpx", "Cannot export current allowed geometry account=" + owner.userId()
                        + " entry=" + entryId + " destination=" + destination, error);
                handler.post(() -> {
                    if (!isFinishing() && !isDestroyed() && owner.equals(api.captureSession())) {
                        toast("Не удалось экспортировать GPX. Проверьте доступ к записи и повторите.");
                    }
                });
            }
        });
    }


    /**
     * Saves the tab, the current key and history as "tab|key", matching the parser in onCreate.
     * The editor's entry is written to the account's draft preferences, not the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("tab", selected);
        if (currentScreen != null) {
            state.putString("screen", currentScreen.key());
        }
        ArrayList<String> keys = new ArrayList<>();
        for (Screen screen : history) keys.add(screen.tab() + "|" + screen.key());
        state.putStringArrayList("history", keys);
        if (editorView != null && activeEditorKind != null) {
            editorView.saveDraft();
            state.putString("editorKind", activeEditorKind);
            state.putString("editorCommunityId", activeEditorCommunityId);
            getSharedPreferences("drafts-" + api.getUserId(), MODE_PRIVATE).edit()
                    .putString("editorMeta", editorEntry == null ? "{}" : editorEntry.toString())
                    .apply();
        }
    }

    @Override
    public void onBackPressed() {
        // Signed out with a stored link: back first shows the public entry, and from there clears
        // the link and goes to login.
        if (!api.hasSession()) {
            EntryLink link = entryLinks.read();
            if (link != null && !publicEntryVisible) showPublicEntry(link);
            else if (link != null) {
                entryLinks.clear(link);
                renderLogin();
            } else super.onBackPressed();
            return;
        }
        // Pops and replays the previous screen with its tab. restoringScreen stops the replay from
        // pushing the current screen back onto history.
        Screen previous = history.pollLast();
        if (previous != null) {
            currentScreen = previous;
            selected = previous.tab();
            restoringScreen = true;
            try {
                previous.restore().run();
            } finally {
                restoringScreen = false;
            }
            return;
        }
        // Empty history falls back to the activities tab; back on the feed itself leaves the app.
        if (currentScreen != null && currentScreen.key().equals("collection:activities:false")) {
            // Back on the feed with no history leaves the app; any other screen falls back to the
            // feed.
            super.onBackPressed();
            return;
        }
        currentScreen = null;
        selected = "activities";
        showSelected();
    }

    /**
     * Pushes the outgoing screen unless a restore is running or the key is unchanged, as when a
     * screen redraws itself. A 25th entry pushes out the oldest.
     */
    private void rememberScreen(String key, Runnable restore) {
        if (!restoringScreen && currentScreen != null && !currentScreen.key().equals(key)) {
            history.addLast(currentScreen);
            if (history.size() > 24) history.removeFirst();
        }
        currentScreen = new Screen(key, selected, restore);
    }

    /**
     * "&&" binds tighter than "||". With selected "activities", key "collection:activities:false"
     * counts; with "profile", key "profile" counts; "collection:routes:true" does not.
     */
    private boolean isMainScreen() {
        return currentScreen == null
                || currentScreen.key().equals("collection:" + selected + ":false")
                || currentScreen.key().equals(selected) && MAIN_SCREENS.contains(selected);
    }

    /**
     * Rebuilds a screen from its key. split with limit -1 keeps trailing empty parts, e.g.
     * "editor:routes:" gives ["editor", "routes", ""], so parts[2] exists and is empty for a new
     * entry. Unknown prefixes show the selected tab, and any failure also falls back to it.
     */
    private void restoreScreen(String key) {
        String[] parts = key.split(":", -1);
        try {
            switch (parts[0]) {
                case "collection" -> showCollection(parts[1], Boolean.parseBoolean(parts[2]));
                case "discover" -> showDiscover();
                case "search" -> showGlobalSearch();
                case "city" -> chooseCity();
                case "profile" -> showProfile();
                case "edit-profile" -> showProfileEditor();
                case "record" -> renderRecorder();
                case "people" -> showPeople();
                // Keys store only the user id, so a person page restores with a generic title.
                case "person" -> showPerson(parts[1], "Профиль");
                case "person-activities" -> showPersonActivities(parts[1]);
                case "entry" -> showDetail(object("id", parts[2], "title", "Публикация"), parts[1]);
                case "chat" -> showChats(parts[1], parts[2]);
                // The nested comment part is optional and treated as "" when absent.
                case "discussion" -> showDiscussion(parts[1], Boolean.parseBoolean(parts[2]),
                        parts.length > 3 ? parts[3] : "");
                case "members" -> showCommunityManagement(parts[1]);
                case "community-content" -> showCommunityContent(parts[1]);
                case "notification-settings" -> showNotificationSettings();
                case "privacy-settings" -> showPrivacySettings();
                case "app-settings" -> showAppSettings();
                case "blocks" -> showBlockedUsers();
                case "saved" -> showSavedEntries();
                case "drafts" -> showDrafts();
                case "notifications" -> showNotifications();
                case "auth-methods" -> showAuthMethods();
                case "invitations" -> showInvitations();
                case "publish" -> showPublishTrack(tracks.findById(parts[1]));
                case "gpx-import" -> restoreGpxImport();
                case "editor" -> {
                    if (parts[2].isEmpty()) showEditor(parts[1], null);
                    else {
                        page("Редактирование", false);
                        api.request("GET", "/" + parts[1] + "/" + parts[2], null,
                                callback(entry -> showEditor(parts[1], entry)));
                    }
                }
                case "community-editor" -> showEditor(parts[1], null, parts[2]);
                case "lost-form" -> {
                    page("Объявление", false);
                    api.request("GET", "/bikes/" + parts[1], null, callback(entry -> showLostForm(entry)));
                }
                default -> showSelected();
            }
        } catch (Exception error) {
            Log.e("Vmeste", "Cannot restore screen key=" + key, error);
            currentScreen = null;
            showSelected();
        }
    }

    /**
     * One back-stack entry: the key also drives restoreScreen after recreation, tab is the
     * bottom-bar tab to reselect, and restore rebuilds the screen while the activity lives.
     */
    private record Screen(String key, String tab, Runnable restore) {}
}
