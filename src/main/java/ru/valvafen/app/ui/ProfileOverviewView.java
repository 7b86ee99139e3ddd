/*
 * Builds the profile screen as one vertical stack: an identity card made from the profile JSON,
 * then four titled groups of tappable menu rows. Every tap is passed to the Host as a string key
 * ("city", "edit" or a MenuAction key), so this view only reports choices and never navigates
 * itself. Row icons are stroked vector shapes drawn on a 24-unit grid and scaled to whatever
 * bounds the ImageView gives them. All children are built once in the constructor, and nothing
 * refreshes them afterwards, so showing new profile data means building a new instance.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;

public final class ProfileOverviewView extends LinearLayout {
    /**
     * Receives the key of whatever was tapped; the implementation must match the exact strings
     * used in this class.
     */
    public interface Host {
        void onAction(String key);
    }

    /**
     * Pairs the key sent to the host with the visible label and its icon; the label also serves as
     * the row's spoken description.
     */
    private static final class MenuAction {
        final String key;
        final String label;
        final Icon icon;

        MenuAction(String key, String label, Icon icon) {
            this.key = key;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * List order is on-screen row order, and each key is sent verbatim to Host.onAction.
     */
    private static final List<MenuAction> SPORT_ACTIONS = Arrays.asList(
            new MenuAction("activities", "Мои тренировки", Icon.ACTIVITY),
            new MenuAction("routes", "Мои маршруты", Icon.ROUTE),
            new MenuAction("events", "Мои мероприятия", Icon.EVENT),
            new MenuAction("bikes", "Мои велосипеды", Icon.BIKE),
            new MenuAction("listings", "Мои объявления", Icon.LISTING));

    private static final List<MenuAction> LIBRARY_ACTIONS = Arrays.asList(
            new MenuAction("saved", "Сохранённое", Icon.SAVED),
            new MenuAction("drafts", "Черновики и отправки", Icon.DRAFT),
            new MenuAction("gpx", "Импортировать GPX", Icon.GPX));

    private static final List<MenuAction> PEOPLE_ACTIONS = Arrays.asList(
            new MenuAction("people", "Найти друзей", Icon.PEOPLE),
            new MenuAction("invitations", "Приглашения в сообщества", Icon.INVITATION));

    private static final List<MenuAction> SETTINGS_ACTIONS = Arrays.asList(
            new MenuAction("notifications", "Настройки уведомлений", Icon.BELL),
            new MenuAction("privacy", "Приватность", Icon.PRIVACY),
            new MenuAction("appearance", "Оформление и единицы", Icon.APPEARANCE),
            new MenuAction("blocked", "Заблокированные", Icon.BLOCKED),
            new MenuAction("auth", "Способы входа", Icon.AUTH),
            new MenuAction("logout", "Выйти", Icon.LOGOUT));

    private final Activity activity;
    private final Ui ui;
    private final Host host;

    /**
     * The calls below run in display order, so the identity card sits above the groups. The
     * profile must be non-null because addIdentity calls isNull on it directly, while a null
     * cityName is handled there.
     */
    public ProfileOverviewView(Activity activity, Ui ui, ApiClient api, JSONObject profile, String cityName, Host host) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.host = host;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addIdentity(api, profile, cityName);
        addMenuGroup("Мой спорт", SPORT_ACTIONS);
        addMenuGroup("Библиотека", LIBRARY_ACTIONS);
        addMenuGroup("Вместе", PEOPLE_ACTIONS);
        addMenuGroup("Настройки", SETTINGS_ACTIONS);
    }

    private void addIdentity(ApiClient api, JSONObject profile, String cityName) {
        // isNull is checked first because org.json's optString turns a JSON null into the text
        // "null"; a missing key falls back to the default instead.
        String name = profile.isNull("name") ? "Участник" : profile.optString("name", "Участник");
        // Trimming means a bio made only of spaces counts as empty and the bio block below is
        // skipped.
        String bio = profile.isNull("bio") ? "" : profile.optString("bio", "").trim();
        String avatarId = profile.isNull("avatarMediaId") ? "" : profile.optString("avatarMediaId", "");
        LinearLayout card = createSurface();
        card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(12));

        // Very large font scales stack the avatar above the details instead of beside them
        boolean largeText = getResources().getConfiguration().fontScale >= AppConfig.Accessibility.LARGE_TEXT_THRESHOLD;
        // A column puts the avatar above the details; a row puts them side by side.
        LinearLayout identity = largeText ? ui.column() : ui.row();
        identity.setGravity(Gravity.CENTER_VERTICAL);
        AvatarView avatar = new AvatarView(activity, ui, api, name, avatarId, 72);
        avatar.setContentDescription("Фото профиля: " + name);
        identity.addView(avatar);

        LinearLayout details = ui.column();
        // In row mode the details get width 0 and weight 1, so they fill the space right of the
        // avatar; in column mode they take the full width with no weight. The margins below switch
        // to match, giving 16dp on the left beside the avatar or 8dp above it.
        LayoutParams detailsParams = new LayoutParams(largeText ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, largeText ? 0 : 1);
        detailsParams.leftMargin = largeText ? 0 : ui.dp(16);
        detailsParams.topMargin = largeText ? ui.dp(8) : 0;
        identity.addView(details, detailsParams);
        details.addView(ui.text(name, 20, Ui.INK, true));
        // A null or empty city shows a prompt instead, and tapping still sends "city" in both
        // cases.
        TextView city = ui.text(cityName == null || cityName.isEmpty() ? "Выбрать город" : cityName, 14, Ui.MUTED, false);
        // The 48dp minimum height keeps this single line of text large enough to tap easily.
        city.setMinimumHeight(ui.dp(48));
        city.setGravity(Gravity.CENTER_VERTICAL);
        // The description is built from the text just set, so it reads either the city name or the
        // prompt.
        city.setContentDescription("Город  ·  " + city.getText());
        city.setBackground(createRipple());
        city.setOnClickListener(view -> host.onAction("city"));
        details.addView(city, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        card.addView(identity);

        // The bio view is only added when there is text, so an empty bio leaves no gap above the
        // edit button.
        if (!bio.isEmpty()) {
            TextView biography = ui.text(bio, 14, Ui.INK, false);
            LayoutParams bioParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bioParams.topMargin = ui.dp(8);
            card.addView(biography, bioParams);
        }

        Button edit = ui.button("Изменить профиль", Ui.BLUE, () -> host.onAction("edit"));
        LayoutParams editParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editParams.topMargin = ui.dp(8);
        card.addView(edit, editParams);
        addView(card);
    }

    /**
     * Adds a heading and then one rounded surface holding the rows. Dividers go only between rows,
     * so three actions give row, divider, row, divider, row. An empty list would leave a heading
     * over an empty surface.
     */
    private void addMenuGroup(String title, List<MenuAction> actions) {
        TextView heading = ui.text(title, 13, Ui.MUTED, true);
        heading.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(8));
        // Marking the title as a heading lets screen reader users jump between groups.
        heading.setAccessibilityHeading(true);
        addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout group = createSurface();
        boolean first = true;
        for (MenuAction action : actions) {
            if (!first) {
                View divider = new View(activity);
                divider.setBackgroundColor(Ui.BORDER);
                LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(1));
                // 56dp is the row's 16dp left padding plus the 24dp icon plus the label's 16dp
                // left margin, so the divider starts exactly under the label text.
                dividerParams.leftMargin = ui.dp(56);
                dividerParams.rightMargin = ui.dp(16);
                group.addView(divider, dividerParams);
            }
            group.addView(createMenuRow(action));
            first = false;
        }
        addView(group);
    }

    /**
     * Builds a rounded card with a 16 radius. Clipping to the outline keeps the rows' ripples
     * inside the rounded corners. The layout params are stored on the view itself, so a later
     * addView without params keeps the 16dp side and 4dp vertical margins.
     */
    private LinearLayout createSurface() {
        LinearLayout surface = ui.column();
        surface.setBackground(ui.background(Ui.SURFACE, 16));
        surface.setClipToOutline(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4));
        surface.setLayoutParams(params);
        return surface;
    }

    /**
     * Builds one tappable row for a menu action. The row alone takes focus and blocks focus on its
     * children, and each child is hidden from accessibility, so a screen reader announces the row
     * once using the action label.
     */
    private LinearLayout createMenuRow(MenuAction action) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(ui.dp(56));
        row.setPadding(ui.dp(16), ui.dp(8), ui.dp(12), ui.dp(8));
        row.setBackground(createRipple());
        row.setFocusable(true);
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setContentDescription(action.label);
        row.setOnClickListener(view -> host.onAction(action.key));

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new MenuIconDrawable(action.icon, Ui.MUTED));
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LayoutParams(ui.dp(24), ui.dp(24)));

        TextView label = ui.text(action.label, 14, Ui.INK, false);
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams labelParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        labelParams.setMargins(ui.dp(16), 0, ui.dp(8), 0);
        row.addView(label, labelParams);

        ImageView arrow = new ImageView(activity);
        arrow.setImageDrawable(new SymbolDrawable("back", Ui.MUTED));
        // The "back" symbol is turned half a turn so it points forward, the usual sign that the
        // row opens another screen.
        arrow.setRotation(180);
        arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(arrow, new LayoutParams(ui.dp(16), ui.dp(16)));
        return row;
    }

    /**
     * Uses a translucent white highlight on dark themes and a faint tint otherwise. Each call
     * returns a new drawable, so views never share ripple state.
     */
    private Drawable createRipple() {
        return new RippleDrawable(ColorStateList.valueOf(Ui.isDark() ? 0x30ffffff : 0x18005bff),
                ui.background(Color.TRANSPARENT, 8), null);
    }

    /**
     * Several constants share one drawing in MenuIconDrawable: ROUTE and GPX, DRAFT and LISTING,
     * PEOPLE and INVITATION, PRIVACY and AUTH.
     */
    private enum Icon {
        ACTIVITY, ROUTE, EVENT, LISTING, BIKE, SAVED, DRAFT, PEOPLE, INVITATION, BELL, PRIVACY,
        APPEARANCE, BLOCKED, AUTH, GPX, LOGOUT
    }

    /**
     * Draws outline-only icons whose coordinates lie on a 24x24 grid. The canvas is scaled rather
     * than the numbers, so the stroke width scales too. For example, 24dp bounds at a density of 3
     * are 72px, a scale of 3, which makes the 1.6 stroke 4.8px wide.
     */
    private static final class MenuIconDrawable extends Drawable {
        private final Icon icon;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        MenuIconDrawable(Icon icon, int color) {
            this.icon = icon;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // The save and restore pair undoes the translate and scale, so drawing that happens
            // after this icon is not shifted or enlarged.
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24.0F, getBounds().height() / 24.0F);
            // The path field is reused on every draw, so it must be cleared first; otherwise
            // segments from earlier frames would pile up.
            path.reset();
            switch (icon) {
                case ACTIVITY:
                    canvas.drawLine(4, 19, 4, 12, paint);
                    canvas.drawLine(12, 19, 12, 5, paint);
                    canvas.drawLine(20, 19, 20, 9, paint);
                    break;
                case ROUTE:
                case GPX:
                    canvas.drawCircle(5, 6, 2, paint);
                    canvas.drawCircle(19, 18, 2, paint);
                    path.moveTo(7, 6); path.lineTo(15, 6);
                    path.cubicTo(21, 6, 21, 13, 15, 13); path.lineTo(9, 13);
                    path.cubicTo(3, 13, 3, 18, 9, 18); path.lineTo(17, 18);
                    canvas.drawPath(path, paint);
                    break;
                case EVENT:
                    canvas.drawRoundRect(3, 5, 21, 21, 2, 2, paint);
                    canvas.drawLine(3, 10, 21, 10, paint);
                    canvas.drawLine(8, 3, 8, 7, paint);
                    canvas.drawLine(16, 3, 16, 7, paint);
                    canvas.drawLine(8, 15, 12, 15, paint);
                    break;
                case BIKE:
                    canvas.drawCircle(5, 16, 4, paint);
                    canvas.drawCircle(19, 16, 4, paint);
                    path.moveTo(5, 16); path.lineTo(9, 8); path.lineTo(15, 16); path.lineTo(5, 16);
                    path.moveTo(9, 8); path.lineTo(16, 8); path.lineTo(19, 16);
                    path.moveTo(16, 8); path.lineTo(15, 4); path.lineTo(18, 4);
                    canvas.drawPath(path, paint);
                    break;
                case SAVED:
                    path.moveTo(6, 3); path.lineTo(18, 3); path.lineTo(18, 21); path.lineTo(12, 17); path.lineTo(6, 21); path.close();
                    canvas.drawPath(path, paint);
                    break;
                case DRAFT:
                case LISTING:
                    canvas.drawRoundRect(5, 3, 19, 21, 2, 2, paint);
                    canvas.drawLine(9, 8, 15, 8, paint);
                    canvas.drawLine(9, 12, 15, 12, paint);
                    canvas.drawLine(9, 16, 12, 16, paint);
                    break;
                case PEOPLE:
                case INVITATION:
                    canvas.drawCircle(9, 7, 3, paint);
                    canvas.drawCircle(18, 9, 2.5F, paint);
                    path.moveTo(2, 21); path.cubicTo(2, 12, 16, 12, 16, 21);
                    path.moveTo(17, 15); path.cubicTo(22, 15, 23, 18, 23, 21);
                    canvas.drawPath(path, paint);
                    break;
                case BELL:
                    path.moveTo(5, 17); path.lineTo(7, 13); path.lineTo(7, 9); path.cubicTo(7, 2, 17, 2, 17, 9);
                    path.lineTo(17, 13); path.lineTo(19, 17); path.close(); canvas.drawPath(path, paint);
                    // An arc from 0 sweeping 180 degrees runs clockwise through the bottom, giving
                    // the small curve under the bell.
                    canvas.drawArc(10, 18, 14, 21, 0, 180, false, paint);
                    break;
                case PRIVACY:
                case AUTH:
                    canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
                    // An arc starting at 180 with a 180 sweep traces the top half of the oval,
                    // which forms the lock's shackle above the body.
                    canvas.drawArc(8, 2, 16, 16, 180, 180, false, paint);
                    canvas.drawCircle(12, 15, 1, paint);
                    canvas.drawLine(12, 16, 12, 18, paint);
                    break;
                case APPEARANCE:
                    canvas.drawCircle(12, 12, 9, paint);
                    // Starting at 90 and sweeping 180 degrees draws the left half of the inner
                    // circle, split by the vertical line below.
                    canvas.drawArc(7, 7, 17, 17, 90, 180, false, paint);
                    canvas.drawLine(12, 7, 12, 17, paint);
                    break;
                case BLOCKED:
                    canvas.drawCircle(12, 12, 9, paint);
                    canvas.drawLine(6, 6, 18, 18, paint);
                    break;
                case LOGOUT:
                    path.moveTo(10, 4); path.lineTo(4, 4); path.lineTo(4, 20); path.lineTo(10, 20);
                    path.moveTo(10, 12); path.lineTo(21, 12); path.lineTo(17, 8);
                    path.moveTo(21, 12); path.lineTo(17, 16);
                    canvas.drawPath(path, paint);
                    break;
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
