/*
 * Builds a screen of per-category notification switches and a lost-bike search area, loads their
 * values from the server when attached and sends them back on save. On attach a GET fills the form
 * through render, which rebuilds one card per entry of CATEGORIES plus a geography card; save
 * reads those same widgets, validates the radius and PATCHes the result. The search centre lives
 * in latitude, longitude and selectedCityId, which render, the map dialog and the profile-city
 * button all overwrite, so save sends whichever was set last. Every server reply passes through
 * callback, which drops it once the view is detached, the activity is ending or the session has
 * changed.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CatalogFilterMapper;
import ru.valvafen.app.data.CityCatalog;

public final class NotificationSettingsView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    /**
     * Session captured at construction; isCurrent compares it with the live one so replies that
     * arrive after a logout or account switch are ignored.
     */
    private final ApiClient.Session account;
    private final CityCatalog cities;
    private final double centerLatitude;
    private final double centerLongitude;
    private final Runnable requireLogin;
    private final Runnable requestPermission;
    private final Runnable saved;
    private final TextView status;
    private final LinearLayout form;
    /**
     * One entry per rendered category card, cleared and refilled by render and read by save to
     * build the categories array.
     */
    private final List<Controls> controls = new ArrayList<>();
    private CheckBox lostEnabled;
    private EditText radius;
    /**
     * Null latitude means no map point is chosen, so save sends selectedCityId instead of
     * coordinates.
     */
    private Double latitude;
    private Double longitude;
    private final String cityId;
    /**
     * Starts as the profile city; becomes null once a map point is confirmed.
     */
    private String selectedCityId;

    public NotificationSettingsView(
            Activity activity,
            Ui ui,
            ApiClient api,
            CityCatalog cities,
            String cityId,
            double centerLatitude,
            double centerLongitude,
            Runnable requireLogin,
            Runnable requestPermission,
            Runnable saved) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.cityId = cityId;
        this.cities = cities;
        this.selectedCityId = cityId;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.requireLogin = requireLogin;
        this.requestPermission = requestPermission;
        this.saved = saved;
        this.account = api.captureSession();
        setOrientation(VERTICAL);
        status = ui.text("Загружаем настройки…", 14, Ui.MUTED, false);
        status.setPadding(ui.dp(20), ui.dp(6), ui.dp(20), ui.dp(6));
        addView(status);
        form = ui.column();
        addView(form);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so re-attaching reloads; render clears the form and controls
        // first, so cards are not duplicated.
        api.request("GET", "/me/notification-settings", null, callback(this::render));
    }

    /**
     * Gate for every asynchronous result: false when the view is off screen, the activity is
     * finishing or destroyed, or the session differs from the one captured in the constructor.
     */
    private boolean isCurrent() {
        return isAttachedToWindow()
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && account.equals(api.captureSession());
    }

    private void render(JSONObject settings) {
        if (!isCurrent()) return;
        status.setText("");
        form.removeAllViews();
        controls.clear();
        JSONArray values = settings.optJSONArray("categories");
        for (Category category : CATEGORIES) {
            JSONObject saved = new JSONObject();
            // The loop does not break, so if the server lists a category twice the last matching
            // entry wins; a missing array leaves saved empty.
            for (int index = 0; values != null && index < values.length(); index++) {
                JSONObject value = values.optJSONObject(index);
                if (value.optString("category").equals(category.code())) saved = value;
            }
            LinearLayout card = ui.card();
            card.addView(ui.text(category.label(), 18, Ui.INK, true));
            // Both switches default to on when the server sends nothing for this category.
            CheckBox inApp = check("В приложении", saved.optBoolean("inApp", true));
            CheckBox push = check("На телефоне", saved.optBoolean("push", true));
            // The listener is attached after the initial setChecked, so loading a saved true value
            // does not trigger a permission request; only the user turning push on does.
            push.setOnCheckedChangeListener((view, checked) -> {
                if (checked) requestPermission.run();
            });
            card.addView(inApp);
            card.addView(push);
            controls.add(new Controls(category.code(), inApp, push));
            form.addView(card);
        }
        JSONObject lost = settings.optJSONObject("lostSearch");
        LinearLayout geography = ui.card();
        geography.addView(ui.text("Розыск рядом", 20, Ui.INK, true));
        lostEnabled = check(
                "Получать сообщения о пропаже рядом",
                lost != null && lost.optBoolean("enabled"));
        geography.addView(lostEnabled);
        // Without a lostSearch object the field shows "10"; otherwise optDouble falls back to 10
        // and String.valueOf turns it into "10.0".
        radius = ui.field("Радиус, км · от 1 до 200", lost == null ? "10" : String.valueOf(lost.optDouble("radiusKm", 10)));
        radius.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        geography.addView(radius);
        // isNull is true both for a missing key and an explicit JSON null, so either leaves the
        // coordinate unset.
        latitude = lost == null || lost.isNull("latitude") ? null : lost.optDouble("latitude");
        longitude = lost == null || lost.isNull("longitude") ? null : lost.optDouble("longitude");
        // A missing object or missing cityId key falls back to the profile city, while an explicit
        // null keeps null, which marks an area chosen on the map.
        selectedCityId = lost == null || !lost.has("cityId")
                ? cityId
                : (lost.isNull("cityId") ? null : lost.optString("cityId"));
        TextView territory = ui.text(
                "Выберите центр области на карте. Текущее местоположение не отслеживается.",
                14,
                Ui.MUTED,
                false);
        geography.addView(territory);
        CityCatalog.City city = cities.findById(selectedCityId);
        // The map opens on the selected city when the catalog knows it, otherwise on the
        // coordinates passed to the constructor.
        double defaultLatitude = city == null ? centerLatitude : city.latitude();
        double defaultLongitude = city == null ? centerLongitude : city.longitude();
        geography.addView(ui.button("Выбрать область на карте", Color.WHITE, () -> chooseTerritory(
                territory, defaultLatitude, defaultLongitude)));
        geography.addView(ui.button("Использовать город профиля", Color.WHITE, () -> {
            latitude = null;
            longitude = null;
            selectedCityId = cityId;
            territory.setText("Оповещения вокруг города профиля");
        }));
        form.addView(geography);
        form.addView(ui.button("Сохранить настройки", Ui.BLUE, this::save));
    }

    private void chooseTerritory(TextView target, double defaultLatitude, double defaultLongitude) {
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        TextView hint = ui.text("Нажмите на карту, чтобы выбрать центр области", 14, Ui.MUTED, false);
        content.addView(hint);
        GeographicMapView map = new GeographicMapView(activity);
        map.setShowWaypoints(true);
        map.setCenter(
                latitude == null ? defaultLatitude : latitude,
                longitude == null ? defaultLongitude : longitude,
                11);
        if (latitude != null) map.setPoints(point(latitude, longitude));
        // One-element arrays let the tap listener change the pending choice from inside a lambda;
        // the fields are only overwritten on confirm, so cancelling keeps the previous area.
        final Double[] selectedLatitude = {latitude};
        final Double[] selectedLongitude = {longitude};
        map.setOnMapTapListener((tappedLatitude, tappedLongitude) -> {
            selectedLatitude[0] = tappedLatitude;
            selectedLongitude[0] = tappedLongitude;
            map.setPoints(point(tappedLatitude, tappedLongitude), false);
            hint.setText("Центр выбран");
        });
        content.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(350)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Область розыска")
                .setView(content)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Выбрать", null)
                .create();
        // The positive click handler is replaced after show so that tapping without a point keeps
        // the dialog open with a hint instead of closing it automatically.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            if (!isCurrent()) {
                dialog.dismiss();
                return;
            }
            if (selectedLatitude[0] == null || selectedLongitude[0] == null) {
                hint.setText("Сначала выберите центр на карте");
                return;
            }
            latitude = selectedLatitude[0];
            longitude = selectedLongitude[0];
            // Clearing the city makes save send the coordinates with a null cityId.
            selectedCityId = null;
            target.setText("Центр области выбран");
            dialog.dismiss();
        }));
        dialog.show();
    }

    private void save() {
        JSONObject body = new JSONObject();
        JSONArray categories = new JSONArray();
        for (Controls control : controls) {
            JSONObject category = new JSONObject();
            CatalogFilterMapper.put(category, "category", control.code());
            CatalogFilterMapper.put(category, "inApp", control.inApp().isChecked());
            CatalogFilterMapper.put(category, "push", control.push().isChecked());
            categories.put(category);
        }
        final double radiusKm;
        try {
            // A comma decimal separator is accepted: "2,5" becomes 2.5 and passes.
            // NumberFormatException is an IllegalArgumentException, so text like "abc" lands in
            // the same catch as an out-of-range value.
            radiusKm = Double.parseDouble(radius.getText().toString().replace(',', '.'));
            // isFinite rejects inputs such as "NaN" and "Infinity" that parse without error; 0.5
            // and 250 fail the range check.
            if (!Double.isFinite(radiusKm) || radiusKm < 1 || radiusKm > 200) {
                throw new IllegalArgumentException("Укажите радиус от 1 до 200 км");
            }
        } catch (IllegalArgumentException invalidRadius) {
            status.setText("Укажите радиус от 1 до 200 км");
            return;
        }
        JSONObject searchArea = new JSONObject();
        CatalogFilterMapper.put(searchArea, "enabled", lostEnabled.isChecked());
        // Exactly one way of locating the area is meant: the city id when no point is chosen,
        // otherwise JSON null for cityId next to the coordinates.
        CatalogFilterMapper.put(searchArea, "cityId", latitude == null ? selectedCityId : JSONObject.NULL);
        CatalogFilterMapper.put(searchArea, "latitude", latitude);
        CatalogFilterMapper.put(searchArea, "longitude", longitude);
        CatalogFilterMapper.put(searchArea, "radiusKm", radiusKm);
        CatalogFilterMapper.put(body, "categories", categories);
        CatalogFilterMapper.put(body, "lostSearch", searchArea);
        status.setText("Сохраняем…");
        // The saved callback runs only after a successful PATCH reply and only while the view is
        // still current.
        api.request("PATCH", "/me/notification-settings", body, callback(ignored -> {
            status.setText("Настройки сохранены");
            saved.run();
        }));
    }

    private CheckBox check(String label, boolean checked) {
        CheckBox value = new CheckBox(activity);
        value.setText(label);
        value.setTextColor(Ui.INK);
        value.setChecked(checked);
        value.setMinHeight(ui.dp(48));
        return value;
    }

    private static JSONArray point(double latitude, double longitude) {
        // Wraps a single coordinate as a list containing one latitude-longitude pair, the shape
        // setPoints is given here.
        return new JSONArray().put(new JSONArray().put(Double.valueOf(latitude)).put(Double.valueOf(longitude)));
    }

    /**
     * Adapts a one-method handler to ApiClient.Callback so that every reply, success or failure,
     * is checked against isCurrent before touching the UI.
     */
    private ApiClient.Callback callback(Completed completed) {
        return new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                if (isCurrent()) completed.run(response);
            }
            @Override public void fail(ApiClient.ApiException error) {
                // A 401 while current clears the stored session and sends the user to login; any
                // other error, or a 401 after the view is stale, falls through to the message
                // path, which also ignores stale views.
                if (isCurrent() && error.status == 401) {
                    api.clearSession();
                    requireLogin.run();
                } else fail(error.getMessage());
            }
            @Override public void fail(String message) {
                if (isCurrent()) status.setText(message);
            }
        };
    }

    private interface Completed { void run(JSONObject response); }

    /**
     * List order sets the card order on screen, and each code is matched against the category
     * field of the server entries and sent back unchanged in save.
     */
    private static final List<Category> CATEGORIES = List.of(
            new Category("messages", "Сообщения"),
            new Category("reactions", "Реакции"),
            new Category("comments", "Комментарии"),
            new Category("follows", "Подписки"),
            new Category("communities", "Сообщества"),
            new Category("events", "Изменения встреч"),
            new Category("event_reminders", "Напоминания о встречах"),
            new Category("lost", "Розыск велосипедов"));

    private record Category(String code, String label) {}
    /**
     * Pairs a category code with its two switches so save can read them back without searching the
     * view tree.
     */
    private record Controls(String code, CheckBox inApp, CheckBox push) {}
}
