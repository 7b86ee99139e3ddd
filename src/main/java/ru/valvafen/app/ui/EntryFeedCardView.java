/*
 * Builds one feed card for a published entry out of its JSON, with an author header, an optional
 * carousel, a title, activity statistics, a clamped description and an engagement bar. All data is
 * read once in the constructor, and user actions are not handled here but forwarded to the
 * supplied Host. Fields under "details" drive the carousel and, only for the "activities" kind,
 * the statistics row and the start-time subtitle. Sport "ride" switches the labels and the pace
 * maths to speed, and every other sport is treated as running.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.EntryDateFormatter;
import ru.valvafen.app.data.Measurements;
import ru.valvafen.app.diagnostics.Log;

public final class EntryFeedCardView extends LinearLayout {
    public interface Host {
        void open();
        void openComments();
        void openAuthor();
        void showMenu(View anchor);
        void requireLogin();
    }

    public EntryFeedCardView(Activity activity, Ui ui, ApiClient api, JSONObject entry, String displayZone, String ianaZone, Host host) {
        super(activity);
        setOrientation(VERTICAL);
        LinearLayout shell = ui.card();
        // The card copies the layout params and background of a freshly built ui.card() shell
        // instead of using the shell itself, and clipping to the outline keeps the carousel's
        // corners inside that background.
        setLayoutParams(shell.getLayoutParams());
        setBackground(shell.getBackground());
        setClipToOutline(true);
        JSONObject details = entry.optJSONObject("details");
        boolean activities = entry.optString("kind").equals("activities");
        LinearLayout header = ui.row();
        header.setPadding(ui.dp(16), ui.dp(8), ui.dp(4), ui.dp(8));
        ui.separateRow(header);

        String author = entry.optString("ownerName");
        AvatarView avatar = new AvatarView(activity, ui, api, author, entry.optString("ownerAvatarMediaId", ""), 40);
        FrameLayout avatarTarget = new FrameLayout(activity);
        avatarTarget.setContentDescription("Профиль: " + author);
        avatarTarget.setOnClickListener(click -> host.openAuthor());
        avatarTarget.addView(avatar, new FrameLayout.LayoutParams(ui.dp(40), ui.dp(40), Gravity.CENTER));
        header.addView(avatarTarget, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        LinearLayout topContent = ui.column();
        TextView authorName = ui.text(author, 14, Ui.INK, true);
        authorName.setPadding(0, 0, 0, ui.dp(2));
        authorName.setMaxLines(2);
        authorName.setEllipsize(TextUtils.TruncateAt.END);
        topContent.setMinimumHeight(ui.dp(48));
        topContent.setGravity(Gravity.CENTER_VERTICAL);
        topContent.setOnClickListener(click -> host.openAuthor());
        topContent.addView(authorName);
        String sportLabel = entry.optString("sport").equals("ride") ? "Велосипед" : "Бег";
        // Activities are dated by details.startedAt when it is present and non-empty, and
        // everything else falls back to the entry's createdAt.
        String eventDate = activities && details != null && !details.optString("startedAt").isEmpty()
                ? details.optString("startedAt") : entry.optString("createdAt");
        TextView subtitle = ui.text(formatDate(eventDate, ianaZone) + (activities ? " · " + sportLabel : ""), 12, Ui.MUTED, false);
        subtitle.setPadding(0, 0, 0, 0);
        topContent.addView(subtitle);
        header.addView(topContent, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The icon is built with an empty action and then given a real listener, so that showMenu
        // receives the clicked view to use as the popup anchor.
        ImageButton menu = ui.icon("more", "Меню публикации", () -> {});
        menu.setOnClickListener(click -> host.showMenu(click));
        header.addView(menu, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        addView(header);

        if (details != null) {
            addView(new ActivityCarouselView(activity, ui, api, details.optJSONArray("points"), details.optJSONArray("mediaIds"), activities, host::open));
        }
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), 0);
        TextView heading = ui.text(entry.optString("title"), 18, Ui.INK, true);
        heading.setPadding(0, 0, 0, ui.dp(8));
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setOnClickListener(click -> host.open());
        content.addView(heading);
        if (details != null && activities) {
            // At or above the large-text font scale, statistics are stacked vertically so that
            // three values at the scaled size are not squeezed into one row.
            boolean largeFont = getResources().getConfiguration().fontScale >= AppConfig.Accessibility.LARGE_TEXT_THRESHOLD;
            LinearLayout stats = largeFont ? ui.column() : ui.row();
            stats.setPadding(0, 0, 0, ui.dp(8));
            ui.separateRow(stats);
            double distance = details.optDouble("distanceMeters", 0);
            double seconds = details.optDouble("durationSeconds", 0);
            // Both values must be positive, which also prevents division by zero. A ride of 10000
            // m in 2000 s gives 5 m/s × 3.6 = 18 km/h. A run of 10000 m in 3000 s gives 3000 ×
            // 1000 / 10000 = 300 seconds per kilometre.
            String pace = !(distance > 0 && seconds > 0) ? "—"
                    : entry.optString("sport").equals("ride")
                    ? Measurements.formatSpeedValueFromKmh(distance / seconds * 3.6)
                    : Measurements.formatPaceValueSecondsPerKilometer(seconds * 1000.0 / distance);
            String paceLabel = entry.optString("sport").equals("ride")
                    ? "Скорость · " + Measurements.getSpeedUnit()
                    : "Темп · " + Measurements.getPaceUnit();
            // The seconds are cast to long, which truncates fractions. For example, 3725 s becomes
            // 3725/3600 = 1 hour, 3725/60 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as
            // "1:02:05".
            String duration = !(seconds > 0) ? "—" : String.format(Locale.ROOT, "%d:%02d:%02d",
                    (long) seconds / 3600, (long) seconds / 60 % 60, (long) seconds % 60);
            addStatistic(stats, ui, Measurements.formatDistance(distance), "Дистанция", largeFont);
            addStatistic(stats, ui, duration, "Время", largeFont);
            addStatistic(stats, ui, pace, paceLabel, largeFont);
            content.addView(stats);
        }
        String descriptionText = entry.optString("description");
        if (!descriptionText.isEmpty()) {
            TextView description = ui.text(descriptionText, 14, Ui.INK, false);
            description.setPadding(0, 0, 0, 0);
            description.setMaxLines(AppConfig.Feed.DESCRIPTION_LINES);
            description.setEllipsize(TextUtils.TruncateAt.END);
            description.setOnClickListener(click -> host.open());
            content.addView(description);
            TextView readMore = ui.text("Показать полностью", 14, Ui.ACCENT, false);
            readMore.setGravity(Gravity.CENTER_VERTICAL);
            readMore.setMinimumHeight(ui.dp(48));
            readMore.setOnClickListener(click -> host.open());
            content.addView(readMore);
            // The description's Layout only exists after measurement, so the check is posted.
            // Before that runs, "Показать полностью" is visible, and it stays visible only if the
            // last shown line was ellipsized.
            description.post(() -> {
                Layout layout = description.getLayout();
                boolean truncated = layout != null && layout.getLineCount() > 0
                        && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
                readMore.setVisibility(truncated ? VISIBLE : GONE);
            });
        }
        addView(content);
        // The engagement bar receives this card along with the comment and login callbacks from
        // the host.
        FeedEngagementView engagement = new FeedEngagementView(activity, ui, api, entry.optString("id"), this, host::openComments, host::requireLogin);
        engagement.setPadding(ui.dp(8), 0, ui.dp(8), ui.dp(4));
        addView(engagement);
        // Taps on areas without their own listener, such as padding and empty space, open the
        // entry.
        setOnClickListener(click -> host.open());
    }

    /**
     * An empty source returns an empty string and skips the formatter. Any runtime failure from
     * the formatter is logged together with the zone, and the raw source string is shown instead.
     */
    private String formatDate(String source, String requestedZone) {
        if (source.isEmpty()) return "";
        try {
            return EntryDateFormatter.format(source, requestedZone);
        } catch (RuntimeException error) {
            Log.e("VmesteFeed", "Cannot format entry date=" + source + " timeZone=" + requestedZone, error);
            return source;
        }
    }

    /**
     * With wrap set, each metric takes the full width with no weight so they stack. Otherwise
     * every metric gets width 0 and weight 1, splitting the row into equal columns.
     */
    private void addStatistic(LinearLayout stats, Ui ui, String value, String label, boolean wrap) {
        LinearLayout metric = ui.column();
        TextView caption = ui.text(label, 11, Ui.MUTED, false);
        caption.setPadding(0, ui.dp(2), 0, ui.dp(2));
        metric.addView(caption);
        TextView number = ui.text(value, 16, Ui.INK, false);
        number.setPadding(0, ui.dp(2), 0, ui.dp(2));
        metric.addView(number);
        stats.addView(metric, new LinearLayout.LayoutParams(
                wrap ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                wrap ? 0 : 1));
    }
}
