/*
 * Shows a map-driven catalogue of four entry kinds, fetching entries page by page for each visible
 * map region and showing them as map markers and as a card list. Per-account SharedPreferences
 * keep the chosen kind, per-kind filters and the map camera across sessions. A revision counter
 * guards the search flow: searchVisibleArea resets all results and bumps it, loadNext pages
 * through the regions in turn, and responses from an older revision are dropped. A separate
 * locationRevision guards the one-shot device-location flow, which may pass through a permission
 * prompt and a wait for window focus before the fix starts. Detaching cancels location,
 * invalidates in-flight requests, and saves the camera and filters.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.CatalogFilterMapper;
import ru.valvafen.app.data.CatalogFilters;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.data.GeoBounds;
import ru.valvafen.app.data.GeoCatalogEntryMapper;
import ru.valvafen.app.data.GeoCatalogQuery;
import ru.valvafen.app.data.MapLocationFix;
import ru.valvafen.app.data.MapMarker;
import ru.valvafen.app.data.Measurements;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.location.OneShotMapLocation;

/** Map-driven catalogue shared by routes, places, meetings and lost bikes. */
public final class GeoCatalogView extends LinearLayout {
  /** Callbacks to the hosting screen. */
  public interface Host {
    /**
     * Called when there is no session, or when a current request fails with status 401.
     */
    void requireLogin();
    void openEntry(JSONObject entry);
    void importGpx();
    /**
     * Receives the kind currently shown, one of the KINDS values.
     */
    void create(String kind);

    /**
     * Asks for the location permission and runs the callback afterwards;
     * the callback checks itself whether the permission was granted. By
     * default the callback runs at once.
     */
    default void requestLocationPermission(Runnable result) {
      result.run();
    }
  }

  /**
   * KINDS and LABELS are parallel lists matched by index in renderModes, so they must keep the
   * same length and order.
   */
  private static final List<String> KINDS =
      List.of("routes", "places", "events", "lost");
  private static final List<String> LABELS =
      List.of("Маршруты", "Места", "Встречи", "Розыск");

  private final Activity activity;
  private final Ui ui;
  private final ApiClient api;
  private final Host host;
  private final CityCatalog.City profileCity;
  private final ApiClient.Session account;
  private final SharedPreferences preferences;
  /**
   * Main-looper handler used only to debounce camera saves.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Held as one Runnable instance so removeCallbacks can cancel the exact save that was posted
   * earlier.
   */
  private final Runnable saveCamera = this::saveCamera;
  /**
   * Keyed by entry id in insertion order; an id seen again replaces the stored object but keeps
   * its original position in the list.
   */
  private final Map<String, JSONObject> items = new LinkedHashMap<>();
  /**
   * One RegionPage per bounds returned by map.getVisibleBounds, each paged independently.
   */
  private final List<RegionPage> regions = new ArrayList<>();
  private final Map<String, MapMarker> markers = new LinkedHashMap<>();

  private final LinearLayout modes;
  private final EditText query;
  private final GeographicMapView map;
  private final Button searchArea;
  private final Button myLocation;
  private final OneShotMapLocation locationRequest;
  private final TextView locationStatus;
  private final Button importGpx;
  private final TextView status;
  private final LinearLayout selected;
  private final LinearLayout entries;
  private final Button more;

  private String kind;
  private CatalogFilters filters;
  /**
   * Bumped by every new search and by detaching; callbacks carrying an older value do nothing.
   */
  private long revision;
  /**
   * Bumped on each location attempt and on cancel, so permission callbacks and deferred starts
   * from older attempts are ignored.
   */
  private long locationRevision;
  private boolean requestingLocationPermission;
  private boolean waitingForWindowFocus;
  /**
   * Index where findNextRegion starts its wrapping scan.
   */
  private int nextRegion;
  /**
   * Ensures only one catalogue request is in flight at a time.
   */
  private boolean loading;
  /**
   * Makes the automatic first search run once, whichever of the layout listener or
   * onAttachedToWindow gets there first.
   */
  private boolean initialSearch;
  private String selectedId = "";
  private AlertDialog filterDialog;

