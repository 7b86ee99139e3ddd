/*
 * Shows a centred status text, then, once the view is attached and on screen, fetches the media
 * item's metadata and replaces the text with a video or image child. Attaching, scrolling, a
 * delayed poll and a tap all lead to loadIfVisible. Its loading and ready flags keep requests from
 * overlapping and stop repeat requests after a final outcome. Callbacks that arrive after the view
 * is detached change nothing on screen.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;

public final class RemoteMediaView extends FrameLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String mediaId;
    private final int index;
    /**
     * Bound to the main looper, so the delayed status poll runs on the UI thread;
     * onDetachedFromWindow cancels it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in fields so that detaching can remove exactly the same listener and runnable objects
     * that were registered.
     */
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::loadIfVisible;
    private final Runnable retry = this::loadIfVisible;
    /**
     * loading is true while a metadata request is in flight; ready is true after a final outcome
     * (failed, or media shown), and it blocks further loads until a tap.
     */
    private boolean loading;
    private boolean ready;

    public RemoteMediaView(Activity activity, Ui ui, ApiClient api, String mediaId, int index) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.mediaId = mediaId;
        this.index = index;
        setBackgroundColor(Ui.PAPER);
        showStatus("Загружается…");
        setContentDescription("Вложение " + index);
        // A tap clears ready, so a finished or failed view fetches again; a request already in
        // flight still blocks it.
        setOnClickListener(view -> {
            ready = false;
            loadIfVisible();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scroll);
        // Deferred to a later main-loop turn instead of checking visibility inside the attach
        // callback.
        post(this::loadIfVisible);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending status poll so it cannot fire for a view that has left the window.
        handler.removeCallbacks(retry);
        getViewTreeObserver().removeOnScrollChangedListener(scroll);
        super.onDetachedFromWindow();
    }

    private void loadIfVisible() {
        Rect visible = new Rect();
        // Loads the media metadata only once the view is actually on screen.
        if (!isAttachedToWindow() || ready || loading || !getGlobalVisibleRect(visible)) return;
        loading = true;
        api.request("GET", "/media/" + mediaId + "/metadata", null, new ApiClient.Callback() {
            @Override public void complete(JSONObject metadata) {
                // Cleared before the attachment check, so a response that arrives after detach
                // does not leave the view stuck as loading.
                loading = false;
                if (!isAttachedToWindow()) return;
                // A missing kind is treated as an image and a missing status as ready.
                String kind = metadata.optString("kind", "image");
                String status = metadata.optString("status", "ready");
                if (status.equals("failed")) {
                    // Marking a failed item ready stops scrolling from requesting it again; only a
                    // tap retries.
                    ready = true;
                    showStatus("Видео не обработано. Автору нужно загрузить другой файл.");
                } else if (!status.equals("ready")) {
                    showStatus("Видео обрабатывается…");
                    handler.postDelayed(retry, AppConfig.Media.STATUS_POLL_MILLIS);
                } else {
                    ready = true;
                    removeAllViews();
                    if (kind.equals("video")) {
                        addView(new VideoMediaView(activity, ui, api, metadata), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    } else {
                        RemoteImageView image = new RemoteImageView(
                                activity, api, mediaId, AppConfig.Media.PREVIEW_MAX_DIMENSION_PIXELS);
                        image.setContentDescription("Фото " + index);
                        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    }
                }
            }

            @Override public void fail(String message) {
                loading = false;
                // ready stays false, so scrolling or a tap retries the request.
                if (isAttachedToWindow()) showStatus(message + ". Нажмите, чтобы повторить");
            }
        });
    }

    /**
     * Clears every child, including media that is already shown, before adding the text.
     */
    private void showStatus(String message) {
        removeAllViews();
        TextView text = ui.text(message, 14, Ui.MUTED, false);
        text.setGravity(Gravity.CENTER);
        text.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
