/*
 * Shows a video's poster with a play bar over its bottom, and tapping either opens a dialog that
 * streams the video from the API with the current session's bearer token. The dialog stays bound
 * to the session captured when it opens. A main-thread check every three seconds closes it once
 * the session differs, and pausing or destroying the host activity closes it too. Dismissal stops
 * playback and undoes the timer and lifecycle registration made when the dialog is shown.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

import ru.valvafen.app.BuildConfig;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.diagnostics.Log;

public final class VideoMediaView extends FrameLayout {
  private final Activity activity;
  private final Ui ui;
  private final ApiClient api;
  private final String mediaId;
  private final String mediaPath;

  /**
   * Derives both values from the metadata id: id "42" gives the path "/media/42" and a poster load
   * of "42/poster" at size 512.
   */
  public VideoMediaView(
      Activity activity, Ui ui, ApiClient api, JSONObject metadata) {
    this(
        activity,
        ui,
        api,
        metadata,
        "/media/" + metadata.optString("id"),
        callback ->
            api.loadImage(metadata.optString("id") + "/poster", 512, callback));
  }

  public VideoMediaView(
      Activity activity, Ui ui, ApiClient api, JSONObject metadata,
      String mediaPath, Consumer<ApiClient.ImageCallback> posterLoader) {
    super(activity);
    // Accepts only a path rooted at the API, and rejects it before any view is built. "/media/42"
    // passes, but "media/42", "//host/x", anything with "://" and anything with a backslash throw,
    // so the URL built in play stays under the API base.
    if (!mediaPath.startsWith("/")
        || mediaPath.startsWith("//")
        || mediaPath.contains("://")
        || mediaPath.contains("\\")) {
      throw new IllegalArgumentException(
          "Media path must stay inside configured API: " + mediaPath);
    }
    this.activity = activity;
    this.ui = ui;
    this.api = api;
    mediaId = metadata.optString("id");
    this.mediaPath = mediaPath;
    RemoteImageView poster = new RemoteImageView(
        activity, api, mediaId + "/poster",
        posterLoader, posterLoader);
    poster.setContentDescription("Превью видео");
    poster.setOnClickListener(v -> play());
    // The poster fills the frame and the play bar overlays its bottom.
    addView(poster, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    TextView play = ui.text("▶  Смотреть видео", 16, Color.WHITE, true);
    play.setGravity(Gravity.CENTER);
    play.setBackgroundColor(0x88000000);
    play.setContentDescription("Смотреть видео");
    play.setOnClickListener(v -> play());
    addView(play,
        new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48), Gravity.BOTTOM));
  }

  private void play() {
    // Captured once per opening, this session's token authorizes the stream, and the periodic
    // check compares later sessions against it.
    ApiClient.Session session = api.captureSession();
    LinearLayout panel = ui.column();
    VideoView video = new VideoView(activity);
    TextView status = ui.text("Видео загружается…", 14, Ui.MUTED, false);
    status.setPadding(
        ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
    panel.addView(video, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(320)));
    panel.addView(status);
    MediaController controller =
        new MediaController(activity);
    controller.setAnchorView(video);
    video.setMediaController(controller);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Видео")
        .setView(panel)
        .setPositiveButton("Закрыть", null)
        .create();
    android.os.Handler closeHandler = new android.os.Handler(
        android.os.Looper.getMainLooper());
    // Closes the player once the signed-in account changes.
    Runnable[] sessionClose = new Runnable[1];
    // The one-element array lets the runnable repost itself every 3000 ms while the session is
    // unchanged, and it stops reposting once it dismisses.
    sessionClose[0] = () -> {
      if (!session.equals(api.captureSession())) {
        dialog.dismiss();
        return;
      }
      closeHandler.postDelayed(sessionClose[0], 3000);
    };
    // Only this view's own activity counts, and pausing or destroying any other activity leaves
    // the dialog open.
    android.app.Application.ActivityLifecycleCallbacks lifecycle =
        new android.app.Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityCreated(
              Activity ignored, Bundle state) {}
          @Override public void onActivityStarted(Activity ignored) {}
          @Override public void onActivityResumed(Activity ignored) {}
          @Override public void onActivityPaused(Activity paused) {
            if (paused == activity) dialog.dismiss();
          }
          @Override public void onActivityStopped(Activity ignored) {}
          @Override public void onActivitySaveInstanceState(
              Activity ignored, Bundle state) {}
          @Override public void onActivityDestroyed(
              Activity destroyed) {
            if (destroyed == activity) dialog.dismiss();
          }
        };
    // Every dismissal, whether from the close button, the session check or the lifecycle
    // callbacks, stops the stream and undoes both registrations made on show.
    dialog.setOnDismissListener(ignored -> {
      video.stopPlayback();
      closeHandler.removeCallbacks(sessionClose[0]);
      activity.getApplication()
          .unregisterActivityLifecycleCallbacks(lifecycle);
    });
    // Setup waits until the dialog is showing, so the timer and lifecycle hooks are active only
    // for a visible player, and the listeners are attached before the URI is set.
    dialog.setOnShowListener(ignored -> {
      activity.getApplication()
          .registerActivityLifecycleCallbacks(lifecycle);
      closeHandler.post(sessionClose[0]);
      video.setOnPreparedListener(mp -> {
        status.setText("Потяните ползунок, чтобы перейти "
            + "к нужному моменту");
        video.start();
        // Keeps the playback controls visible for three seconds after playback starts.
        controller.show(3000);
      });
      video.setOnErrorListener((mp, what, extra) -> {
        Log.e("VmesteVideo", "Playback failed mediaId="
            + mediaId + " userId="
            + session.userId() + " what=" + what
            + " extra=" + extra);
        status.setText("Не удалось воспроизвести видео. "
            + "Проверьте связь и откройте его снова.");
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the status text is the only message.
        return true;
      });
      String url = BuildConfig.API_URL + mediaPath;
      try {
        video.setVideoURI(
            android.net.Uri.parse(url), Map.of(
                "Authorization",
                "Bearer " + session.token()));
      } catch (RuntimeException exception) {
        // A RuntimeException from parsing or setting the URI is logged and shown as a status, and
        // the dialog stays open.
        Log.e("VmesteVideo", "Cannot open video id="
            + mediaId, exception);
        status.setText("Не удалось открыть видео");
      }
    });
    dialog.show();
  }
}
