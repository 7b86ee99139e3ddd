/*
 * Holds a sized placeholder in the feed and builds the real EntryFeedCardView only when the
 * placeholder comes near the screen. Scroll and global layout listeners, and a post after attach,
 * call scheduleIfNear. That method posts at most one render at a time. renderIfNear checks again
 * that the view is near before creating the card. After rendering, the card replaces the
 * placeholder look and the listeners are removed, so each instance renders once.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.function.Supplier;

import ru.valvafen.app.data.AppConfig;

public final class DeferredFeedCardView extends FrameLayout {
    private final Supplier<EntryFeedCardView> createCard;
    private boolean rendered;
    private boolean scheduled;
    /**
     * Both listeners and render are held as fields so the same instances can be removed again.
     */
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::scheduleIfNear;
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::scheduleIfNear;
    private final Runnable render = this::renderIfNear;

    public DeferredFeedCardView(Activity activity, Ui ui, Supplier<EntryFeedCardView> createCard) {
        super(activity);
        this.createCard = createCard;
        // Placeholder height, scaled with the font size, until the real card is rendered.
        setMinimumHeight(ui.dp(AppConfig.Feed.PLACEHOLDER_HEIGHT_DP * getResources().getConfiguration().fontScale));
        setBackground(ui.background(Ui.SURFACE, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ui.dp(6), 0, ui.dp(6));
        setLayoutParams(params);
        // NO applies only to this wrapper, not to its children as NO_HIDE_DESCENDANTS would, so
        // the rendered card stays reachable.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scroll);
        getViewTreeObserver().addOnGlobalLayoutListener(layout);
        post(this::scheduleIfNear);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(render);
        // Clearing scheduled together with the removed callback lets a later attach post a render
        // again.
        scheduled = false;
        getViewTreeObserver().removeOnScrollChangedListener(scroll);
        getViewTreeObserver().removeOnGlobalLayoutListener(layout);
        super.onDetachedFromWindow();
    }

    // Near means within half a screen height above or below the visible screen.
    private boolean isNear() {
        // A zero height means the view has not been laid out yet, so its position cannot be
        // judged.
        if (!isAttachedToWindow() || !isShown() || getHeight() == 0) return false;
        int[] location = new int[2];
        getLocationOnScreen(location);
        int viewport = getResources().getDisplayMetrics().heightPixels;
        double margin = viewport * AppConfig.Feed.PRELOAD_VIEWPORT_FRACTION;
        // With a 2000 px screen and a margin of 1000, a placeholder whose top is at 2900 is near
        // because 2900 < 3000. A top at 3100 is not.
        return location[1] < viewport + margin && location[1] + getHeight() > -margin;
    }

    private void scheduleIfNear() {
        // scheduled collapses bursts of scroll and layout callbacks into one posted render.
        if (rendered || scheduled || !isNear()) return;
        scheduled = true;
        post(render);
    }

    private void renderIfNear() {
        scheduled = false;
        // The check runs again because the view may have scrolled away or been hidden between
        // posting and running.
        if (rendered || !isNear()) return;
        rendered = true;
        EntryFeedCardView card = createCard.get();
        // Dropping the minimum height and background lets the real card set its own size and look.
        setMinimumHeight(0);
        setBackground(null);
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Once the card is in place, scroll and layout events need no handling, so the listeners
        // are removed here rather than only on detach.
        getViewTreeObserver().removeOnScrollChangedListener(scroll);
        getViewTreeObserver().removeOnGlobalLayoutListener(layout);
    }
}