  public GeoCatalogView(Activity activity, Ui ui, ApiClient api,
      CityCatalog.City profileCity, Host host) {
    super(activity);
    this.activity = activity;
    this.ui = ui;
    this.api = api;
    this.host = host;
    this.profileCity = profileCity;
    // Snapshot of the session at construction; later compared with api.captureSession() so work
    // for a session that has since changed is dropped.
    account = api.captureSession();
    // The preference file name includes the user id, so each account keeps its own kind, filters
    // and camera.
    preferences =
        activity.getSharedPreferences(
            "geo-catalog-" + account.userId(), Activity.MODE_PRIVATE);
    String saved = preferences.getString("kind", "routes");
    // Any stored value that is not a known kind falls back to routes.
    kind = KINDS.contains(saved) ? saved : "routes";
    filters = restoreFilters(kind);
    setOrientation(VERTICAL);
    setPadding(ui.dp(16), 0, ui.dp(16), 0);

    modes = ui.row();
    ui.separateRow(modes);
    addView(modes);
    renderModes();

    query = ui.field("Поиск на карте", filters.query());
    LinearLayout search =
        ui.createSearchRow(query, "Найти на карте", this::searchVisibleArea);
    query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // The keyboard search action runs the same search as the button and returns true to consume
    // the event.
    query.setOnEditorActionListener(
        (field, actionId, event) -> {
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchVisibleArea();
            return true;
          }
          return false;
        });
    addView(search);

