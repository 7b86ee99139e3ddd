/*
 * Builds a swipeable slide viewer for an activity. An optional first slide shows a GPS track
 * preview, or a text placeholder when the track has fewer than two points. One remote media slide
 * follows for each media id. A dot indicator and previous/next arrow buttons sit over the pager,
 * and one page-change listener keeps the dots, the indicator's spoken description and the arrow
 * visibility in step with the current slide. The constructor does all the setup, and the view
 * hides itself when it has nothing to show.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;

public final class ActivityCarouselView extends LinearLayout {
    /**
     * The dot drawable matches this state for the current slide. DEFAULT_DOT_STATE is an empty set
     * and matches any state, so it has to be added after this one.
     */
    private static final int[] SELECTED_DOT_STATE = {android.R.attr.state_selected};
    private static final int[] DEFAULT_DOT_STATE = new int[0];

    public ActivityCarouselView(Activity activity, Ui ui, ApiClient api,
                                JSONArray points, JSONArray mediaIds,
                                boolean includeMap, Runnable openMap) {
        super(activity);
        // A line needs at least two points. With a null array or zero or one point, the map slide
        // shows a placeholder text instead of a map.
        boolean hasTrack = points != null && points.length() > 1;
        int mediaCount = mediaIds == null ? 0 : mediaIds.length();
        // The slide count is the number of media slides plus one map slide when includeMap is set.
        // For example, 3 media ids with a map give 4 slides, and the map is at position 0.
        int count = mediaCount + (includeMap ? 1 : 0); {
            setOrientation(VERTICAL);
            // With no slides the view collapses, and the constructor returns before it creates the
            // pager, the indicator or any listener.
            if (count == 0) {
                setVisibility(GONE);
                return;
            }

            ViewPager pager = new ViewPager(activity); {
                // A generated id gives the pager the view id that Android needs to save and
                // restore its state.
                pager.setId(View.generateViewId());
                pager.setContentDescription("Слайды активности");
                pager.setAdapter(new PagerAdapter() {
                    @Override public int getCount() { return count; }
                    // instantiateItem returns the page View itself as the key object, so identity
                    // comparison is enough here.
                    @Override public boolean isViewFromObject(View view, Object item) { return view == item; }
                    @Override public Object instantiateItem(ViewGroup container, int position) {
                        View page;
                        // The map slide can only be at position 0, and only when includeMap is
                        // set.
                        if (includeMap && position == 0) {
                            FrameLayout mapPage = new FrameLayout(activity);
                            if (hasTrack) {
                                GeographicMapView map = new GeographicMapView(activity);
                                map.setPoints(points);
                                map.showPreview();
                                mapPage.addView(map, new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                            } else {
                                TextView missing = ui.text("GPS-трек не записан", 14, Ui.MUTED, false);
                                missing.setGravity(Gravity.CENTER);
                                mapPage.addView(missing, new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            mapPage.setContentDescription(hasTrack
                                    ? "GPS-трек активности"
                                    : "GPS-трек не записан");
                            // Tapping anywhere on the map slide runs openMap, including when it
                            // shows the placeholder.
                            mapPage.setOnClickListener(view -> openMap.run());
                            page = mapPage;
                        } else {
                            // This shifts past the map slide. With a map, pager position 2 becomes
                            // media index 1 with label number 2. Without a map, the index equals
                            // the position and the label is position + 1.
                            int mediaPosition = position - (includeMap ? 1 : 0);
                            page = new RemoteMediaView(
                                    activity, ui, api,
                                    mediaIds.optString(mediaPosition),
                                    mediaPosition + 1);
                        }
                        // The adapter has to add each page to the container itself. destroyItem
                        // removes the page when the pager drops it from its window of kept pages.
                        container.addView(page);
                        return page;
                    }
                    @Override public void destroyItem(ViewGroup container, int position, Object item) {
                        container.removeView((View) item);
                    }
                });

                FrameLayout frame = new FrameLayout(activity);
                frame.setBackgroundColor(Ui.PAPER);
                frame.addView(pager, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The pager frame has a fixed height from configuration, and the indicator and
                // arrows are overlaid inside it.
                addView(frame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(AppConfig.Feed.CAROUSEL_HEIGHT_DP)));

                LinearLayout indicator = ui.row();
                int indicatorPadding = ui.dp(AppConfig.Feed.CAROUSEL_INDICATOR_PADDING_DP);
                indicator.setPadding(indicatorPadding, indicatorPadding,
                        indicatorPadding, indicatorPadding);
                indicator.setBackground(ui.background(Ui.SURFACE, 12));
                // The indicator is exposed to accessibility as a polite live region, so screen
                // readers announce its new description after each slide change. The first text
                // describes slide 1.
                indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                indicator.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                indicator.setContentDescription((includeMap ? "GPS-трек" : "Медиа")
                        + ", слайд 1 из " + count);
                // With a single slide there is nothing to page through, so the dots are hidden.
                indicator.setVisibility(count > 1 ? VISIBLE : GONE);
                List<View> dots = new ArrayList<>(count);
                int dotSize = ui.dp(AppConfig.Feed.CAROUSEL_DOT_SIZE_DP);
                int dotGap = ui.dp(AppConfig.Feed.CAROUSEL_DOT_GAP_DP);
                for (int index = 0; index < count; index++) {
                    View dot = new View(activity); {
                        dot.setImportantForAccessibility(
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        dot.setBackground(createDotBackground());
                        // Only the first dot starts selected, which matches the pager's initial
                        // item 0.
                        dot.setSelected(index == 0);
                        LayoutParams dotLayout = new LayoutParams(dotSize, dotSize);
                        // The first dot gets no start margin, so the gaps fall only between dots.
                        dotLayout.setMarginStart(index == 0 ? 0 : dotGap);
                        indicator.addView(dot, dotLayout);
                        dots.add(dot);
                    }
                }
                FrameLayout.LayoutParams indicatorLayout = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                indicatorLayout.bottomMargin = ui.dp(AppConfig.Feed.CAROUSEL_INDICATOR_MARGIN_DP);
                frame.addView(indicator, indicatorLayout);

                // Both arrows use the same "back" icon, and the next arrow is rotated 180 degrees
                // to point forward.
                View previous = ui.icon("back", "Предыдущий слайд",
                        () -> pager.setCurrentItem(pager.getCurrentItem() - 1, true));
                View next = ui.icon("back", "Следующий слайд",
                        () -> pager.setCurrentItem(pager.getCurrentItem() + 1, true));
                next.setRotation(180f);
                // The view opens on slide 0, so previous starts hidden, and next shows only when a
                // second slide exists. INVISIBLE keeps each arrow's space, and the listener below
                // hides the arrow at each end.
                previous.setVisibility(View.INVISIBLE);
                next.setVisibility(count > 1 ? View.VISIBLE : View.INVISIBLE);
                previous.setBackground(ui.background(Ui.SURFACE, 24));
                next.setBackground(ui.background(Ui.SURFACE, 24));
                FrameLayout.LayoutParams previousLayout = new FrameLayout.LayoutParams(
                        ui.dp(48), ui.dp(48), Gravity.CENTER_VERTICAL | Gravity.START);
                previousLayout.setMargins(ui.dp(8), 0, ui.dp(8), 0);
                frame.addView(previous, previousLayout);
                FrameLayout.LayoutParams nextLayout = new FrameLayout.LayoutParams(
                        ui.dp(48), ui.dp(48), Gravity.CENTER_VERTICAL | Gravity.END);
                nextLayout.setMargins(ui.dp(8), 0, ui.dp(8), 0);
                frame.addView(next, nextLayout);

                pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override public void onPageSelected(int position) {
                        for (int index = 0; index < dots.size(); index++) {
                            dots.get(index).setSelected(index == position);
                        }
                        // The label says GPS track only for slide 0 when a map is included. For
                        // example, position 2 of 4 reads "Медиа, слайд 3 из 4".
                        indicator.setContentDescription((includeMap && position == 0
                                ? "GPS-трек" : "Медиа") + ", слайд " + (position + 1)
                                + " из " + count);
                        previous.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                        // Next is hidden on the last slide, so neither arrow can move the pager
                        // outside 0..count-1.
                        next.setVisibility(position == count - 1
                                ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Each dot gets its own drawable instance. StateListDrawable takes the first state that
     * matches, in the order added, so blue is used when the dot is selected and muted grey
     * otherwise.
     */
    private static StateListDrawable createDotBackground() {
        GradientDrawable selected = new GradientDrawable(); {
            selected.setShape(GradientDrawable.OVAL);
            selected.setColor(Ui.BLUE);
        }
        GradientDrawable inactive = new GradientDrawable(); {
            inactive.setShape(GradientDrawable.OVAL);
            inactive.setColor(Ui.MUTED);
        }
        StateListDrawable background = new StateListDrawable(); {
            background.addState(SELECTED_DOT_STATE, selected);
            background.addState(DEFAULT_DOT_STATE, inactive);
        }
        return background;
    }
}
