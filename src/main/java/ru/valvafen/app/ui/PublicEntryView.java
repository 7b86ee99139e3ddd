/*
 * Builds a vertical screen for one public entry, fetched from the server each time the view is
 * attached. It first shows a loading line. That line is then replaced by the rendered entry, by an
 * error with a retry button, or by a sign-in prompt when the server answers 404. Rendering picks
 * blocks by the entry's kind and details, adds a facts view, and loads each media item
 * asynchronously into its own slot. Every callback checks isCurrent, so results that arrive after
 * detachment or after the API session changed are dropped. The buttons do not act themselves: they
 * pass "open", "rsvp", "save", "react" or "message" to the supplied consumer.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.BuildConfig;
import ru.valvafen.app.data.ApiClient;

public final class PublicEntryView extends LinearLayout {

  private final Activity activity;
  private final Ui ui;
  private final ApiClient api;
  private final String entryId;
  private final Consumer<String> action;
  /**
   * The session is captured once, at construction; isCurrent compares it with the client's current
   * session so responses made under an earlier sign-in state are ignored.
   */
  private final ApiClient.Session session;

  public PublicEntryView(
      Activity activity, Ui ui, ApiClient api, String entryId, Consumer<String> action) {
    super(activity);
    this.activity = activity;
    this.ui = ui;
    this.api = api;
    this.entryId = entryId;
    this.action = action;
    session = api.captureSession();
    setOrientation(VERTICAL);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Loading runs on every attach, so detaching and re-attaching refetches the entry and rebuilds
    // all children.
    load();
  }

  private boolean isCurrent() {
    // Both conditions must hold: a detached view must not be changed, and a response that belongs
    // to a different session must not be shown.
    return isAttachedToWindow() && session.equals(api.captureSession());
  }

  private void load() {
    // Clearing first means a retry replaces the error views instead of appending below them.
    removeAllViews();
    addView(ui.text("Загрузка…", 16, Ui.MUTED, false));
    api.request(
        "GET",
        "/public/entries/" + entryId,
        null,
        new ApiClient.Callback() {
          @Override
          public void complete(JSONObject entry) {
            if (isCurrent()) {
              render(entry);
            }
          }

          @Override
          public void fail(String message) {
            if (isCurrent()) {
              removeAllViews();
              addView(ui.text(message, 16, Ui.MUTED, false));
              addView(ui.button("Повторить", Color.WHITE, PublicEntryView.this::load));
            }
          }

          @Override
          public void fail(ApiClient.ApiException error) {
            // Only a 404 on a still-current view shows the sign-in prompt. Any other status goes
            // to the string overload, and so does a 404 on a stale view; that overload checks
            // isCurrent itself, so a stale view stays untouched.
            if (error.status == 404 && isCurrent()) {
              removeAllViews();
              addView(ui.text("Запись недоступна", 24, Ui.INK, true));
              addView(
                  ui.text(
                      "Войдите, чтобы проверить доступ к записи", 16, Ui.MUTED, false));
              addView(ui.button("Войти", Ui.BLUE, () -> action.accept("open")));
            } else {
              fail(error.getMessage());
            }
          }
        });
  }

  private void render(JSONObject entry) {
    removeAllViews();
    // org.json's optString returns an empty string for a missing key, so a missing title or owner
    // gives an empty text line rather than an exception.
    addView(ui.text(entry.optString("title"), 25, Ui.INK, true));
    addView(ui.text(entry.optString("ownerName"), 14, Ui.MUTED, false));
    String description = entry.optString("description");
    if (!description.isEmpty()) {
      addView(ui.text(description, 17, Ui.INK, false));
    }

    String kind = entry.optString("kind");
    JSONObject details = entry.optJSONObject("details");
    // An empty object replaces missing details, so the later opt lookups need no null checks and
    // simply yield empty values.
    if (details == null) {
      details = new JSONObject();
    }
    JSONArray points = details.optJSONArray("points");
    // The map is shown only for routes that have at least one point, at a fixed height of 220 dp.
    if (kind.equals("routes") && points != null && points.length() > 0) {
      GeographicMapView map = new GeographicMapView(activity);
      map.setPoints(points);
      addView(map, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(220)));
    }
    if (kind.equals("events")) {
      addView(
          ui.text(
              details.optString("startsAt") + "\n" + details.optString("meetingPoint"),
              17,
              Ui.INK,
              false));
    }
    if (kind.equals("listings")) {
      addView(ui.text(details.optString("price") + " ₽", 26, Ui.INK, true));
    }
    // A lost entry whose status is "recovered" counts as closed. This adds the finished-search
    // banner and changes the label of the message button below.
    boolean closedLost =
        kind.equals("lost") && details.optString("status").equals("recovered");
    if (closedLost) {
      addView(ui.text("Розыск завершён", 20, Ui.BLUE, true));
    }
    addView(
        new EntryFactsView(
            activity,
            ui,
            api,
            kind,
            details,
            id ->
                activity.startActivity(
                    new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("valvafen://entry/" + id)))));

    JSONArray mediaIds = details.optJSONArray("mediaIds");
    // The null check sits in the loop condition, so missing mediaIds adds nothing. Slots are
    // appended in array order after the facts view.
    for (int index = 0; mediaIds != null && index < mediaIds.length(); index++) {
      addMedia(mediaIds.optString(index));
    }
    // RSVP is offered for events only, and not when the event's status is "cancelled".
    if (kind.equals("events") && !details.optString("status").equals("cancelled")) {
      addView(ui.button("Я иду", Ui.BLUE, () -> action.accept("rsvp")));
    }
    if (List.of("routes", "places", "listings").contains(kind)) {
      addView(ui.button("В сохранённое", Color.WHITE, () -> action.accept("save")));
    }
    if (kind.equals("places")) {
      addView(ui.button("Нравится", Color.WHITE, () -> action.accept("react")));
    }
    // Example: kind "lost" with status "searching" gives "Видел похожий". Kind "lost" with status
    // "recovered" makes closedLost true, which falls back to "Написать автору".
    addView(
        ui.button(
            !closedLost && kind.equals("lost")
                ? "Видел похожий"
                : "Написать автору",
            Color.WHITE,
            () -> action.accept("message")));
    addView(ui.text("Для действий потребуется вход", 13, Ui.MUTED, false));
  }

  /**
   * The slot is added before the request starts, so media keep their array order on screen even
   * when responses arrive out of order.
   */
  private void addMedia(String id) {
    LinearLayout slot = ui.column();
    addView(slot);
    TextView status = ui.text("Фото…", 14, Ui.MUTED, false);
    slot.addView(status);
    api.request(
        "GET",
        "/public/entries/" + entryId + "/media/" + id + "/metadata",
        null,
        new ApiClient.Callback() {
          @Override
          public void complete(JSONObject media) {
            if (!isCurrent()) {
              return;
            }
            // A video is not downloaded. Its button instead opens the media URL, built from
            // BuildConfig.API_URL, in an external viewer.
            if (media.optString("kind").equals("video")) {
              status.setText("Видео");
              slot.addView(
                  ui.button(
                      "Смотреть в браузере",
                      Color.WHITE,
                      () ->
                          activity.startActivity(
                              new Intent(
                                  Intent.ACTION_VIEW,
                                  Uri.parse(
                                      BuildConfig.API_URL + "/public/entries/"
                                          + entryId
                                          + "/media/"
                                          + id)))));
              return;
            }
            // Any kind other than "video" is fetched as an image.
            api.loadPublicImage(
                entryId,
                id,
                new ApiClient.ImageCallback() {
                  @Override
                  public void complete(Bitmap bitmap) {
                    if (!isCurrent()) {
                      return;
                    }
                    // Clearing the slot removes the placeholder status line before the image goes
                    // in.
                    slot.removeAllViews();
                    ImageView image = new ImageView(activity);
                    image.setContentDescription("Фото публикации");
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(bitmap);
                    slot.addView(
                        image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(210)));
                  }

                  @Override
                  public void fail(String error) {
                    if (isCurrent()) {
                      // An image failure shows the loader's own message, while a metadata failure
                      // shows fixed text instead.
                      status.setText(error);
                    }
                  }
                });
          }

          @Override
          public void fail(String error) {
            if (isCurrent()) {
              status.setText("Вложение недоступно");
            }
          }
        });
  }
}
