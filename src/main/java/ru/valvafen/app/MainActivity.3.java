package ru.valvafen.app;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import org.json.JSONObject;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.data.EntryLinkStore;
import ru.valvafen.app.ui.ActivityCarouselView;
import ru.valvafen.app.ui.CatalogScreenView;
import ru.valvafen.app.ui.DeferredFeedCardView;
import ru.valvafen.app.ui.EntryFeedCardView;
import ru.valvafen.app.ui.GeoCatalogView;
import ru.valvafen.app.ui.GlobalSearchView;
import ru.valvafen.app.ui.PersonPickerDialog;
import ru.valvafen.app.ui.SymbolDrawable;
import ru.valvafen.app.ui.Ui;

public final class MainActivity extends AppCompatActivity {
    private Ui ui;
    private ApiClient api;
    private CityCatalog cities;
    private FrameLayout pageBody;
    private LinearLayout content;
    private Runnable pendingMapPermission;
    private String selected = "activities";

    private String cityId = "554234";


    private String visibleKind = "activities";




    /**
     * Activities and posts share one title because they are two tabs of the same feed. Any unknown
     * kind gets the "Рядом" title.
     */
    private String title(String kind) {
        switch (kind) {
            case "lost":
                return "Поиск велосипедов";
            case "routes":
                return "Маршруты";
            case "places":
                return "Места";
            case "activities":
            case "posts":
                return "Вместе и точка";
            case "communities":
                return "Сообщества";
            case "bikes":
                return "Мои велосипеды";
            case "events":
                return "Совместные тренировки";
            case "listings":
                return "Барахолка";
            default:
                return "Рядом";
        }
    }

    private void showCollection(String kind) {
        showCollection(kind, false);
    }

