/*
 * Builds themed Android widgets in code from one process-wide palette. The static color fields are
 * set by applyPalette, which first runs from the static initializer with a light palette. Builders
 * read them when a widget is created, so widgets made before a palette change keep the old colors.
 * An instance only wraps a Context, used to create views and to convert dp to pixels. Colors pass
 * through AppPalettes against the current palette before use, and buttons and fields choose their
 * fill, text and outline from these values.
 */
package ru.valvafen.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valvafen.app.data.AppPalettes;
import ru.valvafen.app.data.AppTheme;
import ru.valvafen.app.data.AppearancePalette;

public final class Ui {
    public static final int BLUE = 0xff005bff;
    public static final int ORANGE = 0xfffc5200;
    /**
     * These three sizes are in dp and are converted with dp() at each use.
     */
    private static final int CONTROL_RADIUS = 14;
    private static final int FIELD_HEIGHT = 56;
    private static final int BUTTON_HEIGHT = 52;
    /**
     * Public and mutable: every applyPalette call overwrites these, and any later reads see the
     * new values.
     */
    public static int INK;
    public static int MUTED;
    public static int PAPER;
    public static int SURFACE;
    public static int TINT;
    public static int BORDER;
    public static int ACCENT;

    /**
     * Kept so isDark and the AppPalettes resolve calls can consult the whole palette, not just the
     * copied colors.
     */
    private static AppearancePalette palette;

    static {
        // Runs once when the class loads, so the color fields are filled before any builder reads
        // them.
        applyPalette(AppPalettes.select(AppTheme.LIGHT, false));
    }

    private final Context context;

    public Ui(Context context) {
        this.context = context;
    }

    public static void applyPalette(AppearancePalette replacement) {
        palette = replacement;
        INK = replacement.ink();
        MUTED = replacement.muted();
        PAPER = replacement.paper();
        SURFACE = replacement.surface();
        TINT = replacement.tint();
        BORDER = replacement.border();
        // ACCENT is derived rather than copied: BLUE is resolved as text color against the new
        // palette.
        ACCENT = AppPalettes.resolveText(replacement, BLUE);
    }

    public static boolean isDark() {
        return palette.dark();
    }

