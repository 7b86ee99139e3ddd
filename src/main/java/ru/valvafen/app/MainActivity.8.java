package ru.valvafen.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import org.json.JSONObject;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.data.GpxActivityDto;
import ru.valvafen.app.data.GpxDraftStore;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.notifications.NotificationDeliveryJobService;
import ru.valvafen.app.recording.RecordingService;
import ru.valvafen.app.recording.TrackPrivacyIntent;
import ru.valvafen.app.recording.TrackStore;
import ru.valvafen.app.recording.TrackUploadJobService;
import ru.valvafen.app.ui.AvatarView;
import ru.valvafen.app.ui.CatalogScreenView;
import ru.valvafen.app.ui.GpxImportView;
import ru.valvafen.app.ui.ImageAttachmentsView;
import ru.valvafen.app.ui.TrackPublishView;
import ru.valvafen.app.ui.Ui;

/**
 * Main screen activity of the app: screens for people, activities, track publishing and GPX
 * import, plus recording control and the location permission handling.
 */
public final class MainActivity extends AppCompatActivity {
  /**
   * Bumped elsewhere when the screen changes. Async replies compare it with the value they
   * captured and are dropped if it moved on.
   */
  private Ui ui;
  private ApiClient api;
  private CityCatalog cities;
  private String selected = "activities";
  private String cityId = "554234";
  private LinearLayout content;
  private ImageAttachmentsView imageTarget;
  private TrackStore tracks;
  private GpxImportView gpxView;
  /**
   * Held until the permission reply with code 46 arrives, then run at most once.
   */
  private Runnable pendingMapPermission;
  private int screenVersion;

  /**
   * The track's own payload wins. If it is empty, the per-user draft saved under
   * "recorded-activity-<id>" is read, and "{}" stands in when there is none. A missing, blank or
   * unparsable title falls back to the sport label.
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
   * Builds one line per track as id:state:uploadError:intentId:acknowledgedAt, with the last part
   * empty when no private intent exists. Any change to these fields changes the string.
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
   * Parses an ISO zoned date-time and renders it in Russian as day, month name, then time. Input
   * that cannot be parsed is logged and returned unchanged.
   */
  private String formatDate(String value) {
    try {
      return ZonedDateTime.parse(value).format(DateTimeFormatter.ofPattern("d MMMM · HH:mm", Locale.forLanguageTag("ru")));
    } catch (Exception exception) { Log.e("Vmeste", "Cannot format event date=" + value, exception); return value; }
  }

  private String rsvpLabel(String status) {
    // Any status not listed, including an empty one, gets the not-participating label.
    return switch (status) {
      case "yes" -> "Вы участвуете";
      case "maybe" -> "Возможно пойду";
      case "waitlist" -> "Лист ожидания";
      default -> "Вы пока не участвуете";
    };
  }

  private String listingStatus(String status) {
    // Any status other than sold or reserved shows as active.
    return switch (status) {
      case "sold" -> "Продано";
      case "reserved" -> "Зарезервировано";
      default -> "Активно";
    };
  }

