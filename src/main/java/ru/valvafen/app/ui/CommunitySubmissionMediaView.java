/*
 * Shows one attachment of a community submission: a status label first, then a video or image view
 * once the server reports the media as ready. Loading starts only when the view is visible on
 * screen. It is triggered by the first post after attach, by scroll changes and by a delayed poll
 * while the media is still processing. The loading and loaded flags keep requests from overlapping
 * and stop them once a final state is reached. A tap clears loaded so the load can run again.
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

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;

public final class CommunitySubmissionMediaView extends FrameLayout {
    /**
     * poll and scrolled both run loadIfVisible. loading marks a metadata request in flight, and
     * loaded marks a final state: content shown, processing failed, or request failed.
     */
    private final Activity activity; private final Ui ui; private final ApiClient api; private final String communityId; private final String entryId; private final String mediaId; private final String path; private final Runnable requireLogin; private final Handler handler = new Handler(Looper.getMainLooper()); private final Runnable poll = this::loadIfVisible; private final ViewTreeObserver.OnScrollChangedListener scrolled = this::loadIfVisible; private final ApiClient.Session owner; private boolean loading; private boolean loaded;

    /**
     * All requests use one path built from the three ids. A tap resets loaded, so a failed or
     * finished attachment is fetched again if it is visible.
     */
    public CommunitySubmissionMediaView(Activity activity, Ui ui, ApiClient api, String communityId, String entryId, String mediaId, Runnable requireLogin) { super(activity); this.activity = activity; this.ui = ui; this.api = api; this.communityId = communityId; this.entryId = entryId; this.mediaId = mediaId; this.requireLogin = requireLogin; owner = api.captureSession(); path = "/communities/" + communityId + "/submissions/" + entryId + "/media/" + mediaId; setBackgroundColor(Ui.PAPER); showStatus("Загрузка вложения…"); setOnClickListener(view -> { loaded = false; loadIfVisible(); }); }

    /**
     * Replies are ignored once the view is detached, the activity destroyed or the session
     * captured at construction replaced.
     */
    private boolean isCurrent() { return isAttachedToWindow() && !activity.isDestroyed() && owner.equals(api.captureSession()); }
    private void loadIfVisible() {
        // getGlobalVisibleRect is false when no part of the view is on screen, so off-screen
        // attachments make no request.
        Rect rect = new Rect(); if (!isCurrent() || loading || loaded || !getGlobalVisibleRect(rect)) return; loading = true;
        // An expired session clears the session and asks for login. Any other error shows its
        // message with a prompt to tap and retry.
        api.request("GET", path + "/metadata", null, new ApiClient.Callback() { @Override public void complete(JSONObject metadata) {
            // Only failed is final. Any other non-ready status shows the processing label and
            // checks again after STATUS_POLL_MILLIS.
            loading = false; if (!isCurrent()) return; String status = metadata.optString("status"); if (!status.equals("ready")) { loaded = status.equals("failed"); showStatus(status.equals("failed") ? "Не удалось обработать вложение" : "Вложение обрабатывается…"); if (!status.equals("failed")) handler.postDelayed(poll, AppConfig.Media.STATUS_POLL_MILLIS); return; }
            // A video kind gets VideoMediaView with a loader that passes true. Every other kind
            // becomes RemoteImageView, given the same false-flagged loader twice.
            loaded = true; removeAllViews(); if (metadata.optString("kind").equals("video")) addView(new VideoMediaView(activity, ui, api, metadata, path, callback -> api.loadSubmissionImage(communityId, entryId, mediaId, true, callback)), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); else addView(new RemoteImageView(activity, api, mediaId, callback -> api.loadSubmissionImage(communityId, entryId, mediaId, false, callback), callback -> api.loadSubmissionImage(communityId, entryId, mediaId, false, callback)), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } @Override public void fail(ApiClient.ApiException error) { if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) { api.clearSession(); requireLogin.run(); return; } fail(error.getMessage()); } @Override public void fail(String message) { loading = false; if (!isCurrent()) return; loaded = true; showStatus(message + ". Нажмите, чтобы повторить"); } });
    }
    private void showStatus(String text) { removeAllViews(); TextView label = ui.text(text, 13, Ui.MUTED, false); label.setGravity(Gravity.CENTER); addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); }
    /**
     * Posting defers the first check until after layout, when the visible rectangle is known.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); getViewTreeObserver().addOnScrollChangedListener(scrolled); post(this::loadIfVisible); }
    /**
     * Detaching stops polling and resets loaded, so the attachment loads again when it returns to
     * the screen.
     */
    @Override protected void onDetachedFromWindow() { handler.removeCallbacks(poll); getViewTreeObserver().removeOnScrollChangedListener(scrolled); loaded = false; removeAllViews(); super.onDetachedFromWindow(); }
}