    map = new GeographicMapView(activity);
    map.setContentDescription(
        "Карта объектов. Перемещайте и меняйте масштаб. Объекты также "
            + "доступны списком ниже.");
    restoreCamera();
    map.setOnMarkerTapListener(this::selectMarker);
    // searchVisibleArea returns early while the map has no size, so the first search waits for a
    // layout with positive width and height while attached.
    map.addOnLayoutChangeListener(
        (view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
          if (!initialSearch && right > left && bottom > top && isAttachedToWindow()) {
            initialSearch = true;
            searchVisibleArea();
          }
        });
    addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(320)));

    searchArea =
        ui.button(
            "Искать в этой области",
            Ui.BLUE,
            this::searchVisibleArea);
    addView(searchArea);

    // With large fonts the action row becomes a column and the filter button and home icon get
    // their own row inside it.
    boolean largeFont = getResources().getConfiguration().fontScale >= AppConfig.Accessibility.LARGE_TEXT_THRESHOLD;
    LinearLayout actionRow = largeFont ? ui.column() : ui.row();
    ui.separateRow(actionRow);
    // Without large fonts filterRow is the same object as actionRow, so filters, add and home
    // share one row.
    LinearLayout filterRow = largeFont ? ui.row() : actionRow;
    ui.separateRow(filterRow);
    Button filtersButton = ui.button("Фильтры", Color.WHITE, this::showFilters);
    filterRow.addView(filtersButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    if (largeFont) {
      actionRow.addView(filterRow);
    }
    Button add = ui.button("Добавить", Color.WHITE,
        () -> host.create(kind));
    actionRow.addView(add, new LayoutParams(largeFont ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT,
        largeFont ? 0 : 1));
    View home = ui.icon("location",
        "В город из профиля", this::centerOnProfile);
    filterRow.addView(
        home, new LayoutParams(ui.dp(48), ui.dp(48)));
    addView(actionRow);

    // The one-shot request reports a fix to centerOnDevice or a message to showLocationFailure.
    locationRequest = new OneShotMapLocation(activity, this::centerOnDevice,
        this::showLocationFailure);
    myLocation = ui.button("Моё место", Color.WHITE, this::requestMyLocation);
    addView(myLocation);

    locationStatus = ui.text("", 13, Ui.MUTED, false);
    locationStatus.setVisibility(GONE);
    addView(locationStatus);

    importGpx = ui.button("Импортировать GPX", Color.WHITE, host::importGpx);
    importGpx.setVisibility(kind.equals("routes") ? VISIBLE : GONE);
    addView(importGpx);

    status = ui.text("", 14, Ui.MUTED, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    addView(status);

    selected = ui.column();
    addView(selected);
    entries = ui.column();
    addView(entries);
    more = ui.button("Показать ещё", Color.WHITE, this::loadNext);
    more.setVisibility(GONE);
    addView(more);

    // Each camera move cancels the pending save and posts a new one 500 ms later, so only a
    // position held for 500 ms is written.
    map.setOnCameraChangedListener(
        () -> {
          handler.removeCallbacks(saveCamera);
          handler.postDelayed(saveCamera, 500);
          searchArea.setText("Искать в этой области");
        });
  }

  /**
   * Reads the JSON stored under "filters-" plus the kind ("{}" on first use), parses and validates
   * it; any failure, such as bad JSON or failed validation, is logged and filters parsed from an
   * empty object are returned.
   */
  private CatalogFilters restoreFilters(String target) {
    try {
      JSONObject stored =
          new JSONObject(preferences.getString("filters-" + target, "{}"));
      CatalogFilters restored = CatalogFilterMapper.parse(stored);
      CatalogFilterMapper.validate(restored);
      return restored;
    } catch (Exception error) {
      Log.e("VmesteGeo", "Cannot restore map filters account="
          + account.userId() + " kind=" + target, error);
      return CatalogFilterMapper.parse(new JSONObject());
    }
  }

  /**
   * Stored coordinates are strings read back with Double.parseDouble; a non-numeric value throws
   * NumberFormatException and a key stored with another type makes getFloat throw
   * ClassCastException, and both fall back to centerOnProfile.
   */
  private void restoreCamera() {
    double fallbackLatitude =
        profileCity == null ? 54.7104 : profileCity.latitude();
    double fallbackLongitude =
        profileCity == null ? 20.5101 : profileCity.longitude();
    try {
      map.setCenter(Double.parseDouble(
              preferences.getString(
                  "latitude", String.valueOf(fallbackLatitude))),
          Double.parseDouble(
              preferences.getString(
                  "longitude", String.valueOf(fallbackLongitude))),
          preferences.getFloat("zoom", 13f));
    } catch (RuntimeException error) {
      Log.e("VmesteGeo", "Cannot restore map camera account=" + account.userId(),
          error);
      centerOnProfile();
    }
  }

  private void centerOnProfile() {
    if (profileCity != null) {
      map.setCenter(profileCity.latitude(), profileCity.longitude(), 13f);
    } else {
      map.setCenter(54.7104, 20.5101, 13f);
    }
  }

  /** Start or cancel a single, explicit foreground fix. */
  private void requestMyLocation() {
    // Ignored when detached or when the account has changed since construction.
    if (!isAttachedToWindow() || !account.equals(api.captureSession())) {
      return;
    }
    if (locationRequest.isRunning()
        || requestingLocationPermission
        || waitingForWindowFocus) {
      cancelDeviceLocation();
      setLocationStatus(
          "Определение места отменено. Область карты сохранена.");
      return;
    }
    // The revision is bumped before anything starts, so callbacks from earlier attempts fail
    // isLocationCurrent.
    long expected = ++locationRevision;
    if (OneShotMapLocation.hasPermission(activity)) {
      beginDeviceLocation(expected);
      return;
    }
    // Marks the prompt as pending so a second tap while it is open counts as cancel.
    requestingLocationPermission = true;
    myLocation.setText("Отмена");
    setLocationStatus("Разрешите местоположение для разового поиска на карте.");
    try {
      // The callback may run at once (default Host) or later, so it rechecks revision, attachment,
      // activity state and account before reading the permission.
      host.requestLocationPermission(
          () -> {
            if (!isLocationCurrent(expected)) {
              return;
            }
            requestingLocationPermission = false;
            if (!OneShotMapLocation.hasPermission(activity)) {
              showLocationFailure(
                  "Доступ к местоположению не разрешён. Карту можно перемещать вручную.");
              return;
            }
            beginDeviceLocation(expected);
          });
    } catch (RuntimeException runtimeFailure) {
      // Clears the pending flag so the next tap starts a new attempt rather than cancelling.
      requestingLocationPermission = false;
      Log.e("VmesteMapLocation",
          "Cannot request foreground map location permission account="
              + account.userId(), runtimeFailure);
      showLocationFailure(
          "Не удалось открыть запрос местоположения. Карту можно перемещать вручную.");
    }
  }

  /**
   * If the window lacks focus, for example while a permission dialog still covers it, the start is
   * deferred and onWindowFocusChanged resumes it.
   */
  private void beginDeviceLocation(long expected) {
    if (!isLocationCurrent(expected)) {
      return;
    }
    if (!hasWindowFocus()) {
      waitingForWindowFocus = true;
      setLocationStatus("Вернитесь к карте, чтобы определить место.");
      return;
    }
    waitingForWindowFocus = false;
    myLocation.setText("Отменить поиск места");
    setLocationStatus("Определяем местоположение…");
    locationRequest.start();
  }

  /**
   * A location step counts only if it belongs to the latest attempt and the view, activity and
   * account are all still live.
   */
  private boolean isLocationCurrent(long expected) {
    return expected == locationRevision && isAttachedToWindow()
        && !activity.isDestroyed() && !activity.isFinishing()
        && account.equals(api.captureSession());
  }

  /**
   * The revision check compares locationRevision with itself, so only attachment, activity state,
   * account and window focus gate the fix; the zoom is kept, the camera is saved at once rather
   * than debounced, and no search starts on its own. Accuracy is rounded, e.g. 23.6 becomes 24 m.
   */
  private void centerOnDevice(MapLocationFix fix) {
    if (!isLocationCurrent(locationRevision) || !hasWindowFocus()) {
      return;
    }
    myLocation.setText("Моё место");
    map.setCenter(fix.latitude(), fix.longitude(), map.getZoom());
    saveCamera();
    setLocationStatus("Место найдено · точность около "
        + Math.round(fix.accuracyMeters()) + " м. Нажмите «Искать в этой области».");
  }

  private void showLocationFailure(String message) {
    if (!isLocationCurrent(locationRevision)) {
      return;
    }
    myLocation.setText("Моё место");
    setLocationStatus(message);
  }

  /**
   * An empty message hides the status line.
   */
  private void setLocationStatus(String message) {
    locationStatus.setText(message);
    locationStatus.setVisibility(message.isEmpty() ? GONE : VISIBLE);
  }

  /**
   * Bumping locationRevision makes any pending permission callback or deferred start a no-op.
   */
  private void cancelDeviceLocation() {
    locationRevision++;
    requestingLocationPermission = false;
    waitingForWindowFocus = false;
    locationRequest.cancel();
    myLocation.setText("Моё место");
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    // Skips focus events that arrive before locationRequest has been assigned.
    if (locationRequest == null) {
      return;
    }
    // Regaining focus resumes a deferred start under the current revision; losing focus while a
    // fix runs cancels it.
    if (hasWindowFocus && waitingForWindowFocus) {
      beginDeviceLocation(locationRevision);
    } else if (!hasWindowFocus && locationRequest.isRunning()) {
      cancelDeviceLocation();
      setLocationStatus(
          "Определение места остановлено. Область карты сохранена.");
    }
  }

  /**
   * Coordinates are written as strings via String.valueOf and read back with parseDouble, keeping
   * double precision; zoom is a float, and apply writes asynchronously.
   */
  private void saveCamera() {
    preferences.edit()
        .putString("latitude", String.valueOf(map.getCenterLatitude()))
        .putString("longitude", String.valueOf(map.getCenterLongitude()))
        .putFloat("zoom", map.getZoom())
        .apply();
  }

  /**
   * With large fonts, indices 0 and 2 each open a new row, giving two rows of two buttons;
   * otherwise all four share the modes row with equal weight, and the current kind is shown in
   * blue.
   */
  private void renderModes() {
    modes.removeAllViews();
    boolean wrap = getResources().getConfiguration().fontScale >= AppConfig.Accessibility.LARGE_TEXT_THRESHOLD;
    modes.setOrientation(wrap ? VERTICAL : HORIZONTAL);
    LinearLayout row = modes;
    for (int index = 0; index < KINDS.size(); index++) {
      if (wrap && index % 2 == 0) {
        row = ui.row();
        ui.separateRow(row);
        modes.addView(
            row,
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
      String value = KINDS.get(index);
      Button button =
          ui.button(
              LABELS.get(index),
              kind.equals(value) ? Ui.BLUE : Color.WHITE,
              () -> changeKind(value));
      button.setPadding(ui.dp(2), ui.dp(4), ui.dp(2), ui.dp(4));
      button.setTextSize(wrap ? 14 : 12);
      button.setContentDescription("Карта: " + LABELS.get(index));
      row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
  }

  /**
   * Saves the old kind's filters, including the typed query, before loading the new kind's filters
   * and query text, then stores the kind and starts a fresh search.
   */
  private void changeKind(String value) {
    if (kind.equals(value)) {
      return;
    }
    persistFilters();
    kind = value;
    filters = restoreFilters(kind);
    query.setText(filters.query());
    preferences.edit().putString("kind", kind).apply();
    importGpx.setVisibility(kind.equals("routes") ? VISIBLE : GONE);
    renderModes();
    searchVisibleArea();
  }

  /**
   * Merges the trimmed query text into the filters and reparses, so the filters field matches what
   * is stored; text typed but not submitted is still used by the next search.
   */
  private void persistFilters() {
    JSONObject stored = CatalogFilterMapper.serialize(filters);
    CatalogFilterMapper.put(stored, "query", query.getText().toString().trim());
    filters = CatalogFilterMapper.parse(stored);
    preferences.edit().putString("filters-" + kind, stored.toString()).apply();
  }

  /**
   * Same liveness checks as isLocationCurrent, applied to the search revision.
   */
  private boolean isCurrent(long expected) {
    return expected == revision
        && isAttachedToWindow()
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && account.equals(api.captureSession());
  }

  private void searchVisibleArea() {
    if (!api.hasSession()) {
      host.requireLogin();
      return;
    }
    // Silently skips while the map is unmeasured; the layout listener starts the first search
    // later.
    if (map.getWidth() <= 0 || map.getHeight() <= 0) {
      return;
    }
    persistFilters();
    InputMethodManager input =
        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    input.hideSoftInputFromWindow(query.getWindowToken(), 0);

    // Bumping revision makes any in-flight response stale, which is why loading can be cleared
    // here without waiting for it.
    revision++;
    loading = false;
    items.clear();
    markers.clear();
    selectedId = "";
    map.setSelectedMarker("");
    map.setPoints(new JSONArray(), false);
    map.setMarkers(java.util.Collections.emptyList());
    selected.removeAllViews();
    entries.removeAllViews();
    regions.clear();
    // Every visible bounds starts at offset 0, neither complete nor loaded.
    for (GeoBounds bounds : map.getVisibleBounds()) {
      regions.add(new RegionPage(bounds, 0, false, false));
    }
    nextRegion = 0;
    more.setVisibility(GONE);
    loadNext();
  }

  private void loadNext() {
    // Returns while a request is in flight, after the revision has gone stale, or when there are
    // no regions.
    if (loading || !isCurrent(revision) || regions.isEmpty()) {
      return;
    }
    int regionIndex = findNextRegion();
    if (regionIndex < 0) {
      more.setVisibility(GONE);
      return;
    }
    RegionPage page = regions.get(regionIndex);
    // Revision and index are captured so the callback checks the request it belongs to, not
    // whatever is current later.
    long requestedRevision = revision;
    int requestedIndex = regionIndex;
    loading = true;
    more.setEnabled(false);
    searchArea.setText("Ищем…");
    // The searching message is shown only before any item has arrived.
    status.setText(items.isEmpty() ? "Ищем рядом с выбранным местом…" : "");
    String zone =
        profileCity == null ? "Europe/Kaliningrad" : profileCity.timeZone();
    String path =
        GeoCatalogQuery.buildPath(
            kind, page.bounds(), filters, account.userId(), zone, page.offset());
    api.request(
        "GET",
        path,
        null,
        new ApiClient.Callback() {
          @Override
          public void complete(JSONObject response) {
            if (!isCurrent(requestedRevision)) {
              return;
            }
            loading = false;
            // The mapper receives the bounds of every region, not only the one just fetched.
            JSONArray pageItems = response.optJSONArray("items");
            List<GeoBounds> pageBounds = new ArrayList<>();
            for (RegionPage region : regions) {
              pageBounds.add(region.bounds());
            }
            for (int index = 0;
                pageItems != null && index < pageItems.length();
                index++) {
              JSONObject item = pageItems.optJSONObject(index);
              // Items without an id are skipped, so an empty selectedId never matches a stored
              // item.
              if (item != null && !item.optString("id").isEmpty()) {
                items.put(item.optString("id"), item);
                MapMarker marker =
                    GeoCatalogEntryMapper.createMarker(item, kind, pageBounds);
                if (marker != null) {
                  markers.put(marker.id(), marker);
                }
              }
            }
            // A missing or null nextOffset ends the region; otherwise optInt falls back to the
            // current offset. Example: offset 20 answered with nextOffset 20 does not advance, so
            // the region is forced complete instead of asking for the same page forever, while
            // nextOffset 40 is stored for the next request.
            boolean complete =
                !response.has("nextOffset") || response.isNull("nextOffset");
            int nextOffset = response.optInt("nextOffset", page.offset());
            if (!complete && nextOffset <= page.offset()) {
              Log.e("VmesteGeo", "Catalog offset did not advance path="
                  + path + " response=" + response);
              complete = true;
            }
            regions.set(requestedIndex,
                new RegionPage(page.bounds(), nextOffset, complete, true));
            // Moves the scan past this region, so with two regions A and B further pages alternate
            // A, B, A.
            nextRegion = (requestedIndex + 1) % regions.size();
            // The map receives a copy of the marker values.
            map.setMarkers(new ArrayList<>(markers.values()));
            renderEntries();
            boolean hasMore = findNextRegion() >= 0;
            more.setEnabled(true);
            more.setText("Показать ещё");
            more.setVisibility(hasMore ? VISIBLE : GONE);
            searchArea.setText("Искать в этой области");
            status.setText(
                items.isEmpty() ? "Здесь пока ничего нет" : "Показано: " + items.size());
            // Regions never loaded are fetched automatically one after another; once each has one
            // page, further pages come only from the "more" button. Example: two bounds, region 0
            // answers, region 1 is still unloaded, so loadNext runs again.
            boolean pending = false;
            for (RegionPage region : regions) {
              pending |= !region.loaded();
            }
            if (pending) {
              loadNext();
            }
          }

          @Override
          public void fail(ApiClient.ApiException error) {
            // Only a 401 on a current request clears the session; other errors, and a stale 401,
            // go to the string handler, which ignores stale requests.
            if (isCurrent(requestedRevision) && error.status == 401) {
              api.clearSession();
              host.requireLogin();
              return;
            }
            fail(error.getMessage());
          }

          @Override
          public void fail(String error) {
            if (!isCurrent(requestedRevision)) {
              return;
            }
            loading = false;
            // Pointing nextRegion back here makes the retry button request the same region at the
            // same offset, since its RegionPage was not replaced.
            nextRegion = requestedIndex;
            more.setText("Повторить поиск");
            more.setEnabled(true);
            more.setVisibility(VISIBLE);
            searchArea.setText("Искать в этой области");
            status.setText(error);
          }
        });
  }

  /**
   * Scans every region once from nextRegion, wrapping around; with three regions and nextRegion 2
   * it checks 2, 0, 1 and returns -1 when all are complete.
   */
  private int findNextRegion() {
    for (int offset = 0; offset < regions.size(); offset++) {
      int index = (nextRegion + offset) % regions.size();
      if (!regions.get(index).complete()) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Ids not in items, such as markers left from a cleared search, are ignored; a known id gets its
   * geometry drawn and its card moved to the selected container.
   */
  private void selectMarker(String id) {
    JSONObject item = items.get(id);
    if (item == null) {
      return;
    }
    selectedId = id;
    map.setSelectedMarker(id);
    map.setPoints(GeoCatalogEntryMapper.getGeometry(item, kind), false);
    renderEntries();
  }

  /**
   * The selected card goes to its own container above the rest, which keep insertion order.
   */
  private void renderEntries() {
    selected.removeAllViews();
    entries.removeAllViews();
    JSONObject selectedItem = items.get(selectedId);
    if (selectedItem != null) {
      renderCard(selected, selectedItem, true);
    }
    for (JSONObject item : items.values()) {
      if (!item.optString("id").equals(selectedId)) {
        renderCard(entries, item, false);
      }
    }
  }

  /**
   * Extra detail lines depend on the kind, and the media gallery appears only on the selected card
   * when mediaIds is non-empty; a missing distance is passed on as NaN and a missing version as 1.
   */
  private void renderCard(
      LinearLayout parent, JSONObject item, boolean selectedCard) {
    LinearLayout card = ui.column();
    card.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(10));
    card.setBackground(ui.background(selectedCard ? 0xFFEAF1FF : Color.WHITE, 16));
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.topMargin = ui.dp(6);
    parent.addView(
        card, params);
    TextView title = ui.text(item.optString("title"), 17, Ui.INK, true);
    title.setOnClickListener(view -> selectMarker(item.optString("id")));
    card.addView(title);
    JSONObject details = item.optJSONObject("details");
    if (details != null && kind.equals("routes")) {
      card.addView(
          ui.text(
              String.format(
                  Locale.forLanguageTag("ru"), "%s · версия %d",
                  Measurements.formatDistance(
                      details.optDouble("distanceMeters", Double.NaN), 1),
                  details.optInt("version", 1)),
              13,
              Ui.MUTED,
              false));
    }
    if (details != null && kind.equals("events")) {
      card.addView(ui.text(details.optString("meetingPoint"), 13, Ui.MUTED, false));
    }
    if (details != null && kind.equals("lost")) {
      card.addView(
          ui.text(
              details.optString("status").equals("recovered")
                  ? "Велосипед найден"
                  : "Ищут велосипед",
              13,
              Ui.MUTED,
              false));
    }
    if (selectedCard
        && details != null
        && details.optJSONArray("mediaIds") != null
        && details.optJSONArray("mediaIds").length() > 0) {
      card.addView(
          new MediaGalleryView(
              activity, ui, api, details.optJSONArray("mediaIds")));
    }
    card.addView(
        ui.button(
            "Открыть",
            selectedCard ? Ui.BLUE : Color.WHITE,
            () -> host.openEntry(item)));
  }

  /**
   * The dialog's result replaces the filters and query text, and the search that follows persists
   * them; the dialog is kept so detaching can dismiss it.
   */
  private void showFilters() {
    filterDialog =
        GeoCatalogFiltersDialog.show(
            activity,
            ui,
            kind,
            filters,
            selectedFilters -> {
              filters = selectedFilters;
              query.setText(filters.query());
              searchVisibleArea();
            });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // If the map was measured while detached, its layout listener may not run again, so the first
    // search starts here.
    if (map.getWidth() > 0 && !initialSearch) {
      initialSearch = true;
      searchVisibleArea();
    } else if (loading) {
      // The detach dropped the page still loading; it is asked for again.
      loading = false;
      loadNext();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Cancels location, invalidates in-flight responses, replaces the pending debounced save with
    // an immediate one, then persists filters and closes the dialog.
    cancelDeviceLocation();
    revision++;
    handler.removeCallbacks(saveCamera);
    saveCamera();
    persistFilters();
    if (filterDialog != null) {
      filterDialog.dismiss();
    }
    super.onDetachedFromWindow();
  }

  /**
   * offset is the next offset to request, complete means no pages remain, and loaded means at
   * least one page has arrived.
   */
  private record RegionPage(
      GeoBounds bounds, int offset, boolean complete, boolean loaded) {}
}