    private void showCollection(String kind, boolean ownOnly) {
        // The key includes both the kind and the ownOnly flag, so the own-only view of a kind is
        // remembered as a separate screen from the full view.
        rememberScreen("collection:" + kind + ":" + ownOnly, () -> showCollection(kind, ownOnly));
        page(ownOnly ? "Мои · " + title(kind) : title(kind), true);
        visibleKind = kind;
        // The button is created before the catalog so that the catalog host can hide it while
        // search is expanded and show it again afterwards.
        FloatingActionButton create = addCreateButton(kind);
        CityCatalog.City city = cities.findById(cityId);
        // A city id missing from the catalog falls back to the Europe/Kaliningrad time zone
        // instead of failing.
        CatalogScreenView catalog = new CatalogScreenView(
                this,
                ui,
                api,
                kind,
                cityId,
                city == null ? "Europe/Kaliningrad" : city.timeZone(),
                ownOnly,
                new CatalogScreenView.Host() {
                    @Override
                    public void renderEntry(LinearLayout parent, JSONObject entry) {
                        addEntryCardTo(parent, entry, kind);
                    }

                    @Override
                    public void searchEverywhere() {
                        showGlobalSearch();
                    }

                    @Override
                    public void searchVisibilityChanged(boolean expanded) {
                        create.setVisibility(expanded ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void requireLogin() {
                        // Resets the selection to the activities feed before showing login.
                        selected = "activities";
                        renderLogin();
                    }
                });
        LinearLayout toolbar = ui.row();
        toolbar.setPadding(ui.dp(8), 0, ui.dp(8), 0);
        toolbar.setBackgroundColor(Ui.SURFACE);
        if (kind.equals("activities") || kind.equals("posts")) {
            // At a font scale of 1.5 or more the two labels may not fit side by side, so the tabs
            // scroll instead of being squeezed into fixed widths.
            boolean largeText = getResources().getConfiguration().fontScale >= 1.5f;
            TabLayout tabs = new TabLayout(this);
            tabs.setBackgroundColor(Ui.SURFACE);
            tabs.setTabMode(largeText ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            tabs.setTabTextColors(Ui.MUTED, Ui.ACCENT);
            tabs.setSelectedTabIndicatorColor(Ui.ACCENT);
            tabs.setTabRippleColor(ColorStateList.valueOf(0x18005BFF));
            String[] labels = {"Тренировки", "Публикации"};
            for (int index = 0; index < labels.length; index++) {
                TextView custom = ui.text(labels[index], 14,
                        index == (kind.equals("activities") ? 0 : 1) ? Ui.ACCENT : Ui.MUTED, true);
                custom.setGravity(Gravity.CENTER);
                custom.setMaxLines(1);
                custom.setPadding(0, ui.dp(12), 0, ui.dp(12));
                // The tab for the current kind is added already selected. The listener is
                // registered only afterwards, so this initial selection does not call
                // showCollection again and rebuild the screen.
                tabs.addTab(tabs.newTab().setText(labels[index]).setCustomView(custom),
                        index == (kind.equals("activities") ? 0 : 1));
            }
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Switching tabs rebuilds the whole screen for the other kind. Reselecting the
                    // current tab does nothing.
                    showCollection(tab.getPosition() == 0 ? "activities" : "posts");
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            toolbar.addView(tabs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            // An empty weighted spacer takes the place of the tabs, so the catalog controls stay
            // at the end of the toolbar.
            toolbar.addView(new View(this), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        toolbar.addView(catalog.takeControls(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(toolbar);
        content.addView(catalog);
        // Let the final feed entry move above the create button.
        content.setPadding(0, 0, 0, ui.dp(88));
    }

    /**
     * The button goes into pageBody, not into the scrolling content, so it floats over the feed at
     * the bottom end corner.
     */
    private FloatingActionButton addCreateButton(String kind) {
        FloatingActionButton create = new FloatingActionButton(this);
        create.setImageDrawable(new SymbolDrawable("plus", Color.WHITE));
        create.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        create.setBackgroundTintList(ColorStateList.valueOf(Ui.BLUE));
        create.setShapeAppearanceModel(create.getShapeAppearanceModel()
                .withCornerSize(ui.dp(28)));
        create.setContentDescription("Создать публикацию");
        create.setOnClickListener(button -> {
            // Activities and posts share one feed, so the user chooses which editor to open. Any
            // other kind opens its own editor directly.
            if (kind.equals("activities") || kind.equals("posts")) {
                String[] choices = {"Записать тренировку", "Написать публикацию"};
                new AlertDialog.Builder(this).setItems(choices,
                                (dialog, choice) -> showEditor(choice == 0 ? "activities" : "posts"))
                        .show();
            } else {
                showEditor(kind);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ui.dp(56), ui.dp(56), Gravity.END | Gravity.BOTTOM);
        params.setMargins(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        pageBody.addView(create, params);
        return create;
    }

    private void showEntryMenu(View anchor, JSONObject entry, String kind) {
        PopupMenu menu = new PopupMenu(this, anchor);
        JSONObject permissions = entry.optJSONObject("permissions");
        JSONObject details = entry.optJSONObject("details");
        // A missing ownerId reads as an empty string, so the entry only counts as the user's own
        // when the ids actually match.
        boolean own = entry.optString("ownerId").equals(api.getUserId());
        addEntryMenuAction(menu, "Поделиться ссылкой", () -> shareEntryLink(entry));
        if (!kind.equals("bikes")) {
            addEntryMenuAction(menu, "Отправить в чат", () -> chooseEntryRecipient(entry));
        }
        // Owners may edit unless the kind is lost or the server sends canEdit false. When there is
        // no permissions object, the owner may edit.
        boolean ownContent = own && !kind.equals("lost") &&
                (permissions == null || permissions.optBoolean("canEdit"));
        // A non-owner may edit an event only when the server explicitly grants canEdit.
        boolean ownedEvent = !own && kind.equals("events") &&
                permissions != null && permissions.optBoolean("canEdit");
        if (ownContent || ownedEvent)
            addEntryMenuAction(menu, "Редактировать",
                    () -> showEditor(kind, entry));
        // Only owners can delete. An explicit canDelete false still hides the action.
        if (own && (permissions == null || permissions.optBoolean("canDelete")))
            addEntryMenuAction(menu, "Удалить", () -> confirmEntryDeletion(entry, kind));
        // GPX export is offered only for routes and activities whose details include a points
        // array.
        if ((kind.equals("routes") || kind.equals("activities")) && details != null &&
                details.optJSONArray("points") != null)
            addEntryMenuAction(menu, "Экспорт GPX", () -> requestEntryGpxExport(entry));
        addEntryMenuAction(menu, "Пожаловаться", () -> report(entry.optString("id")));
        menu.show();
    }

    private void addEntryMenuAction(PopupMenu menu, String title, Runnable action) {
        menu.getMenu().add(title).setOnMenuItemClickListener(item -> {
            action.run();
            return true;
        });
    }

    private void shareEntryLink(JSONObject entry) {
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,
                        EntryLinkStore.publicUrl(entry.optString("id")));
        startActivity(Intent.createChooser(share, "Поделиться"));
    }

    private void chooseEntryRecipient(JSONObject entry) {
        PersonPickerDialog.show(this, ui, api,
                recipient -> showChats(recipient, entry.optString("id")), this::renderLogin);
    }

    /**
     * The account and entry ids go to SharedPreferences rather than a field, so they outlive the
     * activity if it is recreated while the picker is open. Request code 42 marks this result.
     */
    private void requestEntryGpxExport(JSONObject entry) {
        getSharedPreferences("gpx-export", MODE_PRIVATE).edit()
                .putString("accountId", api.getUserId())
                .putString("entryId", entry.optString("id")).apply();
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/gpx+xml")
                .putExtra(Intent.EXTRA_TITLE, "vmeste-route.gpx")
                .addCategory(Intent.CATEGORY_OPENABLE), 42);
    }

    /**
     * On success the server path is /kind/id, and the selected screen is then rebuilt so the
     * deleted entry drops out.
     */
    private void confirmEntryDeletion(JSONObject entry, String kind) {
        new AlertDialog.Builder(this).setTitle("Удалить публикацию?")
                .setMessage("Публикация исчезнет из ленты. Это действие нельзя отменить.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> api.request("DELETE",
                        "/" + kind + "/" + entry.optString("id"), null, callback(response -> showSelected()))).show();
    }

    private void addEntryCard(JSONObject entry, String kind) {
        addEntryCardTo(content, entry, kind);
    }

    private void addEntryCardTo(LinearLayout parent, JSONObject entry, String kind) {
        // Feed kinds use a deferred card that builds the full EntryFeedCardView only through the
        // supplier. The early return skips the generic card below.
        if (kind.equals("activities") || kind.equals("posts")) {
            parent.addView(new DeferredFeedCardView(this, ui, () -> {
                // The time zone comes from the entry's own city, not the selected one, and falls
                // back to Europe/Kaliningrad when that city is unknown.
                CityCatalog.City city = cities.findById(entry.optString("cityId"));
                return new EntryFeedCardView(this, ui, api, entry,
                        cities.getName(entry.optString("cityId")),
                        city == null ? "Europe/Kaliningrad" : city.timeZone(),
                        new EntryFeedCardView.Host() {
                    @Override
                    public void open() {
                        showDetail(entry, kind);
                    }

                    @Override
                    public void openAuthor() {
                        showPerson(entry.optString("ownerId"),
                                entry.optString("ownerName"));
                    }

                    @Override
                    public void showMenu(View anchor) {
                        showEntryMenu(anchor, entry, kind);
                    }

                    @Override
                    public void openComments() {
                        showDiscussion(entry.optString("id"), false);
                    }

                    @Override
                    public void requireLogin() {
                        renderLogin();
                    }
                });
            }));
            return;
        }
        LinearLayout card = ui.card();
        parent.addView(card);
        JSONObject details = entry.optJSONObject("details");
        LinearLayout top = ui.row();
        String type = entry.optString("sport");
        top.addView(ui.text(
                (type.equals("ride") ? "Велосипед · " : type.equals("run") ? "Бег · " : "")
                        + cities.getName(entry.optString("cityId")),
                12, Ui.MUTED, false), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The icon is built with a no-op action and rewired below, because the menu needs the
        // clicked view as its anchor.
        ImageButton overflow = ui.icon("more", "Меню публикации", () -> {
        });
        overflow.setOnClickListener(view -> showEntryMenu(view, entry, kind));
        top.addView(overflow, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        card.addView(top);
        TextView title = ui.text(entry.optString("title"), 18, Ui.INK, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setOnClickListener(view -> showDetail(entry, kind));
        card.addView(title);
        if (!entry.optString("ownerName").isEmpty()) {
            TextView owner = ui.text(entry.optString("ownerName"), 13, Ui.MUTED, false);
            // The height of 48dp keeps the author name a usable touch target.
            owner.setMinimumHeight(ui.dp(48));
            owner.setGravity(Gravity.CENTER_VERTICAL);
            owner.setOnClickListener(view -> showPerson(entry.optString("ownerId"),
                    entry.optString("ownerName")));
            card.addView(owner);
        }
        // The carousel is added only when mediaIds is present and not empty.
        if (details != null && details.optJSONArray("mediaIds") != null &&
                details.optJSONArray("mediaIds").length() > 0) {
            card.addView(new ActivityCarouselView(this, ui, api, null,
                    details.optJSONArray("mediaIds"), false,
                    () -> showDetail(entry, kind)));
        }
        if (!entry.optString("description").isEmpty()) {
            TextView description = ui.text(entry.optString("description"), 14, Ui.INK, false);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(description);
        }
        if (kind.equals("listings") && details != null)
            card.addView(ui.text(details.optString("price", "0") + " ₽", 20, Ui.INK, true));
        if (kind.equals("events") && details != null) {
            card.addView(ui.text(formatDate(details.optString("startsAt")), 14, Ui.ACCENT, true));
            card.addView(ui.text(details.optString("meetingPoint"), 13, Ui.MUTED, false));
        }
        card.setOnClickListener(view -> showDetail(entry, kind));
        card.addView(ui.button("Открыть", Color.WHITE, () -> showDetail(entry, kind)));
    }

    private void showDiscover() {
        rememberScreen("discover", this::showDiscover);
        page("Рядом", true);
        LinearLayout actions = ui.row();
        actions.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        ui.separateRow(actions);
        actions.addView(ui.button("Список встреч", Color.WHITE,
                        () -> showCollection("events")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(ui.button("Барахолка", Color.WHITE,
                        () -> showCollection("listings")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(actions);
        content.addView(new GeoCatalogView(this, ui, api, cities.findById(cityId),
                new GeoCatalogView.Host() {
                    @Override
                    public void openEntry(JSONObject entry) {
                        showDetail(entry, entry.optString("kind"));
                    }

                    @Override
                    public void requireLogin() {
                        renderLogin();
                    }

                    @Override
                    public void create(String kind) {
                        showEditor(kind);
                    }

                    @Override
                    public void importGpx() {
                        chooseGpxImport();
                    }

                    @Override
                    public void requestLocationPermission(Runnable result) {
                        // Only one callback is kept. A second request before the result arrives
                        // replaces the first. Request code 46 marks this permission result.
                        pendingMapPermission = result;
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 46);
                    }
                }));
    }

    private void chooseGpxImport() {
        String[] choices = {"Запланированный маршрут", "Выполненная тренировка"};
        new AlertDialog.Builder(this).setTitle("Что импортируем из GPX?")
                .setItems(choices, (dialog, choice) -> {
                    // Choosing a planned route opens the route editor first and then the picker.
                    // Request codes 41 and 45 tell the two import kinds apart when the result
                    // comes back.
                    if (choice == 0) showEditor("routes");
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .setType("*/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), choice == 0 ? 41 : 45);
                }).show();
    }

    private void showGlobalSearch() {
        rememberScreen("search", this::showGlobalSearch);
        page("Поиск", false);
        content.addView(new GlobalSearchView(this, ui, api, new GlobalSearchView.Host() {
            @Override
            public void renderEntry(LinearLayout parent, JSONObject entry) {
                // Search results mix kinds, so each card uses the kind stored in its own entry.
                addEntryCardTo(parent, entry, entry.optString("kind"));
            }

            @Override
            public void openPerson(String identifier, String fallbackName) {
                showPerson(identifier, fallbackName);
            }

            @Override
            public void requireLogin() {
                renderLogin();
            }
        }));
    }
}
