/*
 * Footer row for one feed entry that shows like, comment and view counters and records a view once
 * the card has stayed on screen long enough. Attach, scroll changes and window focus changes all
 * lead to checkVisibility. On the first qualifying check it GETs the counters, and once they are
 * loaded it schedules a delayed POST that records the view. Tapping like posts to the reaction
 * endpoint and bumps reactionRevision, so an engagement response already in flight cannot
 * overwrite the newer like state. Every callback ignores its result unless the view is attached
 * and the API session captured at construction is still the active one.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.CatalogFilterMapper;

public final class FeedEngagementView extends LinearLayout {
    private final Ui ui;
    private final Button like;
    private final Button comments;
    private final TextView views;
    private final ApiClient api;
    private final ApiClient.Session session;
    private final String entryId;
    private final View card;
    private final Runnable requireLogin;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field because removeOnScrollChangedListener needs the same instance that was
     * added, and each method reference creates a new object.
     */
    private final ViewTreeObserver.OnScrollChangedListener observer = this::checkVisibility;
    /**
     * Kept in a field for the same reason: removeCallbacks only cancels this exact Runnable
     * instance.
     */
    private final Runnable record = this::recordView;
    private boolean liked;
    /**
     * Set after the first successful engagement response and never reset.
     */
    private boolean loaded;
    /**
     * True while any engagement request, GET or POST, is in flight, so the two never overlap.
     */
    private boolean loading;
    /**
     * Set only by a successful POST, so each instance records at most one view.
     */
    private boolean recorded;
    private boolean scheduled;
    private boolean voting;
    /**
     * Incremented on every like tap and compared by requestSummary to discard stale like data.
     */
    private long reactionRevision;

    public FeedEngagementView(Activity activity, Ui ui, ApiClient api, String entryId, View card,
                       Runnable openComments, Runnable requireLogin) {
        super(activity);
        this.ui = ui;
        this.api = api;
        this.entryId = entryId;
        this.card = card;
        this.requireLogin = requireLogin;
        // Snapshot compared in isCurrent so that responses arriving after a logout or account
        // switch are dropped.
        session = api.captureSession();
        setGravity(Gravity.CENTER_VERTICAL);

        like = createAction("heart", "Нравится", this::toggleLike);
        // Stays disabled until the first summary arrives, because updateLike is what enables it.
        like.setEnabled(false);
        comments = createAction("message", "Комментарии", openComments);
        views = ui.text("—", 12, Ui.MUTED, false);
        views.setGravity(Gravity.CENTER);
        views.setContentDescription("Просмотры загружаются");
        Drawable eye = new SymbolDrawable("eye", Ui.MUTED);
        eye.setBounds(0, 0, ui.dp(20), ui.dp(20));
        views.setCompoundDrawables(eye, null, null, null);
        views.setCompoundDrawablePadding(ui.dp(6));

        addView(like, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(comments, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LinearLayout viewBlock = ui.row();
        viewBlock.setGravity(Gravity.CENTER);
        viewBlock.addView(views, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(viewBlock, new LayoutParams(0, ui.dp(48), 1));
    }

    private Button createAction(String icon, String description, Runnable onClick) {
        // The casts below rely on ui.button returning a MaterialButton; any other Button type
        // would throw ClassCastException.
        Button button = ui.button("—", Color.WHITE, onClick);
        MaterialButton material = (MaterialButton) button;
        material.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        material.setStrokeWidth(0);
        material.setMinWidth(0);
        material.setMinimumWidth(0);
        material.setTextSize(12);
        material.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4));
        Drawable drawable = new SymbolDrawable(icon, Ui.MUTED);
        drawable.setBounds(0, 0, ui.dp(20), ui.dp(20));
        material.setIcon(drawable);
        material.setIconSize(ui.dp(20));
        material.setIconPadding(ui.dp(6));
        material.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        material.setIconTint(ColorStateList.valueOf(Ui.MUTED));
        material.setContentDescription(description);
        return button;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(observer);
        // Deferred until after layout, when getGlobalVisibleRect and getHeight report real sizes.
        post(this::checkVisibility);
    }

    @Override public void onWindowFocusChanged(boolean windowFocused) {
        super.onWindowFocusChanged(windowFocused);
        checkVisibility();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancels a pending record so no POST fires for a detached card, and clears scheduled so a
        // reattach can schedule again.
        handler.removeCallbacks(record);
        scheduled = false;
        getViewTreeObserver().removeOnScrollChangedListener(observer);
        super.onDetachedFromWindow();
    }

    private boolean isCurrent() {
        return isAttachedToWindow() && session.equals(api.captureSession());
    }

    // At least half of the card (or of the screen, for tall cards) must be on screen.
    private boolean isVisibleEnough() {
        Rect bounds = new Rect();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        return isCurrent()
                && hasWindowFocus()
                && getWindowVisibility() == VISIBLE
                && isShown()
                && card.getGlobalVisibleRect(bounds)
                && bounds.height() >= Math.min(card.getHeight(), screenHeight) * AppConfig.Feed.MIN_VISIBLE_FRACTION;
    }

    private void checkVisibility() {
        if (!isVisibleEnough()) {
            // Leaving view before the dwell time ends cancels the timer, so the full dwell has to
            // restart on return.
            handler.removeCallbacks(record);
            scheduled = false;
            return;
        }
        // Scroll events fire repeatedly, and loading keeps them from starting duplicate GETs.
        if (!loaded && !loading) {
            loading = true;
            requestSummary("GET");
        }
        // The dwell timer starts only after the counters have loaded.
        if (loaded && !loading && !recorded && !scheduled) {
            scheduled = true;
            handler.postDelayed(record, AppConfig.Feed.VIEW_DWELL_MILLIS);
        }
    }

    private void recordView() {
        scheduled = false;
        // Rechecked when the timer fires because visibility may have changed without a scroll
        // event cancelling the timer.
        if (isVisibleEnough() && !recorded && !loading) {
            loading = true;
            requestSummary("POST");
        }
    }

    private void requestSummary(String method) {
        // If the user toggles like while this request is pending, the revision will differ and the
        // reaction response's like data wins.
        long expectedRevision = reactionRevision;
        api.request(method, "/entries/" + entryId + "/engagement", null, new ApiClient.Callback() {
            @Override public void complete(JSONObject payload) {
                // Cleared before the currency check, so a later request is not blocked by a
                // dropped one.
                loading = false;
                if (!isCurrent()) return;
                loaded = true;
                recorded = recorded || method.equals("POST");
                if (expectedRevision == reactionRevision) {
                    liked = payload.optBoolean("liked");
                    updateLike(payload.optInt("likeCount"));
                }
                comments.setText(String.valueOf(payload.optInt("commentCount")));
                comments.setContentDescription("Комментарии: " + payload.optInt("commentCount"));
                views.setText(String.valueOf(payload.optInt("viewCount")));
                views.setContentDescription("Просмотры: " + payload.optInt("viewCount"));
                // After a GET this starts the dwell timer right away instead of waiting for the
                // next scroll. After a POST, recorded is already true, so nothing more is
                // scheduled.
                checkVisibility();
            }

            @Override public void fail(String error) {
                loading = false;
                if (!isCurrent()) return;
                views.setContentDescription("Не удалось загрузить счётчики: " + error);
                // A tap retries. After a failed GET, loaded is false, so a new GET is issued.
                // After a failed POST, loaded is true, so the dwell timer is scheduled again.
                views.setOnClickListener(clicked -> checkVisibility());
            }

            @Override public void fail(ApiClient.ApiException error) {
                // An expired session clears the stored session and asks for login instead of
                // showing the error. Other API errors go to the string handler.
                if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    requireLogin.run();
                    return;
                }
                fail(error.getMessage());
            }
        });
    }

    private void updateLike(int count) {
        like.setText(String.valueOf(count));
        // The description names the action a tap will perform, not only the current state.
        like.setContentDescription((liked ? "Убрать лайк: " : "Нравится: ") + count);
        like.setSelected(liked);
        like.setTextColor(liked ? Ui.ACCENT : Ui.MUTED);
        Drawable icon = new SymbolDrawable("heart", liked ? Ui.ACCENT : Ui.MUTED);
        icon.setBounds(0, 0, ui.dp(20), ui.dp(20));
        MaterialButton material = (MaterialButton) like;
        material.setIcon(icon);
        material.setIconTint(ColorStateList.valueOf(liked ? Ui.ACCENT : Ui.MUTED));
        // This is also where the button is first enabled after loading, unless a vote is still
        // pending.
        like.setEnabled(!voting);
    }

    private void toggleLike() {
        if (!isCurrent() || voting || !loaded) return;
        // Bumped before sending, so any engagement response already in flight keeps its counters
        // but not its like state.
        reactionRevision++;
        voting = true;
        like.setEnabled(false);
        JSONObject body = new JSONObject();
        // Sends 0 to remove an existing like and 1 to add one.
        CatalogFilterMapper.put(body, "value", liked ? 0 : 1);
        api.request("POST", "/entries/" + entryId + "/reaction", body, new ApiClient.Callback() {
            @Override public void complete(JSONObject payload) {
                voting = false;
                if (!isCurrent()) return;
                // The final state comes from the server reply rather than from the value sent.
                liked = payload.optInt("value") == 1;
                updateLike(payload.optInt("positiveCount"));
            }

            @Override public void fail(String error) {
                voting = false;
                if (!isCurrent()) return;
                // On failure, liked and the count keep their previous values, and only the button
                // is re-enabled for a retry.
                like.setEnabled(true);
                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
            }

            @Override public void fail(ApiClient.ApiException error) {
                if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    requireLogin.run();
                    return;
                }
                fail(error.getMessage());
            }
        });
    }
}
