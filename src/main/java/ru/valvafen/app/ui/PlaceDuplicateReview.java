/*
 * Shows a dialog that lists existing places of the same category near a draft place's coordinates,
 * so the user can open one of them instead of creating a duplicate. show builds the dialog and
 * calls restart, which resets the state, arms a timeout and starts load. load pages through each
 * search region in turn and merges candidates by id until no data is left, a page cap is hit or an
 * error occurs, then calls showResults or showFailure. A generation counter is bumped on every
 * restart, cancel and dismissal, so callbacks from an older query or a closed dialog return
 * without touching the UI.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.GeoBounds;
import ru.valvafen.app.data.Measurements;
import ru.valvafen.app.data.NearbyPlaceCandidate;
import ru.valvafen.app.data.NearbyPlaceMapper;
import ru.valvafen.app.data.NearbyPlaceSearch;
import ru.valvafen.app.diagnostics.Log;

public final class PlaceDuplicateReview {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    /**
     * Session captured at construction; if the client's session later differs, isVisible turns
     * false and every pending callback is ignored.
     */
    private final ApiClient.Session account;
    private final BooleanSupplier current;
    private final Runnable closed;
    private final Consumer<JSONObject> open;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by candidate id, so a place returned by several pages or overlapping regions is kept
     * once, with the latest copy replacing the earlier one while its first insertion position is
     * kept.
     */
    private final Map<String, NearbyPlaceCandidate> candidates = new LinkedHashMap<>();

    private AlertDialog dialog;
    private LinearLayout rows;
    private TextView status;
    private Runnable accepted;
    private List<GeoBounds> bounds = Collections.emptyList();
    private double latitude;
    private double longitude;
    private String category;
    private boolean loading;
    /**
     * Incremented by restart, cancel and dismissal; a callback compares it with the value captured
     * when its request began and drops its result on mismatch.
     */
    private int generation;
    /**
     * Counts pages across all regions of one run, not per region; restart resets it.
     */
    private int pages;
    /**
     * Posted by restart and removed by any path that ends loading, so it fires only if a run has
     * not finished within the configured delay.
     */
    private final Runnable timeout = () -> showFailure("Не удалось завершить проверку похожих мест. Можно повторить или продолжить без проверки.");

    public PlaceDuplicateReview(
            Activity activity,
            Ui ui,
            ApiClient api,
            BooleanSupplier current,
            Runnable closed,
            Consumer<JSONObject> open
    ) {
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.current = current;
        this.closed = closed;
        this.open = open;
        this.account = api.captureSession();
    }

    /**
     * Throws before any view is built if payload lacks details or its latitude, longitude or
     * category.
     */
    public void show(JSONObject payload, Runnable accepted) throws Exception {
        this.accepted = accepted;
        JSONObject details = payload.getJSONObject("details");
        latitude = details.getDouble("latitude");
        longitude = details.getDouble("longitude");
        category = details.getString("category");
        bounds = NearbyPlaceSearch.createBounds(latitude, longitude, AppConfig.Places.DUPLICATE_RADIUS_METERS);
        LinearLayout body = ui.column();
        body.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        status = ui.text("", 14, Ui.INK, false);
        body.addView(status);
        rows = ui.column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        body.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(280)));
        // Both buttons get null listeners here. The positive listener is attached after show,
        // because AlertDialog buttons exist only once shown, and a listener set on the button
        // directly keeps a click from dismissing the dialog automatically.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Похожие места рядом")
                .setView(body)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Продолжить создание", null)
                .create();
        // Runs for every way the dialog closes (Cancel, back, accept, opening a place),
        // invalidating in-flight requests and the timeout before notifying the owner.
        dialog.setOnDismissListener(ignored -> {
            generation++;
            loading = false;
            handler.removeCallbacks(timeout);
            dialog = null;
            closed.run();
        });
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> accept());
        // Must follow dialog.show(), because isVisible requires isShowing and restart would
        // otherwise return without loading.
        restart();
    }

    /**
     * Safe to call after dismissal; with no dialog it only invalidates pending callbacks.
     */
    public void cancel() {
        generation++;
        loading = false;
        handler.removeCallbacks(timeout);
        if (dialog != null) dialog.dismiss();
    }

    private boolean isVisible() {
        return dialog != null
                && dialog.isShowing()
                && current.getAsBoolean()
                && account.equals(api.captureSession());
    }

    private boolean isQueryCurrent(int expected) {
        // Requiring loading also discards a late response after the timeout has already shown a
        // failure, even though generation did not change.
        return isVisible() && loading && generation == expected;
    }

    private void restart() {
        if (!isVisible()) return;
        generation++;
        pages = 0;
        candidates.clear();
        rows.removeAllViews();
        loading = true;
        status.setText("Проверяем места той же категории в радиусе " + Math.round(AppConfig.Places.DUPLICATE_RADIUS_METERS) + " м…");
        // Kept disabled until the run ends, and accept also refuses while loading.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, AppConfig.Places.DUPLICATE_TIMEOUT_MILLIS);
        load(0, 0, generation);
    }

    /**
     * Requests run one at a time: each response schedules the next page or region, so region and
     * offset describe the single request in flight.
     */
    private void load(int region, int offset, int expected) {
        if (!isQueryCurrent(expected)) return;
        String path = NearbyPlaceSearch.buildPath(bounds.get(region), category, offset);
        api.request("GET", path, null, new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                if (!isQueryCurrent(expected)) return;
                try {
                    JSONArray items = response.getJSONArray("items");
                    for (int index = 0; index < items.length(); index++) {
                        NearbyPlaceCandidate candidate = NearbyPlaceMapper.parse(
                                items.getJSONObject(index),
                                category,
                                latitude,
                                longitude,
                                AppConfig.Places.DUPLICATE_RADIUS_METERS
                        );
                        if (candidate != null) candidates.put(candidate.id(), candidate);
                    }
                    pages++;
                    // A present, non-null nextOffset means the current region has more pages.
                    boolean nextPage = response.has("nextOffset") && !response.isNull("nextOffset");
                    boolean nextRegion = region + 1 < bounds.size();
                    // Stop after a fixed number of pages and show what was found so far.
                    if (pages >= AppConfig.Places.DUPLICATE_MAX_PAGES && (nextPage || nextRegion)) {
                        showResults(true);
                    } else if (nextPage) {
                        int nextOffset = response.getInt("nextOffset");
                        // An offset that does not advance would request the same page forever;
                        // throwing sends the run to the catch block and shows a retry.
                        if (nextOffset <= offset) {
                            throw new IllegalArgumentException("Non-progressing nearby place page path="
                                    + path + " response=" + response);
                        }
                        load(region, nextOffset, expected);
                    } else if (nextRegion) {
                        load(region + 1, 0, expected);
                    } else {
                        showResults(false);
                    }
                } catch (Exception error) {
                    // Catches JSON errors, mapper exceptions and the non-progress check alike,
                    // logging the request context before offering a retry.
                    Log.e("VmestePlaceReview", "Cannot process nearby places path="
                            + path + " response=" + response + " latitude=" + latitude
                            + " longitude=" + longitude + " category=" + category, error);
                    showFailure("Не удалось проверить похожие места. Можно повторить или продолжить без проверки.");
                }
            }

            @Override
            public void fail(String message) {
                if (isQueryCurrent(expected)) {
                    showFailure("Не удалось проверить похожие места. " + message);
                }
            }
        });
    }

    /**
     * partial is true only when the page cap cut the search short.
     */
    private void showResults(boolean partial) {
        if (!isVisible()) return;
        loading = false;
        handler.removeCallbacks(timeout);
        rows.removeAllViews();
        List<NearbyPlaceCandidate> ordered = new ArrayList<>(candidates.values());
        // Nearest first; the list sort is stable, so equal distances keep the order in which ids
        // were first seen.
        ordered.sort(Comparator.comparingDouble(NearbyPlaceCandidate::distanceMeters));
        status.setText(partial
                ? "Проверена часть мест поблизости. Откройте существующее или продолжите создание."
                : ordered.isEmpty()
                ? "Похожих мест этой категории в радиусе " + Measurements.formatSmallDistance(AppConfig.Places.DUPLICATE_RADIUS_METERS) + " не найдено."
                : "Проверьте, нет ли вашего места в списке. Названия могут отличаться.");
        for (NearbyPlaceCandidate candidate : ordered) {
            rows.addView(ui.button(
                    candidate.title() + " · " + Measurements.formatSmallDistance(candidate.distanceMeters()),
                    Color.WHITE,
                    () -> openExisting(candidate.id())
            ));
        }
        // The text is reset because an earlier showFailure may have renamed the button to continue
        // without checking.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Продолжить создание");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    private void showFailure(String message) {
        if (!isVisible()) return;
        loading = false;
        handler.removeCallbacks(timeout);
        status.setText(message);
        rows.removeAllViews();
        rows.addView(ui.button("Повторить проверку", Color.WHITE, this::restart));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Продолжить без проверки");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Does not set loading or disable buttons. It only captures generation, so a restart or
     * dismissal before the response arrives discards it.
     */
    private void openExisting(String id) {
        if (!isVisible()) return;
        int expected = generation;
        status.setText("Открываем выбранное место…");
        api.request("GET", "/places/" + id, null, new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                if (!isVisible() || expected != generation) return;
                // The response is used only if its id matches the chosen candidate and its kind is
                // places; anything else is logged and shown as a failure.
                if (!id.equals(response.optString("id")) || !response.optString("kind").equals("places")) {
                    Log.e("VmestePlaceReview", "Unexpected selected place response expectedId="
                            + id + " response=" + response);
                    showFailure("Не удалось открыть выбранное место. Черновик сохранён.");
                    return;
                }
                // The dialog is dismissed first, then the fetched place is passed to the owner's
                // open callback.
                dialog.dismiss();
                open.accept(response);
            }

            @Override
            public void fail(String message) {
                if (isVisible() && expected == generation) {
                    showFailure(message + ". Черновик нового места сохранён.");
                }
            }
        });
    }

    /**
     * Ignored while a search is running. The accepted action is read into a local and run after
     * dismiss, whose listener invalidates any pending requests.
     */
    private void accept() {
        if (!isVisible() || loading) return;
        Runnable continueCreation = accepted;
        dialog.dismiss();
        continueCreation.run();
    }
}