  private void showPerson(String userId, String personName) {
    // When this screen is restored, the title is the generic "Профиль", not the name passed in.
    rememberScreen("person:" + userId, () -> showPerson(userId, "Профиль"));
    page(personName, false);
    LinearLayout card = ui.card();
    content.addView(card);
    int expectedVersion = screenVersion;
    LinearLayout header = ui.row();
    card.addView(header);
    api.request("GET", "/users/" + userId, null, callback(profile -> {
      // The profile reply may arrive after the user has left this screen. Without this check it
      // would add views to a detached card.
      if (expectedVersion != screenVersion) return;
      header.addView(new AvatarView(this, ui, api, profile.optString("name"), profile.optString("avatarMediaId"), 64));
      LinearLayout names = ui.column();
      names.setPadding(ui.dp(12), 0, 0, 0);
      names.addView(ui.text(profile.optString("name"), 23, Ui.INK, true));
      if (!profile.optString("cityId").isEmpty()) names.addView(ui.text(cities.getName(profile.optString("cityId")), 14, Ui.MUTED, false));
      if (!profile.optString("bio").isEmpty()) names.addView(ui.text(profile.optString("bio"), 15, Ui.INK, false));
      header.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }));
    // Until the relation reply arrives, the button assumes the user is not yet followed and sends
    // POST.
    Button followButton = ui.button("Подписаться", Ui.BLUE, () -> api.request("POST", "/users/" + userId + "/follow", object(), callback(ignored -> toast("Вы подписались"))));
    card.addView(followButton);
    api.request("GET", "/users/" + userId + "/relation", null, callback(relation -> {
      boolean following = relation.optBoolean("following");
      followButton.setText(following ? "Отписаться" : "Подписаться");
      // The handler is replaced by one that matches the reported relation. After toggling, the
      // screen is rebuilt so the label reflects the new state.
      followButton.setOnClickListener(view -> api.request(following ? "DELETE" : "POST", "/users/" + userId + "/follow", object(), callback(ignored -> showPerson(userId, personName))));
    }));
    card.addView(ui.button("Написать", -1, () -> showChats(userId, "")));
    card.addView(ui.button("Тренировки", -1, () -> showPersonActivities(userId)));
    card.addView(ui.button("Заблокировать", -1, () -> new AlertDialog.Builder(this)
        .setMessage("Заблокировать пользователя?")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Заблокировать", (ignored, which) -> api.request("POST", "/users/" + userId + "/block", object(), callback(result -> showPeople())))
        .show()));
  }

  private void sendRecording(String action, String sport) {
    sendRecording(action, sport, null);
  }

  private void sendRecording(String action, String sport, String planJson) {
    try {
      startForegroundService(new Intent(this, RecordingService.class).setAction(action).putExtra("sport", sport).putExtra("plan", planJson));
    } catch (Exception exception) {
      Log.e("Vmeste", "Cannot control recording action=" + action + " sport=" + sport + " plan=" + planJson + " owner=" + api.getUserId(), exception);
      toast("Не удалось изменить запись. Проверьте разрешения и повторите.");
    }
  }

