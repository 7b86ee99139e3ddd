/*
 * Shows a paged catalog list of one kind of entry with a search panel, a filter dialog and a
 * status card, loading pages from the API as JSON and handing each item to the host to render.
 * Filters, the number of loaded pages and the scroll offset are saved in per-user, per-kind
 * preferences, and are restored on the next attach by chaining page loads and then scrolling. A
 * revision counter, together with attachment, activity and session checks, makes late responses be
 * ignored. Feed kinds load more pages as the user scrolls, while other kinds show a button for the
 * next page.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CatalogFilterMapper;
import ru.valvafen.app.data.CatalogFilters;
import ru.valvafen.app.data.EntryOptions;
import ru.valvafen.app.diagnostics.Log;

public final class CatalogScreenView extends LinearLayout {
    /**
     * Dialog buttons whose text is tinted with the accent color each time the filter dialog is
     * shown.
     */
    private static final int[] FILTER_ACTION_BUTTONS = {
            AlertDialog.BUTTON_NEUTRAL,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_POSITIVE
    };

    /**
     * Callbacks into the owning screen: it renders each item into the given parent and handles a
     * lost login; the search callbacks are optional.
     */
    public interface Host {
        void renderEntry(LinearLayout parent, JSONObject item);
        void requireLogin();

        default void searchEverywhere() {
        }

        default void searchVisibilityChanged(boolean visible) {
        }
    }

    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    /**
     * Entry kind sent to the path builder; it also decides which filter controls appear and
     * whether paging follows scrolling.
     */
    private final String kind;
    private final String cityId;
    private final String timeZone;
    private final boolean ownOnly;
    private final String ownerId;
    private final Host host;
    /**
     * Session captured at construction; isCurrent compares it with the live one, so responses that
     * arrive after a session change are dropped.
     */
    private final ApiClient.Session account;
    private final SharedPreferences preferences;
    /**
     * Replaced as a whole on each change: a key is put into its serialized JSON, which is then
     * parsed back.
     */
    private CatalogFilters filters;
    private final LinearLayout controls;
    private final LinearLayout entries;
    private final ImageButton filterButton;
    private final LinearLayout searchPanel;
    private final EditText query;
    private final LinearLayout statusCard;
    private final TextView statusTitle;
    private final TextView status;
    private final Button more;
    private AlertDialog filterDialog;
    /**
     * Generation counter taken by each request; detach and refresh bump it so that callbacks from
     * older requests do nothing.
     */
    private long revision;
    /**
     * Guards load against starting a second request before the current one completes or fails.
     */
    private boolean loading;
    private boolean hasNext;
    /**
     * Set after a failed page; it stops scroll pagination until a load is started again through
     * the button.
     */
    private boolean loadFailed;
    private int nextOffset;
    private int loadedPages;
    /**
     * Pages to reload before restoring the scroll offset, clamped to 1..4; refresh sets it back to
     * 1.
     */
    private int restorePages;
    /**
     * Saved scroll offset, applied once after the restored pages load and then cleared.
     */
    private int restoreScroll;
    /**
     * Kept in a field so that the same listener instance can be removed on detach.
     */
    private final ViewTreeObserver.OnScrollChangedListener pagination =
            this::loadIfNearEnd;

    public CatalogScreenView(Activity activity, Ui ui, ApiClient api, String kind,
                             String cityId, String timeZone, boolean ownOnly, Host host) {
        // An empty owner id makes load use the captured session's user id.
        this(activity, ui, api, kind, cityId, timeZone, ownOnly, "", host);
    }

    public CatalogScreenView(Activity activity, Ui ui, ApiClient api, String kind,
                             String cityId, String timeZone, boolean ownOnly,
                             String ownerId, Host host) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.kind = kind;
        this.cityId = cityId;
        this.timeZone = timeZone;
        this.ownOnly = ownOnly;
        this.ownerId = ownerId;
        this.host = host;
        this.account = api.captureSession();
        // The preference file name joins the user id, the kind, an "-own" marker and the owner id,
        // so each list variant keeps its own saved state.
        this.preferences = activity.getSharedPreferences(
                "catalog-" + account.userId() + "-" + kind
                        + (ownOnly ? "-own" : "") + ownerId, Context.MODE_PRIVATE);
        // Any failure while parsing or validating saved filters is logged and replaced by filters
        // parsed from an empty object.
        try {
            filters = CatalogFilterMapper.parse(new JSONObject(preferences.getString("filters", "{}")));
            CatalogFilterMapper.validate(filters);
        } catch (Exception exception) {
            Log.e("VmesteCatalog", "Cannot restore filters kind=" + kind
                    + " user=" + account.userId(), exception);
            filters = CatalogFilterMapper.parse(new JSONObject());
        }
        // An own-only list always has the mine flag set, whatever was saved.
        if (ownOnly) {
            JSONObject value = CatalogFilterMapper.serialize(filters);
            CatalogFilterMapper.put(value, "mine", true);
            filters = CatalogFilterMapper.parse(value);
        }
        // A saved value of 7 becomes 4, and 0 becomes 1.
        restorePages = Math.min(4, Math.max(1, preferences.getInt("pages", 1)));
        restoreScroll = preferences.getInt("scrollY", 0);
        setOrientation(VERTICAL);

        controls = ui.row();
        controls.setGravity(Gravity.END);
        controls.addView(ui.icon("search", "Поиск по ленте", this::toggleSearch),
                new LayoutParams(ui.dp(48), ui.dp(48)));
        filterButton = ui.icon("filter", "Фильтры", this::showFilters);
        controls.addView(filterButton, new LayoutParams(ui.dp(48), ui.dp(48)));
        addView(controls);

        searchPanel = ui.column();
        searchPanel.setVisibility(GONE);
        query = ui.field("Поиск", filters.query());
        LinearLayout searchRow = ui.createSearchRow(
                query, "Найти", this::applyQuery);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(8));
        searchRow.setLayoutParams(rowParams);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard search action runs the same path as the search button; other editor actions
        // are left to the default handling.
        query.setOnEditorActionListener((edited, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                applyQuery();
                return true;
            }
            return false;
        });
        searchPanel.addView(searchRow);
        LinearLayout searchActions = ui.row();
        searchActions.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        ui.separateRow(searchActions);
        searchActions.addView(ui.button(
                "По всему приложению", Color.WHITE, host::searchEverywhere),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        searchActions.addView(ui.icon("close",
                "Сбросить поиск и фильтры", this::resetFilters),
                new LayoutParams(ui.dp(48), ui.dp(48)));
        searchPanel.addView(searchActions);
        addView(searchPanel);

        statusCard = ui.card();
        statusCard.setGravity(Gravity.CENTER);
        statusCard.setPadding(ui.dp(24), ui.dp(24), ui.dp(24), ui.dp(24));
        statusCard.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(8));
        statusCard.setLayoutParams(cardParams);
        statusTitle = ui.text("", 18, Ui.INK, true);
        statusTitle.setGravity(Gravity.CENTER);
        statusTitle.setMaxWidth(ui.dp(280));
        statusTitle.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        statusTitle.setPadding(0, 0, 0, ui.dp(8));
        statusTitle.setAccessibilityHeading(true);
        statusCard.addView(statusTitle, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        status = ui.text("", 14, Ui.MUTED, false);
        status.setGravity(Gravity.CENTER);
        status.setMaxWidth(ui.dp(280));
        status.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        status.setPadding(0, 0, 0, 0);
        status.setLineSpacing(ui.dp(2), 1.3f);
        statusCard.addView(status, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        statusCard.setVisibility(GONE);
        addView(statusCard);
        entries = ui.column();
        addView(entries);
        // Loads the page at nextOffset, which after a failure is the offset that failed, so the
        // button also acts as retry.
        more = ui.button("Ещё", Color.WHITE, () -> load(nextOffset));
        more.setVisibility(GONE);
        addView(more);
        // Sets the filter icon state from the restored filters before the first load.
        updateFilterLabel();
    }

    /**
     * Detaches the search and filter row so the host can place it elsewhere; its buttons still act
     * on this view.
     */
    public LinearLayout takeControls() {
        removeView(controls);
        return controls;
    }

    /**
     * Opening shows the panel, tells the host and focuses the field; closing also hides the
     * keyboard and drops focus.
     */
    public void toggleSearch() {
        boolean opening = searchPanel.getVisibility() != VISIBLE;
        searchPanel.setVisibility(opening ? VISIBLE : GONE);
        host.searchVisibilityChanged(opening);
        if (opening) {
            query.requestFocus();
        } else {
            android.view.inputmethod.InputMethodManager keyboard =
                    (android.view.inputmethod.InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(query.getWindowToken(), 0);
            query.clearFocus();
        }
    }

    /**
     * Clears every filter and the query, but keeps mine equal to ownOnly so an own-only list stays
     * restricted.
     */
    private void resetFilters() {
        JSONObject empty = new JSONObject();
        CatalogFilterMapper.put(empty, "mine", ownOnly);
        filters = CatalogFilterMapper.parse(empty);
        query.setText("");
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(pagination);
        // Each attach starts again from the first page; the restore values set up in the
        // constructor then drive the reload of further pages.
        load(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        ScrollView scroll = findScroll();
        // Saves the scroll offset and page count that the constructor reads back; at least one
        // page is stored even if none loaded.
        preferences.edit()
                .putInt("scrollY", scroll == null ? 0 : scroll.getScrollY())
                .putInt("pages", Math.max(1, loadedPages))
                .apply();
        // A request in flight is dropped with the bump, so loading is cleared for the next
        // attach's load(0), as in refresh().
        revision++;
        loading = false;
        if (filterDialog != null) {
            filterDialog.dismiss();
        }
        getViewTreeObserver().removeOnScrollChangedListener(pagination);
        super.onDetachedFromWindow();
    }

    /**
     * True only for the latest revision, while the view is attached, the activity is neither
     * finishing nor destroyed and the session is unchanged.
     */
    private boolean isCurrent(long observed) {
        return observed == revision && isAttachedToWindow() && !activity.isDestroyed()
                && !activity.isFinishing() && account.equals(api.captureSession());
    }

    /**
     * Walks up the parent chain to the nearest ScrollView; it returns null when the view is not
     * inside one.
     */
    private ScrollView findScroll() {
        android.view.ViewParent parent = getParent();
        while (parent != null && !(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }
        return parent instanceof ScrollView ? (ScrollView) parent : null;
    }

    /**
     * Saves the trimmed query into the filters, hides the keyboard and reloads from the first
     * page.
     */
    private void applyQuery() {
        JSONObject value = CatalogFilterMapper.serialize(filters);
        CatalogFilterMapper.put(value, "query", query.getText().toString().trim());
        filters = CatalogFilterMapper.parse(value);
        android.view.inputmethod.InputMethodManager keyboard =
                (android.view.inputmethod.InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(query.getWindowToken(), 0);
        refresh();
    }

    /**
     * Persists the filters, resets the saved position to page 1 at the top, bumps the revision so
     * pending responses are ignored, clears paging state and entries, and loads from offset 0.
     */
    private void refresh() {
        preferences.edit().putString("filters", CatalogFilterMapper.serialize(filters).toString())
                .putInt("scrollY", 0).putInt("pages", 1).apply();
        revision++;
        loading = false;
        hasNext = false;
        loadFailed = false;
        loadedPages = 0;
        restorePages = 1;
        restoreScroll = 0;
        entries.removeAllViews();
        updateFilterLabel();
        load(0);
    }

    /**
     * Counts non-query filter keys whose value is not null, not empty and not "false"; for mine
     * true, sport "run" and a query, the count is 2.
     */
    private void updateFilterLabel() {
        JSONObject value = CatalogFilterMapper.serialize(filters);
        int active = 0;
        java.util.Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("query") && !value.isNull(key)
                    && !value.optString(key).isEmpty()
                    && !value.optString(key).equals("false")) {
                active++;
            }
        }
        filterButton.setContentDescription(active == 0
                ? "Фильтры" : "Фильтры · " + active);
        filterButton.setSelected(active > 0);
        filterButton.setImageDrawable(new SymbolDrawable(
                "filter", active > 0 ? Ui.ACCENT : Ui.INK));
    }

    /**
     * Feed kinds page by scrolling; other kinds use the button.
     */
    private boolean isFeed() {
        return kind.equals("activities") || kind.equals("posts");
    }

    private void showStatus(String heading, String message, boolean tall) {
        statusTitle.setText(heading);
        statusTitle.setVisibility(heading.isEmpty() ? GONE : VISIBLE);
        status.setText(message);
        // Tall cards get the 160dp minimum; an empty heading hides the title line.
        statusCard.setMinimumHeight(ui.dp(tall ? 160 : 96));
        statusCard.setVisibility(VISIBLE);
    }

    private void loadIfNearEnd() {
        // Skips non-feed kinds, a load in progress, the last page, a failed page and stale views.
        if (!isFeed() || loading || !hasNext || loadFailed || !isCurrent(revision)) {
            return;
        }
        ScrollView scroll = findScroll();
        // At the very top no automatic page is loaded.
        if (scroll == null || scroll.getScrollY() == 0) {
            return;
        }
        int[] entryLocation = new int[2];
        int[] viewportLocation = new int[2];
        entries.getLocationOnScreen(entryLocation);
        scroll.getLocationOnScreen(viewportLocation);
        // Loads when the entries end within one and a half viewport heights below the viewport
        // top: with the viewport at 100 and height 1000 the threshold is 1600, so a list ending at
        // 1500 loads the next page.
        double threshold = viewportLocation[1] + 1.5 * scroll.getHeight();
        if (entryLocation[1] + entries.getHeight() <= threshold) {
            load(nextOffset);
        }
    }

    /**
     * Offset 0 replaces the list and shows a loading card; a later offset shows the button
     * disabled with loading text under the existing entries.
     */
    private void load(int offset) {
        if (loading || !isCurrent(revision)) return;
        loading = true;
        loadFailed = false;
        more.setEnabled(false);
        more.setText(offset > 0 ? "Загружаем…" : "Ещё");
        more.setVisibility(offset > 0 ? VISIBLE : GONE);
        if (offset == 0) {
            showStatus("", "Загружаем…", false);
        } else {
            statusCard.setVisibility(GONE);
        }
        // Captured so that the callbacks can check that no refresh, detach or session change
        // happened meanwhile.
        long observed = revision;
        String path = CatalogFilterMapper.buildPath(
                kind, cityId, ownerId.isEmpty() ? account.userId() : ownerId,
                timeZone, filters, offset);
        api.request("GET", path, null, new ApiClient.Callback() {
            public void complete(JSONObject result) {
                if (!isCurrent(observed)) return;
                loading = false;
                more.setEnabled(true);
                // A first page replaces the entries and restarts the page count.
                if (offset == 0) {
                    entries.removeAllViews();
                    loadedPages = 0;
                }
                JSONArray items = result.optJSONArray("items");
                for (int index = 0; items != null && index < items.length(); index++) {
                    host.renderEntry(entries, items.optJSONObject(index));
                }
                loadedPages++;
                // A next page exists only when nextOffset is present and not null; otherwise
                // optInt gives 0, but hasNext stays false.
                boolean available = !result.isNull("nextOffset")
                        && result.has("nextOffset");
                nextOffset = result.optInt("nextOffset");
                hasNext = available;
                more.setText("Ещё");
                // The button is shown only for non-feed kinds; feeds rely on loadIfNearEnd.
                more.setVisibility(available && !isFeed() ? VISIBLE : GONE);
                // The empty-result card uses the current child count, so items the host chose not
                // to render also count as nothing found.
                if (entries.getChildCount() == 0) {
                    showStatus(
                            "Ничего не найдено",
                            "Измените поиск или фильтры.",
                            true
                    );
                } else {
                    statusCard.setVisibility(GONE);
                }
                // While restoring, each completed page starts the next until the saved page count
                // is reached; only then is the saved scroll applied, once.
                if (available && loadedPages < restorePages) {
                    load(nextOffset);
                } else if (restoreScroll > 0) {
                    ScrollView scroll = findScroll();
                    int y = restoreScroll;
                    restoreScroll = 0;
                    // Posted so that the scroll runs after the new entries are laid out and the
                    // target offset exists.
                    if (scroll != null) scroll.post(() -> scroll.scrollTo(0, y));
                }
            }
            public void fail(ApiClient.ApiException error) {
                // A 401 on a current request clears the session and asks the host for login; other
                // errors, or stale ones, go to the message path, which itself ignores stale calls.
                if (isCurrent(observed) && error.status == 401) {
                    api.clearSession();
                    host.requireLogin();
                    return;
                }
                fail(error.getMessage());
            }
            public void fail(String message) {
                if (!isCurrent(observed)) return;
                loading = false;
                more.setEnabled(true);
                more.setText("Повторить");
                more.setVisibility(VISIBLE);
                // Keeps the failed offset so that the button retries the same page.
                nextOffset = offset;
                showStatus("Не удалось загрузить", message, false);
                loadFailed = true;
            }
        });
    }

    /**
     * Builds a form with only the controls that apply to this kind, prefilled from the current
     * filters, and applies it only after parsing and validation succeed.
     */
    private void showFilters() {
        LinearLayout form = ui.column();
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        JSONObject initial = CatalogFilterMapper.serialize(filters);
        Map<String, EditText> textFields = new LinkedHashMap<>();
        Map<String, Spinner> choices = new LinkedHashMap<>();
        Map<String, String[]> values = new LinkedHashMap<>();
        CheckBox mine = new CheckBox(activity);
        mine.setText("Только мои");
        mine.setChecked(filters.mine());
        // Own-only lists lock the checkbox, since the mine flag is forced.
        mine.setEnabled(!ownOnly);
        form.addView(mine);
        CheckBox joined = new CheckBox(activity);
        joined.setText("Из моих сообществ");
        joined.setTextColor(Ui.INK);
        joined.setChecked(filters.joinedCommunitiesOnly());
        // The joined-communities and free-places boxes are built for every kind but added only
        // where they apply; when hidden, their value is saved as false.
        boolean canUseJoined = kind.equals("events") || kind.equals("posts")
                || kind.equals("activities");
        if (canUseJoined) form.addView(joined);
        CheckBox freeEvents = new CheckBox(activity);
        freeEvents.setText("Только со свободными местами");
        freeEvents.setTextColor(Ui.INK);
        freeEvents.setChecked(filters.hasFreePlaces());
        if (kind.equals("events")) form.addView(freeEvents);
        // Stored values parallel to the labels on the next line; an empty string stands for no
        // sport filter.
        String[] sports = {"", "run", "ride", "all"};
        addChoice(form, choices, values, initial, "sport", "Вид спорта", sports,
                new String[]{"Все", "Бег", "Велосипед", "Любой спорт"});
        if (kind.equals("events")) {
            addDate(form, textFields, initial, "dateFrom", "Дата от");
            addDate(form, textFields, initial, "dateTo", "Дата до");
        }
        if (kind.equals("events") || kind.equals("routes") || kind.equals("activities")) {
            addNumber(form, textFields, initial, "distanceMinKm", "Дистанция от, км");
            addNumber(form, textFields, initial, "distanceMaxKm", "Дистанция до, км");
        }
        if (kind.equals("events") || kind.equals("routes")) {
            addChoice(form, choices, values, initial, "surface", "Покрытие",
                    EntryOptions.SURFACES, EntryOptions.SURFACE_LABELS);
            addChoice(form, choices, values, initial, "difficulty", "Сложность",
                    EntryOptions.DIFFICULTIES, EntryOptions.DIFFICULTY_LABELS);
        }
        if (kind.equals("events")) {
            addNumber(form, textFields, initial, "paceMinSecondsPerKm", "Темп от, мин:сек/км");
            addNumber(form, textFields, initial, "paceMaxSecondsPerKm", "Темп до, мин:сек/км");
            addNumber(form, textFields, initial, "speedMinKmh", "Скорость от, км/ч");
            addNumber(form, textFields, initial, "speedMaxKmh", "Скорость до, км/ч");
        }
        // Places use a category selector instead of a spinner; its value is written after the
        // spinners.
        PlaceCategorySelectorView categorySelector = kind.equals("places")
                ? new PlaceCategorySelectorView(activity, filters.category(), true)
                : null;
        if (categorySelector != null) {
            form.addView(ui.text("Категория места", 13, Ui.MUTED, false));
            form.addView(categorySelector);
        }
        if (kind.equals("listings")) {
            addNumber(form, textFields, initial, "priceMin", "Цена от, ₽");
            addNumber(form, textFields, initial, "priceMax", "Цена до, ₽");
            addChoice(form, choices, values, initial, "category", "Категория",
                    EntryOptions.CATEGORIES, EntryOptions.CATEGORY_LABELS);
            addChoice(form, choices, values, initial, "condition", "Состояние",
                    EntryOptions.CONDITIONS, EntryOptions.CONDITION_LABELS);
            addChoice(form, choices, values, initial, "status", "Статус",
                    new String[]{"", "active", "reserved", "sold"},
                    new String[]{"Все", "Активно", "Зарезервировано", "Продано"});
        }
        // Shows the message of any failure from the positive button.
        TextView error = ui.text("", 14, 0xffc32d34, false);
        form.addView(error);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // The positive button gets no listener here; it is replaced after show, so a failed
        // validation leaves the dialog open with the error instead of closing it.
        filterDialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("Фильтры").setView(scroll)
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Сбросить", (dialog, which) -> resetFilters())
                .setPositiveButton("Применить", null).create();
        filterDialog.setOnShowListener(dialog -> {
            applyFilterActionColors();
            reserveFilterActionHeight(filterDialog, form);
            filterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                try {
                    // Starts from the current filters so that keys with no control here keep their
                    // values.
                    JSONObject value = CatalogFilterMapper.serialize(filters);
                    CatalogFilterMapper.put(value, "query", query.getText().toString().trim());
                    CatalogFilterMapper.put(value, "mine", mine.isChecked());
                    CatalogFilterMapper.put(value,
                            "joinedCommunitiesOnly",
                            canUseJoined && joined.isChecked());
                    CatalogFilterMapper.put(value, "hasFreePlaces",
                            kind.equals("events") && freeEvents.isChecked());
                    for (Map.Entry<String, EditText> item : textFields.entrySet()) {
                        String key = item.getKey();
                        // A decimal comma is accepted: "12,5" becomes 12.5.
                        String raw = item.getValue().getText().toString().trim()
                                .replace(',', '.');
                        Object parsed;
                        // An empty field clears the key with JSON null; dates stay as text, paces
                        // become seconds ("5:30" gives 330.0), and any other field must parse as a
                        // Double.
                        if (raw.isEmpty()) parsed = JSONObject.NULL;
                        else if (key.startsWith("date")) parsed = raw;
                        else if (key.startsWith("pace")) parsed = (double) parsePace(raw);
                        else parsed = Double.valueOf(raw);
                        CatalogFilterMapper.put(value, key, parsed);
                    }
                    for (Map.Entry<String, Spinner> item : choices.entrySet()) {
                        // The spinner position indexes the stored option values, not the shown
                        // labels.
                        CatalogFilterMapper.put(value, item.getKey(),
                                values.get(item.getKey())[item.getValue().getSelectedItemPosition()]);
                    }
                    if (categorySelector != null) {
                        CatalogFilterMapper.put(value, "category", categorySelector.getValue());
                    }
                    CatalogFilters selected = CatalogFilterMapper.parse(value);
                    // Validation runs before the new filters replace the current ones, so a
                    // failure leaves the filters, the list and the dialog unchanged.
                    CatalogFilterMapper.validate(selected);
                    filters = selected;
                    filterDialog.dismiss();
                    refresh();
                } catch (Exception exception) {
                    // Bad numbers get a fixed hint about numbers and pace format; other errors,
                    // including pace format errors, show their own message.
                    error.setText(exception instanceof NumberFormatException
                            ? "Проверьте числа и темп в формате 5:30"
                            : exception.getMessage());
                }
            });
        });
        filterDialog.show();
    }

    private void applyFilterActionColors() {
        for (int button : FILTER_ACTION_BUTTONS) {
            filterDialog.getButton(button).setTextColor(Ui.ACCENT);
        }
    }

    // Gives the action row its full measured height only when the dialog has room for it beside the form.
    private void reserveFilterActionHeight(
            AlertDialog dialog,
            LinearLayout content) {
        // The panel is expected to be a group with one child, the button row; anything else is
        // logged and the height is left as is.
        View panelView = dialog.findViewById(R.id.buttonPanel);
        if (!(panelView instanceof ViewGroup)) {
            Log.e(
                    "VmesteCatalog",
                    "Cannot reserve filter actions kind=" + kind
                            + " user=" + account.userId(),
                    new IllegalStateException(
                            "Unexpected Material action panel=" + panelView));
            return;
        }
        ViewGroup panel = (ViewGroup) panelView;
        if (panel.getChildCount() != 1) {
            Log.e(
                    "VmesteCatalog",
                    "Cannot reserve filter actions kind=" + kind
                            + " user=" + account.userId(),
                    new IllegalStateException(
                            "Unexpected Material action panel=" + panelView));
            return;
        }
        // Measures the button row at the panel's inner width with unbounded height and pins the
        // panel minimum to that height plus vertical padding.
        Runnable fitHeight = () -> {
            if (!dialog.isShowing() || panel.getWidth() == 0
                    || !(panel.getParent() instanceof View)) {
                return;
            }
            View dialogRoot = (View) panel.getParent();
            View row = panel.getChildAt(0);
            int panelHorizontalPadding = panel.getPaddingLeft()
                    + panel.getPaddingRight();
            int width = panel.getWidth() - panelHorizontalPadding;
            row.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(
                            0, View.MeasureSpec.UNSPECIFIED));
            int target = row.getMeasuredHeight() + panel.getPaddingTop()
                    + panel.getPaddingBottom();
            View title = dialog.findViewById(R.id.topPanel);
            // The space left is the dialog root height minus its padding, the title and the
            // measured height of the form's first row.
            int available = dialogRoot.getHeight() - dialogRoot.getPaddingTop()
                    - dialogRoot.getPaddingBottom()
                    - (title == null ? 0 : title.getHeight())
                    - content.getChildAt(0).getMeasuredHeight();
            // When the row would not fit, the minimum is dropped to 0 so the form keeps its room.
            if (target > available) {
                target = 0;
            }
            // Changing the minimum only when it differs keeps the layout listener from requesting
            // layout again and again.
            if (panel.getMinimumHeight() != target) {
                panel.setMinimumHeight(target);
                panel.requestLayout();
            }
        };
        panel.addOnLayoutChangeListener(
                (view, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom) ->
                        fitHeight.run());
        // The post covers the first layout; the listener recomputes whenever the panel's bounds
        // change.
        panel.post(fitHeight);
    }

    /**
     * Pace keys are shown as minutes:seconds text, so 330 shows as "5:30" and 65 as "1:05"; other
     * numbers use a decimal number keyboard.
     */
    private void addNumber(LinearLayout form, Map<String, EditText> numbers,
                           JSONObject initial, String key, String label) {
        String initialValue = initial.isNull(key) ? "" : initial.optString(key);
        if (key.startsWith("pace") && !initialValue.isEmpty()) {
            int seconds = initial.optInt(key);
            initialValue = (seconds / 60) + ":" + String.format(
                    java.util.Locale.ROOT, "%02d", seconds % 60);
        }
        EditText edit = ui.field(label, initialValue);
        edit.setInputType(key.startsWith("pace")
                ? InputType.TYPE_CLASS_TEXT
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        numbers.put(key, edit);
        form.addView(edit);
    }

    private void addDate(
            LinearLayout form,
            Map<String, EditText> dates,
            JSONObject initial,
            String key,
            String label
    ) {
        EditText edit = ui.field(label, initial.optString(key));
        // Not focusable, so a tap opens the date picker instead of the keyboard; a long press
        // clears the date.
        edit.setFocusable(false);
        edit.setOnLongClickListener(view -> {
            edit.setText("");
            return true;
        });
        edit.setOnClickListener(view -> {
            // The picker starts on the field's ISO date, or on today when the field is empty.
            java.time.LocalDate date = edit.getText().length() == 0
                    ? java.time.LocalDate.now()
                    : java.time.LocalDate.parse(edit.getText().toString());
            new DatePickerDialog(
                    activity,
                    (picker, year, month, day) -> edit.setText(
                            java.time.LocalDate.of(
                                    year, month + 1, day).toString()),
                    date.getYear(),
                    date.getMonthValue() - 1,
                    date.getDayOfMonth()
            ).show();
        });
        dates.put(key, edit);
        form.addView(edit);
    }

    /**
     * Options and labels are parallel arrays; the spinner shows the labels and the saved value is
     * the option at the selected index.
     */
    private void addChoice(LinearLayout form, Map<String, Spinner> choices,
                           Map<String, String[]> values, JSONObject initial, String key,
                           String label, String[] options, String[] labels) {
        form.addView(ui.text(label, 13, Ui.MUTED, false));
        Spinner spinner = new Spinner(activity);
        spinner.setContentDescription(label);
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        // Selects the option equal to the current value; with no match the spinner stays on the
        // first entry.
        for (int index = 0; index < options.length; index++) {
            if (options[index].equals(initial.optString(key))) spinner.setSelection(index);
        }
        choices.put(key, spinner);
        values.put(key, options);
        form.addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)));
    }

    /**
     * Accepts one or two digits of minutes and exactly two digits of seconds from 00 to 59: "5:30"
     * gives 330, "12:05" gives 725, while "5:3" and "5:60" are rejected.
     */
    private static int parsePace(String value) {
        String[] parts = value.split(":", -1);
        if (parts.length != 2
                || !parts[0].matches("[0-9]{1,2}")
                || !parts[1].matches("[0-5][0-9]")) {
            throw new IllegalArgumentException("Укажите темп в формате 5:30");
        }
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
