/*
 * An image view that loads its thumbnail lazily, once it is attached and at least partly on
 * screen, and opens the full image in a dialog when tapped. Two loader functions passed to the
 * constructor do the fetching; the shorter constructor builds them from ApiClient.loadImage, with
 * and without a maximum dimension. Scroll changes re-check visibility, while the loading, loaded
 * and failedAt fields keep at most one thumbnail request in flight and pause retries after a
 * failure. Detaching frees the bitmap, so the next attach loads it again. Results apply only while
 * the session captured at construction is still current.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.function.Consumer;

import ru.valvafen.app.data.ApiClient;

public final class RemoteImageView extends AppCompatImageView {

  private final ApiClient api;
  private final String mediaId;
  private final Consumer<ApiClient.ImageCallback> thumbnailLoader;
  private final Consumer<ApiClient.ImageCallback> fullLoader;
  private final ApiClient.Session owner;
  /**
   * Held in a field so the exact same listener instance can be removed on detach.
   */
  private final ViewTreeObserver.OnScrollChangedListener scrollListener =
      this::loadIfVisible;
  private boolean loading;
  private boolean loaded;
  private long failedAt;

  public RemoteImageView(
      Activity activity,
      ApiClient api,
      String mediaId,
      Consumer<ApiClient.ImageCallback> thumbnailLoader,
      Consumer<ApiClient.ImageCallback> fullLoader) {
    super(activity);
    this.api = api;
    this.mediaId = mediaId;
    this.thumbnailLoader = thumbnailLoader;
    this.fullLoader = fullLoader;
    owner = api.captureSession();
    setScaleType(ImageView.ScaleType.CENTER_CROP);
    setBackgroundColor(Ui.PAPER);
    setOnClickListener(ignored -> openFull(activity));
  }

  public RemoteImageView(
      Activity activity, ApiClient api, String mediaId, int maximumDimension) {
    this(
        activity,
        api,
        mediaId,
        callback -> api.loadImage(mediaId, maximumDimension, callback),
        callback -> api.loadImage(mediaId, callback));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    // The first visibility check is posted rather than run at once, so it happens after attachment
    // has finished.
    post(this::loadIfVisible);
  }

  @Override
  protected void onDetachedFromWindow() {
    getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    setImageDrawable(null);
    // Resetting loaded lets the next attach fetch the thumbnail again.
    loaded = false;
    super.onDetachedFromWindow();
  }

  private void loadIfVisible() {
    // getGlobalVisibleRect fills this and returns false when no part of the view is on screen.
    Rect visible = new Rect();
    // After a failure, wait 30 seconds before trying the thumbnail again.
    if (!isAttachedToWindow()
        || loading
        || loaded
        || mediaId.isEmpty()
        || System.currentTimeMillis() - failedAt < 30_000
        || !getGlobalVisibleRect(visible)) {
      return;
    }
    // Set before the loader call so scroll events during the request do not start a second one.
    loading = true;
    thumbnailLoader.accept(
        new ApiClient.ImageCallback() {
          @Override
          public void complete(Bitmap bitmap) {
            loading = false;
            // loading is cleared first, so a dropped result still allows a later retry; loaded
            // stays false in that case.
            if (!isAttachedToWindow() || !owner.equals(api.captureSession())) {
              return;
            }
            loaded = true;
            setImageBitmap(bitmap);
          }

          @Override
          public void fail(String message) {
            loading = false;
            failedAt = System.currentTimeMillis();
            // The content description tells the user to tap, and tapping opens the full image and
            // resets failedAt.
            setContentDescription(
                message + ". Нажмите, чтобы повторить");
          }
        });
  }

  private void openFull(Activity activity) {
    // Resetting failedAt lets the next visibility check retry the thumbnail at once instead of
    // waiting out the 30 seconds.
    failedAt = 0;
    ImageView full = new ImageView(activity);
    full.setAdjustViewBounds(true);
    full.setContentDescription("Фотография");
    // An empty message keeps the dialog's message area, so a failure's text can appear there.
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setMessage("")
            .setView(full)
            .setPositiveButton("Закрыть", null)
            .show();
    fullLoader.accept(
        new ApiClient.ImageCallback() {
          @Override
          public void complete(Bitmap bitmap) {
            // The bitmap is applied only while the dialog is still open and the session is
            // unchanged.
            if (dialog.isShowing() && owner.equals(api.captureSession())) {
              full.setImageBitmap(bitmap);
            }
          }

          @Override
          public void fail(String message) {
            if (dialog.isShowing()) {
              // A failure is shown in the dialog's message area without a session check.
              dialog.setMessage(message);
            }
          }
        });
  }
}