    /**
     * Rounds dp to whole pixels: at density 2.75, 16 dp gives 44 pixels.
     */
    public int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    public LinearLayout column() { LinearLayout l=new LinearLayout(context); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Keeps LinearLayout's default horizontal orientation and only centers children vertically.
     */
    public LinearLayout row() { LinearLayout l=new LinearLayout(context); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    public TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        // The color is resolved against the current palette, so callers pass a logical color, not
        // a final one.
        view.setTextColor(AppPalettes.resolveText(palette, color));
        // "tnum" asks the font for tabular figures, so digits have equal widths and numbers stay
        // aligned.
        view.setFontFeatureSettings("tnum");
        view.setIncludeFontPadding(false);
        // Large text (20 sp and up) gets the tighter 1.2 multiplier; smaller text gets 1.3.
        view.setLineSpacing(0, sp >= 20 ? 1.2f : 1.3f);
        if (strong) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    public Button button(String value, int color, Runnable action) {
        MaterialButton button = new MaterialButton(context);
        button.setText(value);
        styleButton(button, color);
        // action runs on every click; it must not be null, or the first click throws.
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        button.setLayoutParams(params);
        return button;
    }

    public void styleButton(Button button, int color) {
        int resolvedSurface = AppPalettes.resolveSurface(palette, color);
        // Primary buttons get the tint fill with accent text, all others a solid fill.
        boolean primary = color == Color.WHITE || resolvedSurface == SURFACE || resolvedSurface == TINT;
        int fill = primary ? TINT : resolvedSurface;
        int content = primary ? ACCENT : color == ORANGE ? 0xff17212f : Color.WHITE;
        // The disabled entry is listed first because a ColorStateList takes the first match, and
        // the empty set that follows matches every state.
        int[][] states = { new int[]{-android.R.attr.state_enabled}, new int[0] };
        ColorStateList text = new ColorStateList(states, new int[]{MUTED, content});
        ColorStateList surface = new ColorStateList(states, new int[]{PAPER, fill});
        // The ripple color depends on theme and primary status, so the press feedback stays
        // visible on light and dark fills.
        ColorStateList ripple = ColorStateList.valueOf(!isDark() && primary ? 0x18005bff : 0x30ffffff);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setIncludeFontPadding(false);
        button.setLineSpacing(dp(1), 1.1f);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(text);
        button.setMinHeight(dp(BUTTON_HEIGHT));
        // Both minimums are set because the TextView one and the View one are separate limits, and
        // the larger one wins.
        button.setMinimumHeight(dp(BUTTON_HEIGHT));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setElevation(0);
        // Removing the state list animator, together with zero elevation, keeps the button flat
        // when pressed.
        button.setStateListAnimator(null);
        if (button instanceof MaterialButton) {
            MaterialButton material = (MaterialButton) button;
            // Material buttons draw their own shape, so only the fill tint, corner radius, ripple
            // and insets are set on it.
            material.setBackgroundTintList(surface);
            material.setStrokeWidth(0);
            material.setCornerRadius(dp(CONTROL_RADIUS));
            material.setInsetTop(0);
            material.setInsetBottom(0);
            material.setRippleColor(ripple);
        } else {
            // A plain Button gets a hand-built background instead: rounded fills per state,
            // wrapped in a ripple, in the same first-match order as the color lists above.
            StateListDrawable stateBackground = new StateListDrawable();
            stateBackground.addState(states[0], background(PAPER, CONTROL_RADIUS));
            stateBackground.addState(states[1], background(fill, CONTROL_RADIUS));
            // The tint list is cleared so it cannot recolor the hand-built state backgrounds.
            button.setBackgroundTintList(null);
            button.setBackground(new RippleDrawable(ripple, stateBackground, null));
        }
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
    }

    public ImageButton icon(String symbol, String description, Runnable action) {
        ImageButton button = new ImageButton(context);
        // The icon color is INK at build time; a later palette change does not recolor it.
        button.setImageDrawable(new SymbolDrawable(symbol, INK));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The transparent rounded shape gives the ripple its corners and adds no visible fill of
        // its own.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18005bff), background(Color.TRANSPARENT, 24), null));
        button.setContentDescription(description);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    public void separateRow(LinearLayout row) {
        GradientDrawable divider = background(Color.TRANSPARENT, 0);
        // The size gives the 8 dp gap; SHOW_DIVIDER_MIDDLE places it only between children, never
        // at the ends.
        divider.setSize(dp(8), dp(8));
        row.setDividerDrawable(divider);
        row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    /**
     * The search field sits inside a rounded shell between a search icon and a clear icon. field
     * must not already have a parent, since addView rejects a view that has one.
     */
    public LinearLayout createSearchRow(EditText field, String searchLabel, Runnable onSearch) {
        LinearLayout row = row();
        row.setPadding(dp(4), 0, dp(4), 0);
        row.setMinimumHeight(dp(FIELD_HEIGHT));
        GradientDrawable shell = background(resolveFieldSurface(), CONTROL_RADIUS);
        shell.setStroke(dp(1), resolveFieldOutline());
        row.setBackground(shell);

        // The field's own background is removed so the shell's outline is the only border.
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setPadding(dp(8), dp(12), dp(8), dp(12));
        // This replaces any focus listener the field already has. On focus the shell's stroke
        // grows to 2 dp in ACCENT; on blur it returns to 1 dp.
        field.setOnFocusChangeListener((view, focused) -> shell.setStroke(dp(focused ? 2 : 1),
                focused ? ACCENT : resolveFieldOutline()));

        row.addView(icon("search", searchLabel, onSearch), new LinearLayout.LayoutParams(dp(48), dp(48)));
        row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Clearing empties the text and then runs onSearch, so results refresh for an empty query.
        ImageButton clear = icon("close", "Очистить поиск", () -> { field.setText(""); onSearch.run(); });
        // INVISIBLE rather than GONE keeps the 48 dp slot, so the field does not change width as
        // text appears. The watcher below keeps this in sync.
        clear.setVisibility(field.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                clear.setVisibility(sequence.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        row.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams shellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shellParams.setMargins(0, dp(4), 0, dp(8));
        row.setLayoutParams(shellParams);
        return row;
    }

    public EditText field(String title, String value) {
        EditText edit = new TextInputEditText(context);
        edit.setTextSize(16);
        edit.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        edit.setTextColor(INK);
        edit.setHintTextColor(MUTED);
        edit.setHint(title);
        edit.setContentDescription(title);
        edit.setText(value);
        edit.setSingleLine(true);
        edit.setMinimumHeight(dp(FIELD_HEIGHT));
        edit.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        edit.setPadding(dp(16), dp(14), dp(16), dp(14));
        edit.setBackgroundTintList(null);
        // States are matched first-to-last, so a disabled field shows the disabled look even while
        // focused.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, createFieldBackground(PAPER, BORDER, 1));
        states.addState(new int[]{android.R.attr.state_focused}, createFieldBackground(resolveFieldSurface(), ACCENT, 2));
        states.addState(new int[0], createFieldBackground(resolveFieldSurface(), resolveFieldOutline(), 1));
        edit.setBackground(states);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        edit.setLayoutParams(params);
        return edit;
    }

    /**
     * Moves the hint off the edit text onto the layout, so the floating label shows it once
     * instead of twice.
     */
    public TextInputLayout input(EditText edit) {
        TextInputLayout layout = new TextInputLayout(context);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        layout.setHint(edit.getHint());
        edit.setHint(null);
        layout.setBoxCornerRadii(dp(CONTROL_RADIUS), dp(CONTROL_RADIUS), dp(CONTROL_RADIUS), dp(CONTROL_RADIUS));
        layout.setBoxBackgroundColor(resolveFieldSurface());
        layout.setBoxStrokeWidth(dp(1));
        layout.setBoxStrokeWidthFocused(dp(2));
        int[][] strokeStates = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused},
                new int[0]
        };
        // Stroke colors follow the same order: disabled first, then focused, then the default
        // entry, which matches anything.
        layout.setBoxStrokeColorStateList(new ColorStateList(strokeStates, new int[]{
                BORDER,
                ACCENT,
                resolveFieldOutline()
        }));
        layout.setDefaultHintTextColor(ColorStateList.valueOf(MUTED));
        layout.setHintTextColor(ColorStateList.valueOf(ACCENT));
        // The layout's outline box is the border, so any background from field() is dropped to
        // avoid a second frame.
        edit.setBackground(null);
        // An id the field already has is kept; only a field without one gets a freshly generated
        // id.
        if (edit.getId() == View.NO_ID) {
            edit.setId(View.generateViewId());
        }
        layout.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        layout.setLayoutParams(params);
        return layout;
    }

    private GradientDrawable createFieldBackground(int color, int stroke, int dpStroke) {
        GradientDrawable drawable = background(color, CONTROL_RADIUS);
        drawable.setStroke(dp(dpStroke), stroke);
        return drawable;
    }

    private int resolveFieldSurface() {
        // In dark mode fields use the palette surface; in light mode they use a fixed pale fill,
        // whatever the palette says.
        return isDark() ? SURFACE : 0xfff7f9fd;
    }

    private int resolveFieldOutline() {
        return isDark() ? 0xff71829c : 0xff7f8ba0;
    }

    /**
     * A padded column with 16 dp rounded corners and 6 dp margins above and below.
     */
    public LinearLayout card() { LinearLayout l=column(); l.setPadding(dp(16),dp(16),dp(16),dp(16)); l.setBackground(background(SURFACE,16)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(6),0,dp(6)); l.setLayoutParams(p); return l; }
    /**
     * The color goes through resolveSurface, so what is drawn may differ from what the caller
     * passed; the radius is in dp.
     */
    public GradientDrawable background(int color, int radiusDp) { GradientDrawable d=new GradientDrawable(); d.setColor(AppPalettes.resolveSurface(palette, color)); d.setCornerRadius(dp(radiusDp)); return d; }

    public Drawable tabBackground(boolean selected) {
        GradientDrawable surface = background(SURFACE, 0);
        GradientDrawable indicator = background(ACCENT, 2);
        // The accent bar exists as layer 1 only when selected, so the layer settings below are
        // applied only then.
        LayerDrawable layer = new LayerDrawable(selected ? new Drawable[]{surface, indicator} : new Drawable[]{surface});
        if (selected) {
            // A 3 dp bar at the bottom, inset 8 dp on each side.
            layer.setLayerHeight(1, dp(3));
            layer.setLayerGravity(1, Gravity.BOTTOM);
            layer.setLayerInset(1, dp(8), 0, dp(8), 0);
        }
        return new RippleDrawable(ColorStateList.valueOf(0x18005bff), layer, null);
    }

    /**
     * Adds a 1-pixel-wide spacer whose height is dp, giving a vertical gap in a column.
     */
    public void space(LinearLayout panel, int dp) { View spacer=new View(context); panel.addView(spacer, new LinearLayout.LayoutParams(1,dp(dp))); }
}