  private boolean prepareGps() {
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Request code 20 is handled in onRequestPermissionsResult. Recording does not start by
      // itself after the grant, so the user must press record again.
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

  @Override public void onRequestPermissionsResult(int code, String[] names, int[] grants) {
    super.onRequestPermissionsResult(code, names, grants);
    if (code == 46) {
      // Cleared before running, so a repeated reply cannot run the same continuation twice.
      Runnable resume = pendingMapPermission;
      pendingMapPermission = null;
      // Skipped if the activity is going away, because the continuation builds UI.
      if (resume != null && !isFinishing() && !isDestroyed()) resume.run();
      return;
    }
    if (code == 31) NotificationDeliveryJobService.schedule(this);
    if (code == 20 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // If no rationale is to be shown after a denial, the system may not show the dialog again,
      // so the user is offered the app settings page instead.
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

  private void showPublishTrack(TrackStore.Track track) {
    // Only paused or ready tracks can be published. Anything else, including a null track, goes
    // back to the recorder.
    if (track == null || (!track.state().equals("paused") && !track.state().equals("ready"))) { renderRecorder(); return; }
    if (track.state().equals("recording")) { toast("Сначала завершите запись"); return; }
    boolean privacyDraftExists = getSharedPreferences("drafts-" + api.getUserId(), MODE_PRIVATE)
        .contains("recorded-activity-" + track.id());
    // The continuation looks the track up again by id, because its state may change while privacy
    // settings load.
    if (!privacyDraftExists && !ensurePrivacyReady(() -> showPublishTrack(tracks.findById(track.id())))) return;
    rememberScreen("publish:" + track.id(), () -> showPublishTrack(tracks.findById(track.id())));
    selected = "publish";
    page("Сохранить тренировку", false);
    try {
      TrackPublishView publishView = new TrackPublishView(this, ui, api, track, tracks.getPoints(track.id()),
          tracks.getPlanJson(track.id()), cityId, new TrackPublishView.Host() {
            public void chooseMedia(ImageAttachmentsView target) {
              imageTarget = target;
              // Request code 43 returns the picked document. The result goes to imageTarget, so it
              // must be set before the picker opens.
              startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(target.getPendingMimeType())
                  .addCategory(Intent.CATEGORY_OPENABLE), 43);
            }

            public void queue(JSONObject payload) {
              // The track is stored locally first and sent by the job. This is why the message
              // says it will be sent on connection.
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
      // Picker results go to this form's attachments by default, until chooseMedia selects another
      // target.
      imageTarget = publishView.getAttachments();
    } catch (Exception exception) { Log.e("Vmeste", "Cannot open track=" + track.id(), exception); toast("Не удалось прочитать тренировку"); }
  }

  private void uploadTrack(TrackStore.Track track) {
    // Retries every pending upload, not only the given track.
    tracks.retryPendingUploads();
    TrackUploadJobService.schedule(this);
    toast("Отправка запланирована");
  }

  private void restoreGpxImport() {
    try { showGpxImport(GpxImportView.readDraft(this, api)); }
    catch (Exception error) { Log.e("Vmeste", "Cannot restore GPX owner=" + api.getUserId(), error); toast("Не удалось восстановить импорт. Выберите файл снова."); }
  }

  private void showGpxImport(GpxActivityDto imported) throws Exception {
    SharedPreferences privacyPreferences = new GpxDraftStore(this, api.getUserId()).getPreferences();
    // Any one of these keys counts as an existing draft, which means privacy defaults were already
    // resolved for it.
    boolean privacyDraftExists = privacyPreferences.contains("title")
        || privacyPreferences.contains("audience")
        || privacyPreferences.contains("privacyDefaultsApplied")
        || !privacyPreferences.getString("submission", "").isEmpty();
    if (!privacyDraftExists && !ensurePrivacyReady(() -> {
      try { showGpxImport(imported); }
      catch (Exception error) {
        Log.e("VmesteGpx", "Cannot restore GPX form after privacy load", error);
        toast("Не удалось открыть импорт. Исходный файл сохранён.");
      }
    })) return;
    // Restoring reads the saved draft again rather than keeping the imported object in memory.
    rememberScreen("gpx-import", this::restoreGpxImport);
    page("Тренировка из GPX", false);
    int importVersion = screenVersion;
    gpxView = new GpxImportView(this, ui, api, imported, cityId, new GpxImportView.Host() {
      public void publish(JSONObject payload, Runnable opened, Consumer<Exception> failed) {
        int version = screenVersion;
        api.request("POST", "/activities", payload, new ApiClient.Callback() {
          public void complete(JSONObject result) {
            // Always reported so the form can finish its own state. Navigating to the result
            // happens only if this screen is still current.
            opened.run();
            if (version == screenVersion && !isFinishing() && !isDestroyed()) showPublicationResult(result, "activities");
          }

          public void fail(ApiClient.ApiException error) { failed.accept(error); }

          // Plain message failures are wrapped so the form receives a single Exception type.
          public void fail(String message) { failed.accept(new IOException(message)); }
        });
      }

      public void completedReceipt(JSONObject result) {
        // Compares with the version captured when the form was built, not when the receipt
        // arrived.
        if (importVersion == screenVersion && !isFinishing() && !isDestroyed()) showPublicationResult(result, "activities");
      }

      public void chooseMedia(ImageAttachmentsView target) {
        imageTarget = target;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(target.getPendingMimeType())
            .addCategory(Intent.CATEGORY_OPENABLE), 43);
      }

      public void requireLogin() {
        renderLogin();
      }
    });
    content.addView(gpxView);
    imageTarget = gpxView.getAttachments();
  }

}
