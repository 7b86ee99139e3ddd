/*
 * Draws an interactive slippy tile map as an Android view, with a GPS track, catalog markers and
 * privacy zones on top. The camera is kept as a centre in unit projected coordinates (X wraps
 * around, Y is clamped to 0..1) plus a fractional zoom. Gestures, buttons and the setters change
 * the camera and invalidate the view. Each draw works out which tiles cover the view, asks the
 * tile repository for them, and paints the overlays over the tiles. Taps become either a marker id
 * or a latitude/longitude, and both reach the listeners through performClick. The view registers
 * with the repository on attach and unregisters on detach.
 */
package ru.valvafen.app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import ru.valvafen.app.data.GeoBounds;
import ru.valvafen.app.data.MapCamera;
import ru.valvafen.app.data.MapCameraFitter;
import ru.valvafen.app.data.MapConfig;
import ru.valvafen.app.data.MapConfigFactory;
import ru.valvafen.app.data.MapMarker;
import ru.valvafen.app.data.MapPoint;
import ru.valvafen.app.data.MapPointCodec;
import ru.valvafen.app.data.MapProjection;
import ru.valvafen.app.data.MapTileKey;
import ru.valvafen.app.data.MapTileRepository;
import ru.valvafen.app.data.MapViewportBounds;
import ru.valvafen.app.data.PrivacyZone;
import ru.valvafen.app.data.PrivacyZoneGeometry;
import ru.valvafen.app.diagnostics.Log;

/**
 * The view is its own tile listener: the repository calls onTilesChanged, which redraws, and the
 * next draw picks up the new bitmaps through peek.
 */
public final class GeographicMapView extends FrameLayout implements MapTileRepository.Listener {
    public interface OnMapTapListener { void onMapTap(double latitude, double longitude); }
    public interface OnMarkerTapListener { void onMarkerTap(String id); }
    public interface OnCameraChangedListener { void onCameraChanged(); }
    /**
     * Every zoom change is clamped to this range, so worldSize stays between 256 and 256·2^19
     * tile-base units.
     */
    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 19f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path trackPath = new Path();
    private final RectF destination = new RectF();
    private final List<TilePlacement> placements = new ArrayList<>();
    private final Set<MapTileKey> visibleKeys = new HashSet<>();
    private final List<MapPoint> points = new ArrayList<>();
    /**
     * Holds the tile keys last sent to the repository. Setting it back to the empty set makes the
     * next draw send the visible keys again.
     */
    private Set<MapTileKey> requestedKeys = Collections.emptySet();
    private final TextView status;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaling;
    private boolean preview;
    private boolean showWaypoints;
    private boolean gestureScaled;
    private boolean controlsHidden;
    /**
     * The size part of the key for the placement cache in calculatePlacements.
     */
    private int placementWidth;
    private int placementHeight;
    private final List<MapMarker> markers = new ArrayList<>();
    private final List<PrivacyZone> privacyZones = new ArrayList<>();
    private String selectedMarker = "";
    private OnCameraChangedListener cameraListener;
    private MapConfig config;
    private MapTileRepository tiles;
    /**
     * Zero means the view is not registered with the repository, and then onDraw sends no tile
     * requests.
     */
    private long viewportId;
    private final LinearLayout controls;
    private final TextView attribution;
    private final Button fitAll;
    private OnMapTapListener tapListener;
    private OnMarkerTapListener markerListener;
    /**
     * The default camera centre is a fixed longitude/latitude converted to unit coordinates. It
     * applies until setCenter or a fit replaces it.
     */
    private double centerX = MapProjection.projectX(20.5101d);
    private double centerY = MapProjection.projectY(54.7104d);
    private float zoom = 13f;
    /**
     * Tells which fit the "all points" button last applied, so the button can switch between the
     * path-only fit and the fit that includes isolated points.
     */
    private boolean fitIncludesIsolated;
    /**
     * Set when a fit is asked for before the view has a size. onSizeChanged then applies it, and
     * any manual camera change clears it.
     */
    private boolean fitPending;
    /**
     * NaN means no touch position is waiting. performClick then falls back to the view centre.
     */
    private double clickLatitude = Double.NaN;
    private double clickLongitude = Double.NaN;
    /**
     * NaN never compares equal, so the first call to calculatePlacements always computes. The zoom
     * of -1 lies outside the allowed range for the same reason.
     */
    private double placementCenterX = Double.NaN;
    private double placementCenterY = Double.NaN;
    private float placementZoom = -1f;

    public GeographicMapView(Context context) { this(context, null); }

    public GeographicMapView(Context context, AttributeSet attributes) {
        super(context, attributes);
        // FrameLayout skips onDraw by default. Without this call the tiles and overlays would
        // never be painted.
        setWillNotDraw(false);
        setBackgroundColor(Ui.PAPER);
        setContentDescription("Карта. Перемещайте одним пальцем, меняйте масштаб двумя пальцами.");
        setFocusable(true);
        config = MapConfigFactory.createDefault();
        tiles = MapTileRepository.get(context, config);
        status = label("Загружаем карту", 13);
        status.setPadding(dp(10), dp(6), dp(10), dp(6));
        LayoutParams statusParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        statusParams.topMargin = dp(8);
        addView(status, statusParams);
        attribution = label(config.attribution(), 12);
        attribution.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        attribution.setPadding(dp(8), 0, dp(8), 0);
        attribution.setMinimumHeight(dp(44));
        attribution.setContentDescription("Авторы и лицензия карты: " + config.attribution());
        attribution.setOnClickListener(ignored -> openAttribution());
        addView(attribution, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Toggles between the two fits: if isolated points are currently included, it fits the
        // path only, and otherwise it fits every point.
        fitAll = control("Все точки", "Показать все точки GPS, включая отдельные сегменты", () -> {
            if (fitIncludesIsolated) fitPoints();
            else fitAllPoints();
        });
        fitAll.setTextSize(12); fitAll.setAllCaps(false); fitAll.setVisibility(GONE);
        addView(fitAll, new LayoutParams(dp(84), dp(44), Gravity.BOTTOM | Gravity.START));
        controls = new LinearLayout(context); controls.setOrientation(LinearLayout.VERTICAL);
        Button plus = control("+", "Увеличить карту", this::zoomIn);
        Button minus = control("−", "Уменьшить карту", this::zoomOut);
        controls.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(dp(48), dp(48));
        gap.topMargin = dp(8); controls.addView(minus, gap);
        LayoutParams controlParams = new LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        controlParams.rightMargin = dp(8); controlParams.bottomMargin = dp(22);
        addView(controls, controlParams);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector receiving the rest of the gesture.
            // Scroll, tap and double tap all depend on that.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onScroll(MotionEvent first, MotionEvent event, float dx, float dy) {
                // During a pinch, changeZoom already moves the centre around the focus point, so
                // scroll deltas are ignored to avoid panning twice.
                if (scaling.isInProgress()) return true;
                // Pixel deltas become unit deltas when divided by worldSize. For example, at zoom
                // 13 with density 1, worldSize is 256·8192 = 2,097,152 px, so a 100 px drag moves
                // the centre by about 0.0000477. X wraps around and Y is clamped.
                centerX = wrapUnit(centerX + dx / worldSize());
                centerY = Math.max(0d, Math.min(1d, centerY + dy / worldSize()));
                fitPending = false;
                notifyCameraChanged(); invalidate(); return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                // A tap that ends a pinch is ignored. So is a tap on the attribution strip below
                // mapHeight.
                if (!gestureScaled && event.getY() < mapHeight()) {
                    // The marker id is stored for performClick to consume. A hit on a marker wins
                    // over a map tap.
                    clickedMarker = findMarker(event.getX(), event.getY()); if (clickedMarker != null) { performClick(); return true; }
                    if (tapListener == null) return true;
                    // Changes the tap from screen pixels to unit coordinates, measured from the
                    // centre of the map area, not of the whole view.
                    double tappedX = centerX + (event.getX() - getWidth() / 2d) / worldSize();
                    double tappedY = centerY + (event.getY() - mapHeight() / 2d) / worldSize();
                    // Y is clamped before unprojection because a tap above or below the world edge
                    // would lie outside 0..1.
                    clickLatitude = MapProjection.unprojectLatitude(Math.max(0d, Math.min(1d, tappedY)));
                    clickLongitude = MapProjection.unprojectLongitude(tappedX);
                    performClick();
                }
                return true;
            }
            // A double tap zooms in by one level and keeps the tapped point under the finger.
            @Override public boolean onDoubleTap(MotionEvent event) { changeZoom(zoom + 1f, event.getX(), event.getY()); return true; }
        });
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                gestureScaled = true;
                // The per-event scale factor is turned into a zoom delta with log2. A factor of 2
                // adds one level, and 0.5 removes one.
                changeZoom(zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2d)), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    private TextView label(String text, int size) {
        TextView result = new TextView(getContext()); result.setText(text); result.setTextSize(size); result.setTextColor(Ui.INK);
        // Keeps the RGB of Ui.SURFACE and forces the alpha to 0xF5, so labels stay slightly
        // translucent over the map.
        GradientDrawable pill = new GradientDrawable(); pill.setColor(0xF5000000 | (Ui.SURFACE & 0x00FFFFFF)); pill.setCornerRadius(dp(10)); result.setBackground(pill);
        return result;
    }

    private Button control(String text, String description, Runnable action) {
        Button button = new Button(getContext()); button.setText(text); new Ui(getContext()).styleButton(button, Color.WHITE);
        button.setTextSize(22); button.setContentDescription(description); button.setPadding(0, 0, 0, 0); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setOnClickListener(ignored -> action.run()); return button;
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Moves the registration to the repository of the new config. It registers only when attached,
     * because onAttachedToWindow registers later otherwise. Emptying requestedKeys makes the next
     * draw request tiles from the new source.
     */
    public void setMapConfig(MapConfig nextConfig) {
        if (viewportId != 0L) tiles.unregister(viewportId);
        tiles = MapTileRepository.get(getContext(), nextConfig); config = nextConfig;
        viewportId = isAttachedToWindow() ? tiles.register(this) : 0L;
        requestedKeys = Collections.emptySet(); attribution.setText(config.attribution());
        attribution.setContentDescription("Авторы и лицензия карты: " + config.attribution()); invalidate();
    }

    public void setCenter(double latitude, double longitude) { setCenter(latitude, longitude, zoom); }
    /**
     * Rejects non-finite or out-of-range input instead of clamping it. Clearing fitPending stops a
     * later layout pass from replacing this explicit centre with a fit.
     */
    public void setCenter(double latitude, double longitude, float requestedZoom) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90d || Math.abs(longitude) > 180d || !Float.isFinite(requestedZoom))
            throw new IllegalArgumentException("Некорректный центр карты");
        centerX = MapProjection.projectX(longitude); centerY = MapProjection.projectY(latitude);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, requestedZoom)); fitPending = false; notifyCameraChanged(); invalidate();
    }

    public double getCenterLatitude() { return MapProjection.unprojectLatitude(centerY); }
    public double getCenterLongitude() { return MapProjection.unprojectLongitude(centerX); }
    public float getZoom() { return zoom; }

    /**
     * Switches the view to a static thumbnail. A disabled view makes onTouchEvent return false.
     * tileBaseSize drops the density factor, and mapHeight uses the full height.
     */
    public void showPreview() {
        preview = true; setEnabled(false); setFocusable(false); setContentDescription("GPS-трек активности");
        attribution.setTextSize(10); attribution.setTextColor(0xFF252C38); attribution.setGravity(Gravity.END | Gravity.BOTTOM);
        attribution.setPadding(dp(8), 0, dp(8), dp(4)); attribution.setMinimumHeight(dp(48));
        attribution.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00FFFFFF, 0xEEFFFFFF }));
        controls.setVisibility(GONE); fitAll.setVisibility(GONE);
    }

    public void setPoints(JSONArray track) { setPoints(track, true); }
    /**
     * Decoding runs before points.clear(), so if the decoder throws, the old track stays in place.
     * Fitting happens only when the fit flag asks for it.
     */
    public void setPoints(JSONArray track, boolean fit) { List<MapPoint> decoded = MapPointCodec.decode(track); points.clear(); points.addAll(decoded); updateFitButton(); if (fit) fitPoints(); invalidate(); }
    public JSONArray getPoints() { return MapPointCodec.encode(points); }
    /**
     * The view is clickable while either listener is set. setOnMarkerTapListener applies the same
     * rule.
     */
    public void setOnMapTapListener(OnMapTapListener listener) { tapListener = listener; setClickable(listener != null || markerListener != null); setContentDescription(listener == null ? "Карта. Перемещайте одним пальцем, меняйте масштаб двумя пальцами." : "Выбор точки на карте. Перемещайте карту; действие активации выбирает её центр."); }
    /**
     * Uses the same camera, width, map-area height and tile base as drawing, so the bounds match
     * what is on screen.
     */
    public List<GeoBounds> getVisibleBounds() { return MapViewportBounds.calculate(new MapCamera(centerX, centerY, zoom), getWidth(), Math.round(mapHeight()), tileBaseSize()); }
    public void setOnCameraChangedListener(OnCameraChangedListener listener) { cameraListener = listener; }
    private void notifyCameraChanged() { if (cameraListener != null) cameraListener.onCameraChanged(); }

    /**
     * The list is cleared first and markers are checked one by one. An exception therefore leaves
     * in place the markers that came before the invalid one.
     */
    public void setMarkers(List<MapMarker> nextMarkers) {
        markers.clear();
        for (MapMarker marker : nextMarkers) {
            if (!Double.isFinite(marker.latitude()) || !Double.isFinite(marker.longitude()) || Math.abs(marker.latitude()) > 90d || Math.abs(marker.longitude()) > 180d)
                throw new IllegalArgumentException("Некорректный маркер каталога id=" + marker.id());
            markers.add(marker);
        }
        invalidate();
    }

    public void setPrivacyZones(List<PrivacyZone> nextZones) {
        // Every boundary is built before the list is replaced, so anything createBoundary throws
        // leaves the current zones untouched.
        for (PrivacyZone zone : nextZones) PrivacyZoneGeometry.createBoundary(zone);
        privacyZones.clear(); privacyZones.addAll(nextZones); invalidate();
    }

    public void setSelectedMarker(String id) { selectedMarker = id == null ? "" : id; invalidate(); }

    public void setOnMarkerTapListener(OnMarkerTapListener listener) {
        markerListener = listener; setClickable(listener != null || tapListener != null);
    }

    /**
     * Returns the id of the nearest marker within 24 dp of the point, or null. Because the test is
     * <=, the later marker in the list wins a tie.
     */
    private String findMarker(float x, float y) {
        String nearest = null; double best = dp(24);
        for (MapMarker marker : markers) {
            MapPoint point = new MapPoint(marker.latitude(), marker.longitude(), 0d, 0);
            double distance = Math.hypot(screenX(point) - x, screenY(point) - y);
            if (distance <= best) { best = distance; nearest = marker.id(); }
        }
        return nearest;
    }

    public void setShowWaypoints(boolean visible) { showWaypoints = visible; invalidate(); }
    /**
     * The hidden state is remembered so that onSizeChanged does not show the controls again.
     */
    public void setControlsVisible(boolean visible) { controlsHidden = !visible; controls.setVisibility(visible ? VISIBLE : GONE); }
    public void zoomIn() { changeZoom(zoom + 1f, getWidth() / 2f, mapHeight() / 2f); }
    public void zoomOut() { changeZoom(zoom - 1f, getWidth() / 2f, mapHeight() / 2f); }
    /**
     * The cache of requested keys is emptied, so the next draw requests the visible tiles again,
     * failed ones included.
     */
    public void retryTiles() { requestedKeys = Collections.emptySet(); invalidate(); }

    /**
     * Keeps the map point under the focus fixed. The focus is converted to unit coordinates at the
     * old zoom, and the centre is then solved back at the new zoom. For example, zooming in one
     * level halves the unit distance between that point and the centre.
     */
    private void changeZoom(float next, float focusX, float focusY) {
        double anchorX = centerX + (focusX - getWidth() / 2d) / worldSize();
        double anchorY = centerY + (focusY - mapHeight() / 2d) / worldSize();
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next));
        centerX = wrapUnit(anchorX - (focusX - getWidth() / 2d) / worldSize());
        centerY = Math.max(0d, Math.min(1d, anchorY - (focusY - mapHeight() / 2d) / worldSize()));
        fitPending = false; notifyCameraChanged(); invalidate();
    }

    public void fitPoints() { fitIncludesIsolated = false; applyCameraFit(); }
    public void fitAllPoints() { fitIncludesIsolated = true; applyCameraFit(); }

    /**
     * The button appears only when the fitter reports isolated points. The attribution's left
     * padding then grows to 84 dp so its text clears the button.
     */
    private void updateFitButton() {
        if (preview) { fitAll.setVisibility(GONE); return; }
        boolean visible = MapCameraFitter.countIsolatedPoints(points) > 0;
        fitAll.setVisibility(visible ? VISIBLE : GONE);
        fitAll.setText(fitIncludesIsolated ? "К пути" : "Все точки");
        attribution.setPadding(visible ? dp(84) : dp(8), 0, dp(8), 0);
    }

    /**
     * Without a size, the fit is postponed through fitPending. A preview adds log2(density) to the
     * zoom because its tiles are not scaled by density. At density 2, that adds one level.
     */
    private void applyCameraFit() {
        if (points.isEmpty()) return;
        if (getWidth() <= 1 || mapHeight() <= 1) { fitPending = true; return; }
        MapCamera camera = MapCameraFitter.fit(points, getWidth(), mapHeight(), getResources().getDisplayMetrics().density, fitIncludesIsolated);
        centerX = camera.centerX(); centerY = camera.centerY();
        zoom = preview ? Math.min(MAX_ZOOM, camera.zoom() + (float) (Math.log(getResources().getDisplayMetrics().density) / Math.log(2d))) : camera.zoom();
        fitPending = false; updateFitButton(); invalidate();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The controls sit at least half the attribution strip above the bottom, and never less
        // than 22 dp.
        int safeBottom = Math.max(dp(44), attribution.getMeasuredHeight()); LayoutParams params = (LayoutParams) controls.getLayoutParams();
        params.bottomMargin = safeBottom / 2; controls.setLayoutParams(params);
        // The controls need 104dp: two 48dp buttons and an 8dp gap. Below that, or when the caller
        // hid them, they are hidden.
        controls.setVisibility(!preview && !controlsHidden && height - safeBottom >= dp(104) ? VISIBLE : GONE);
        // Only applyCameraFit depends on fitPending. The camera listener is notified on every size
        // change, because the visible area changed.
        if (fitPending) applyCameraFit(); notifyCameraChanged();
    }

    /**
     * Registration gives the viewport id that onDraw uses to request tiles. The emptied request
     * cache makes the first draw send the visible keys.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); viewportId = tiles.register(this); requestedKeys = Collections.emptySet(); }
    /**
     * Unregisters before the parent detaches, then clears the id so onDraw stops sending requests.
     */
    @Override protected void onDetachedFromWindow() { tiles.unregister(viewportId); viewportId = 0L; requestedKeys = Collections.emptySet(); super.onDetachedFromWindow(); }
    /**
     * Callbacks that arrive after detaching do nothing.
     */
    @Override public void onTilesChanged() { if (isAttachedToWindow()) invalidate(); }
    /**
     * Tile size in pixels at zoom 0. Only the interactive map scales it by density.
     */
    private float tileBaseSize() { return preview ? 256f : 256f * getResources().getDisplayMetrics().density; }
    private double worldSize() { return tileBaseSize() * Math.pow(2d, zoom); }
    /**
     * The attribution strip at the bottom is left out of the map area, except in preview, where
     * the attribution overlays the map.
     */
    private float mapHeight() { return preview ? Math.max(1, getHeight()) : Math.max(1, getHeight() - Math.max(dp(44), attribution.getMeasuredHeight())); }
    /**
     * Keeps the fractional part. For example, -0.25 becomes 0.75 and 1.3 becomes 0.3.
     */
    private double wrapUnit(double value) { return value - Math.floor(value); }

    /**
     * Rebuilds the tile grid only when the camera or the view size changed since the last draw.
     */
    private void calculatePlacements() {
        if (placementCenterX == centerX && placementCenterY == centerY && placementZoom == zoom && placementWidth == getWidth() && placementHeight == getHeight()) return;
        placementCenterX = centerX; placementCenterY = centerY; placementZoom = zoom; placementWidth = getWidth(); placementHeight = getHeight(); placements.clear(); visibleKeys.clear();
        // Tiles come from the integer zoom level and are stretched for the fractional part. At
        // zoom 13.5 with density 1, z is 13 and each tile is drawn at about 362 px.
        int z = (int) Math.floor(zoom); int side = 1 << z; float tilePixels = (float) (worldSize() / side);
        // left and top give the view's top-left corner in tile units at level z. They can be
        // negative or past side on the X axis.
        double left = centerX * side - getWidth() / (2d * tilePixels), top = centerY * side - mapHeight() / (2d * tilePixels);
        // Columns outside 0..side-1 are kept so the world can repeat sideways. Rows are clamped
        // because the map does not wrap vertically.
        int firstX = (int) Math.floor(left), lastX = (int) Math.floor(left + getWidth() / tilePixels), firstY = Math.max(0, (int) Math.floor(top)), lastY = Math.min(side - 1, (int) Math.floor(top + mapHeight() / tilePixels));
        for (int y = firstY; y <= lastY; y++) for (int x = firstX; x <= lastX; x++) {
            // floorMod maps a column outside the range to a real tile. With side 8, column -1
            // becomes tile 7.
            MapTileKey key = new MapTileKey(z, Math.floorMod(x, side), y); visibleKeys.add(key);
            placements.add(new TilePlacement(key, (float) ((x - left) * tilePixels), (float) ((y - top) * tilePixels), (float) ((x + 1 - left) * tilePixels), (float) ((y + 1 - top) * tilePixels)));
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // The clip keeps tiles and overlays out of the attribution strip.
        super.onDraw(canvas); calculatePlacements(); canvas.save(); canvas.clipRect(0, 0, getWidth(), mapHeight()); canvas.drawColor(0xFFE9EDF2);
        int visibleReady = 0, unavailable = 0;
        for (TilePlacement placement : placements) {
            MapTileRepository.Tile tile = tiles.peek(placement.key());
            destination.set(placement.left(), placement.top(), placement.right(), placement.bottom());
            if (tile != null && tile.bitmap() != null) { canvas.drawBitmap(tile.bitmap(), null, destination, paint); visibleReady++; }
            if (tile != null && tile.state() == MapTileRepository.State.Unavailable) unavailable++;
        }
        // Tiles are requested only when the visible set differs from the last request, not on
        // every frame.
        if (viewportId != 0L && !visibleKeys.equals(requestedKeys)) { requestedKeys = new HashSet<>(visibleKeys); tiles.requestViewport(viewportId, visibleKeys); }
        drawPrivacyZones(canvas); drawTrack(canvas); drawCatalogMarkers(canvas); canvas.restore();
        // Unavailable tiles take priority over loading ones. The status is empty only when every
        // visible tile is ready.
        String nextStatus = unavailable > 0 ? (visibleReady > 0 ? "Часть карты недоступна · повторить" : "Карта недоступна · повторить") : visibleReady < visibleKeys.size() ? "Загружаем карту" : "";
        // The label is touched only when the text changes, so each frame does not reset it. The
        // retry click is attached only while some tiles are unavailable.
        if (!nextStatus.contentEquals(status.getText())) { status.setText(nextStatus); status.setVisibility(nextStatus.isEmpty() ? GONE : VISIBLE); status.setOnClickListener(unavailable > 0 ? ignored -> retryTiles() : null); }
    }

    private void drawTrack(Canvas canvas) {
        if (points.isEmpty()) return; trackPath.reset(); int segment = -1; float lastX = 0f;
        for (int i = 0; i < points.size(); i++) {
            MapPoint point = points.get(i); float x = screenX(point), y = screenY(point);
            // A new subpath starts at the first point, at each change of segment, and at any jump
            // wider than half the world. That last case keeps the track from drawing a line across
            // the whole map where it crosses the wrap.
            if (i == 0 || point.segment() != segment || Math.abs(x - lastX) > worldSize() / 2d) trackPath.moveTo(x, y); else trackPath.lineTo(x, y);
            segment = point.segment(); lastX = x;
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // A wider translucent white stroke is drawn first, so the orange line on top has a halo.
        paint.setStrokeWidth(dp(7)); paint.setColor(0xEAFFFFFF); canvas.drawPath(trackPath, paint); paint.setStrokeWidth(dp(4)); paint.setColor(Ui.ORANGE); canvas.drawPath(trackPath, paint);
        paint.setStyle(Paint.Style.FILL);
        // Individual waypoint dots are drawn only for tracks of up to 100 points.
        if (showWaypoints && points.size() <= 100) for (MapPoint point : points) drawMarker(canvas, point, Ui.ORANGE, dp(4));
        // The start marker is blue, and the end marker is orange and drawn only when the track has
        // more than one point.
        drawMarker(canvas, points.get(0), Ui.BLUE, dp(8)); if (points.size() > 1) drawMarker(canvas, points.get(points.size() - 1), Ui.ORANGE, dp(7));
    }

    private void drawPrivacyZones(Canvas canvas) {
        for (PrivacyZone zone : privacyZones) {
            List<MapPoint> boundary = PrivacyZoneGeometry.createBoundary(zone);
            // Each boundary point's X is measured from the zone's own centre and then shifted to
            // the centre's screen X. This keeps the polygon in one piece where it crosses the
            // wrap.
            Path path = new Path(); float centerScreenX = screenX(new MapPoint(zone.latitude(), zone.longitude(), 0d, 0)); double centerSourceX = MapProjection.projectX(zone.longitude());
            for (int i = 0; i < boundary.size(); i++) {
                MapPoint point = boundary.get(i); float x = (float) (MapProjection.wrapDelta(MapProjection.projectX(point.longitude()) - centerSourceX) * worldSize()) + centerScreenX; float y = screenY(point);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close(); paint.setStyle(Paint.Style.FILL); paint.setColor(0x22005BFF); canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(Ui.BLUE); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawCatalogMarkers(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (MapMarker marker : markers) {
            MapPoint point = new MapPoint(marker.latitude(), marker.longitude(), 0d, 0);
            // The selected marker is drawn with a larger radius, 13 dp instead of 9 dp.
            int radius = dp(marker.id().equals(selectedMarker) ? 13 : 9); drawMarker(canvas, point, marker.color(), radius);
        }
    }

    private void drawMarker(Canvas canvas, MapPoint point, int color, int radius) {
        // A white disc 2 dp larger is drawn first, so it shows as an outline around the coloured
        // dot.
        paint.setColor(0xFFFFFFFF); canvas.drawCircle(screenX(point), screenY(point), radius + dp(2), paint); paint.setColor(color); canvas.drawCircle(screenX(point), screenY(point), radius, paint);
    }

    /**
     * The horizontal offset from the centre goes through MapProjection.wrapDelta before being
     * scaled to pixels. The vertical offset in screenY does not, because Y does not wrap.
     */
    private float screenX(MapPoint point) { return (float) (getWidth() / 2d + MapProjection.wrapDelta(MapProjection.projectX(point.longitude()) - centerX) * worldSize()); }
    private float screenY(MapPoint point) { return (float) (mapHeight() / 2d + (MapProjection.projectY(point.latitude()) - centerY) * worldSize()); }

    /**
     * On touch down, the parent is told not to intercept, so a scrolling container does not take
     * the pan. The request is released on up or cancel.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            gestureScaled = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Both detectors receive every event. The scale detector runs first, so the scroll handler
        // can check isInProgress.
        scaling.onTouchEvent(event); gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        return true;
    }

    /**
     * Set by the single-tap handler just before performClick and cleared there, so a marker hit
     * applies to exactly one click.
     */
    private String clickedMarker;
    /**
     * Touch, keyboard and accessibility clicks all arrive here. A marker tap is handled before a
     * map tap and stops it.
     */
    @Override public boolean performClick() {
        super.performClick();
        if (markerListener != null) {
            // With no touched marker (a keyboard or accessibility click), the marker under the
            // view centre is used. A touch on the empty map carries its position and no marker.
            String tapped = clickedMarker != null ? clickedMarker : Double.isFinite(clickLatitude) ? null : findMarker(getWidth() / 2f, mapHeight() / 2f);
            clickedMarker = null;
            if (tapped != null) { markerListener.onMarkerTap(tapped); return true; }
        }
        if (tapListener != null) {
            double lat = Double.isFinite(clickLatitude) ? clickLatitude : getCenterLatitude();
            double lon = Double.isFinite(clickLongitude) ? clickLongitude : getCenterLongitude();
            // The stored tap position is used once. A later click without a touch reports the view
            // centre again.
            clickLatitude = Double.NaN;
            clickLongitude = Double.NaN;
            tapListener.onMapTap(lat, lon);
        }
        return true;
    }

    /**
     * Failing to open the attribution link is logged and otherwise ignored.
     */
    private void openAttribution() {
        try { getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.attributionUrl()))); }
        catch (ActivityNotFoundException exception) { Log.w("VmesteMap", "operation=openAttribution url=" + config.attributionUrl(), exception); }
    }

    /**
     * The screen rectangle of one tile for the current camera. The key carries the wrapped column.
     */
    private record TilePlacement(MapTileKey key, float left, float top, float right, float bottom) { }
}
