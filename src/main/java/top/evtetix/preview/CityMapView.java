/*
 * Renders an offline city map onto a Canvas from a bundled JSON asset of roads and areas, with
 * clustered place markers and an optional device-location dot. A single background thread parses
 * the asset into projected Paths and grid indexes, then posts the result to the main thread, where
 * a generation token discards stale loads. The camera is a world point relative to the city origin
 * plus a pixels-per-unit scale; gestures, keys and accessibility actions change it, and onDraw
 * culls through the indexes before drawing areas, two-pass roads, labels, markers and attribution.
 * Markers are projected once when set and reclustered only when zoom crosses a quarter-octave
 * bucket.
 */
package top.evtetix.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

/**
 * Canvas-based map renderer for offline bundled cities.
 */
public final class CityMapView extends View {
    /**
     * World units per unit of normalized Mercator: 256 × 2^14 = 4,194,304. With scale equal to
     * density, one world unit spans one dp and mapZoom() reads exactly 14; a point 0.001 east of
     * the origin in normalized longitude lies about 4194 units away.
     */
    private static final double WORLD = 256.0 * (1 << 14);
    /**
     * Whole-asset caps on parsed features and coordinate pairs; MapParser throws when either is
     * passed, so the load ends as an error rather than a partial map.
     */
    private static final int MAX_FEATURES = 60000;
    private static final int MAX_POINTS = 800000;
    private static final int BACKGROUND = 0xff111b29;
    private static final String CAMERA_STATE = "nativeMapCamera";
    /**
     * Used both as the cluster distance at the finest zoom buckets and as the minimum on-screen
     * spread, at maximum zoom, that lets a cluster tap zoom in instead of listing its members.
     */
    private static final float DETAIL_CLUSTER_DISTANCE_DP = 36f;
    /**
     * scale is clamped to [density / 8, density × 16], so mapZoom() stays between 11 and 18;
     * validCamera applies the same range to restored state.
     */
    private static final int MAX_ZOOM_MULTIPLIER = 16;
    private static final int LOCATION = 0xff32d8ca;
    /**
     * Stroke widths in dp indexed by road rank 0–4 before detailScale is applied; ROAD_COLORS and
     * roadPaths are indexed in parallel, so all three must keep the same length.
     */
    private static final float[] ROAD_WIDTHS = {0.75f, 2.4f, 3.7f, 4.8f, 6.0f};
    private static final int[] ROAD_COLORS = {
            0xff34495e, 0xff34495e, 0xff526a82, 0xff8393a8, 0xff8393a8
    };

    /**
     * One daemon thread shared by every instance runs parses one at a time; being a daemon, it
     * does not keep the process alive.
     */
    private static final ExecutorService MAP_READER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "city-map-assets");
                t.setDaemon(true);
                return t;
            });

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clusterText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One symbol Path per PlaceKind, indexed by ordinal and built once in the constructor;
     * drawPlaces reuses it for every marker of that kind.
     */
    private final Path[] placeSymbols = new Path[PlaceKind.values().length];
    private final RectF viewport = new RectF();
    private final RectF selectedViewport = new RectF();
    private final ArrayList<Feature> visibleRoads = new ArrayList<>();
    private final ArrayList<Feature> visibleAreas = new ArrayList<>();
    /**
     * One aggregate Path per road rank, refilled by updateGeometry from visibleRoads, so each rank
     * is stroked with a single drawPath call.
     */
    private final Path[] roadPaths = new Path[ROAD_WIDTHS.length];
    /**
     * Fixed slots for label rectangles accepted this frame, indexed by labelCount; onDraw allows
     * at most 10 road labels and drawPlaces at most 6 more, so the index never goes past 15.
     */
    private final RectF[] labelBounds = new RectF[16];
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final ArrayList<MarkerGroup> markerGroups = new ArrayList<>();
    private final ArrayList<MarkerGroup> visibleMarkerGroups = new ArrayList<>();
    /**
     * Cluster counts use the fa-IR integer format with grouping switched off, so a count such as
     * 1234 is drawn as one unbroken run of digits.
     */
    private final NumberFormat clusterNumbers =
            NumberFormat.getIntegerInstance(Locale.forLanguageTag("fa-IR"));
    private final float density;
    private final ScaleGestureDetector scales;
    private final GestureDetector gestures;

    /**
     * The requested city; its id decides whether setCity reloads and whether a finished parse is
     * still wanted.
     */
    private City city;
    /**
     * Parsed map for the current city; null while loading or after a failed load, and isReady()
     * reports exactly this.
     */
    private MapData data;
    /**
     * selectedData, selectedMinorRoads, selectedScale and selectedViewport record the inputs of
     * the last culling pass, so updateGeometry can skip it while they still cover the frame.
     */
    private MapData selectedData;
    private boolean selectedMinorRoads;
    private double selectedScale;
    /**
     * Volatile because setOnPlaceClick may be called from any thread, while activateMarker reads
     * it on the main thread.
     */
    private volatile Consumer<CityApi.Place> onPlaceClick;
    private Runnable onLoadStateChanged;
    /**
     * Incremented on every load and on detach; a parse result is applied only while its captured
     * token still equals this value.
     */
    private int generation;
    private boolean loading;
    private boolean loadError;
    /**
     * Future of the running or queued parse; cancelling it with interruption makes the parser's
     * interrupt checks throw.
     */
    private Future<?> loadingTask;
    /**
     * Normalized Mercator coordinates of the city centre. World coordinates are (projected −
     * origin) × WORLD, so floats stay small near the city and camera (0, 0) is the city centre.
     */
    private double originX;
    private double originY;
    /**
     * World point shown at the centre of the view.
     */
    private double cameraX;
    private double cameraY;
    /**
     * Screen pixels per world unit; scale / density is the zoom multiplier saved in camera state.
     */
    private double scale;
    /**
     * World point under the pinch focus, captured at scale begin and kept under the fingers while
     * the scale changes.
     */
    private double pinchX;
    private double pinchY;
    private boolean locationVisible;
    private boolean locationStale;
    /**
     * Device position in world units, set only by showDeviceLocation.
     */
    private float locationX;
    private float locationY;
    /**
     * Accuracy radius in world units, multiplied by scale when drawn.
     */
    private float locationAccuracy;
    /**
     * Number of labels accepted so far in the current frame; reset at the start of onDraw.
     */
    private int labelCount;
    /**
     * MIN_VALUE matches no real bucket, so the next updateVisibleMarkers always reclusters.
     */
    private int markerZoomBucket = Integer.MIN_VALUE;

    public CityMapView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        // Starting with scale equal to density gives mapZoom() 14, where one world unit is one dp.
        scale = density;
        setFocusable(true);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextLocale(Locale.forLanguageTag("fa-IR"));
        clusterText.setTextAlign(Paint.Align.CENTER);
        clusterText.setTypeface(Typeface.DEFAULT_BOLD);
        clusterText.setTextLocale(Locale.forLanguageTag("fa-IR"));
        clusterText.setColor(0xffecf3ff);
        clusterNumbers.setGroupingUsed(false);
        for (PlaceKind kind : PlaceKind.values()) {
            placeSymbols[kind.ordinal()] = kind.createSymbol();
        }
        for (int i = 0; i < roadPaths.length; i++) roadPaths[i] = new Path();
        for (int i = 0; i < labelBounds.length; i++) labelBounds[i] = new RectF();

        scales = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Converts the focus pixel to a world point: camera + (focus − half size)
                        // / scale.
                        pinchX = cameraX + (detector.getFocusX() - getWidth() / 2.0) / scale;
                        pinchY = cameraY + (detector.getFocusY() - getHeight() / 2.0) / scale;
                        return true;
                    }

                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        // Clamps the new scale, then solves for the camera that keeps pinchX under
                        // the focus. Example: width 1000, focus x 700, camera 0, scale 2 gives
                        // pinchX 100; if scale becomes 4, cameraX = 100 − 200 / 4 = 50.
                        scale = Math.max(density / 8.0,
                                Math.min(density * MAX_ZOOM_MULTIPLIER,
                                        scale * detector.getScaleFactor()));
                        cameraX = pinchX - (detector.getFocusX() - getWidth() / 2.0) / scale;
                        cameraY = pinchY - (detector.getFocusY() - getHeight() / 2.0) / scale;
                        postInvalidateOnAnimation();
                        return true;
                    }
                });
        gestures = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    // Returning true claims the gesture, so the detector goes on to deliver
                    // scroll, tap and double-tap callbacks for it.
                    @Override public boolean onDown(MotionEvent event) {
                        return true;
                    }

                    @Override public boolean onScroll(MotionEvent from, MotionEvent to,
                                                     float dx, float dy) {
                        // The scroll deltas are previous minus current position, so adding them
                        // moves the camera against the finger and the map follows it; dividing by
                        // scale turns pixels into world units. Multi-finger moves are left to the
                        // pinch.
                        if (!scales.isInProgress() && to.getPointerCount() == 1) {
                            cameraX += dx / scale;
                            cameraY += dy / scale;
                            postInvalidateOnAnimation();
                        }
                        return true;
                    }

                    @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                        // performClick returns true when a click listener handles the tap or a
                        // failed load is retried; only otherwise does the tap pick the nearest
                        // marker within 24dp.
                        if (!performClick()) {
                            activateMarker(nearestMarker(event.getX(), event.getY(), dp(24f)));
                        }
                        return true;
                    }

                    @Override public boolean onDoubleTap(MotionEvent event) {
                        zoomAt(1.5, event.getX(), event.getY());
                        return true;
                    }
                });
    }

    /**
     * Calls from other threads are re-posted, so all the state below is changed on the main
     * thread.
     */
    public void setCity(City value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> setCity(value));
            return;
        }
        if (value == null) return;
        // Identity is the city id; a new object for the same city replaces the stored one without
        // clearing data or camera.
        if (city != null && city.id.equals(value.id) && (data != null || loading)) {
            // The same city is already loaded or loading: keep the current camera.
            city = value;
            return;
        }

        city = value;
        data = null;
        // Places shown for the previous city are dropped here and must be supplied again through
        // setPlaces, which projects them against the origin set below.
        rebuildMarkers(Collections.emptyList());
        locationVisible = false;
        selectedData = null;
        visibleRoads.clear();
        visibleAreas.clear();
        // The origin must be set before load(), which captures it for the parser; features,
        // markers and the device location are all projected against it.
        originX = longitude(value.longitude);
        originY = latitude(value.latitude);
        setContentDescription("\u0646\u0642\u0634\u0647\u0654 " + value.label
                + "\u061b \u0628\u0627 \u062f\u0648 \u0627\u0646\u06af\u0634\u062a \u0628\u0632\u0631\u06af\u200c\u0646\u0645\u0627\u06cc\u06cc \u0648 \u0628\u0627 \u06cc\u06a9 \u0627\u0646\u06af\u0634\u062a \u062c\u0627\u0628\u0647\u200c\u062c\u0627 \u06a9\u0646\u06cc\u062f. \u062f\u0627\u062f\u0647\u0654 \u0646\u0642\u0634\u0647 \u0627\u0632 OpenStreetMap.");
        // Centres the camera on the new origin at zoom 14.
        resetView();
        load(value);
    }

    /** Replaces the visible place markers. */
    public void setPlaces(List<CityApi.Place> places) {
        // Off the main thread, the list is copied before posting, so later changes by the caller
        // cannot affect the deferred rebuild.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            List<CityApi.Place> snapshot = places == null ? Collections.emptyList()
                    : new ArrayList<>(places);
            post(() -> setPlaces(snapshot));
            return;
        }
        // A null list clears all markers.
        rebuildMarkers(places == null ? Collections.emptyList() : places);
        invalidate();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    public void setOnPlaceClick(Consumer<CityApi.Place> listener) {
        onPlaceClick = listener;
    }

    void setOnLoadStateChanged(Runnable listener) {
        onLoadStateChanged = listener;
    }

    boolean isReady() {
        return data != null;
    }

    boolean hasLoadError() {
        return loadError;
    }

    void retry() {
        // Retries only after a failed load; during a load or after a success it does nothing.
        if (loadError && city != null) load(city);
    }

    void setDeviceLocationStale(boolean stale) {
        // Skips the redraw when the flag does not change.
        if (locationStale == stale) return;
        locationStale = stale;
        invalidate();
    }

    /** Accepts only coordinates that are inside the city's offline road bounds. */
    boolean showDeviceLocation(Location value, boolean centerCamera) {
        double latitude = value.getLatitude();
        double longitude = value.getLongitude();
        // Needs loaded data because the accepted region is the union of the road bounds.
        if (data == null || !validPoint(latitude, longitude)) return false;
        // Same projection as map features and markers, so the dot lines up with the roads.
        float worldX = (float) ((longitude(longitude) - originX) * WORLD);
        float worldY = (float) ((latitude(latitude) - originY) * WORLD);
        if (!data.roadBounds.contains(worldX, worldY)) return false;

        locationX = worldX;
        locationY = worldY;
        // Metres per world unit: the circumference constant × cos(latitude) / WORLD. At latitude
        // 32° that is about 9.555 × 0.848 ≈ 8.1 m, so a 50 m accuracy becomes a radius of about
        // 6.2 units.
        double metersPerUnit = 40_075_017d
                * Math.cos(Math.toRadians(latitude)) / WORLD;
        locationAccuracy = (float) (value.getAccuracy() / metersPerUnit);
        locationVisible = true;
        if (centerCamera) {
            cameraX = worldX;
            cameraY = worldY;
            // Picks the scale at which the accuracy radius spans about 90dp, then clamps it to
            // zoom 11 to about 15.3. Example: density 2 and accuracy 6.2 units give 180 / 6.2 ≈
            // 29, which is clamped down to 5.
            double accuracyScale = dp(90f)
                    / Math.max(1f, locationAccuracy);
            scale = Math.max(density / 8.0,
                    Math.min(density * 2.5, accuracyScale));
        }
        invalidate();
        return true;
    }

    void clearDeviceLocation() {
        locationVisible = false;
        invalidate();
    }

    public void resetView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::resetView);
            return;
        }
        // World (0, 0) is the city origin, so this centres the city at zoom 14.
        cameraX = 0;
        cameraY = 0;
        scale = density;
        invalidate();
    }

    /**
     * Stores the internal projected camera rather than pan pixels, so it is
     * independent of Activity size changes and display density.
     */
    public void saveCameraState(Bundle output) {
        if (output == null || city == null) return;
        // Saving the multiplier rather than raw scale lets the state restore correctly at a
        // different density.
        double zoomMultiplier = scale / density;
        if (!validCamera(cameraX, cameraY, zoomMultiplier)) return;
        Bundle state = new Bundle();
        state.putString("city", city.id);
        state.putDouble("x", cameraX);
        state.putDouble("y", cameraY);
        state.putDouble("zoom", zoomMultiplier);
        output.putBundle(CAMERA_STATE, state);
    }

    public void restoreCameraState(Bundle input) {
        // Must be called after setCity, because state is matched against the current city's id.
        if (input == null || city == null) return;
        try {
            Bundle state = input.getBundle(CAMERA_STATE);
            if (state == null || !city.id.equals(state.getString("city"))) return;
            // NaN defaults make absent keys fail validCamera, leaving the camera unchanged.
            double x = state.getDouble("x", Double.NaN);
            double y = state.getDouble("y", Double.NaN);
            double zoomMultiplier = state.getDouble("zoom", Double.NaN);
            if (!validCamera(x, y, zoomMultiplier)) return;
            cameraX = x;
            cameraY = y;
            scale = density * zoomMultiplier;
            invalidate();
        } catch (RuntimeException ignored) { }
    }

    /**
     * Accepts only finite camera values within one WORLD of the origin and a zoom multiplier in
     * the same 0.125–16 range that gestures clamp to.
     */
    private static boolean validCamera(double x, double y, double zoomMultiplier) {
        return Double.isFinite(x)
                && Double.isFinite(y)
                && Math.abs(x) <= WORLD
                && Math.abs(y) <= WORLD
                && Double.isFinite(zoomMultiplier)
                && zoomMultiplier >= 0.125
                && zoomMultiplier <= MAX_ZOOM_MULTIPLIER;
    }

    /**
     * Projects each valid place into world units once; drawing and clustering then use only these
     * floats.
     */
    private void rebuildMarkers(List<CityApi.Place> places) {
        markers.clear();
        markerGroups.clear();
        visibleMarkerGroups.clear();
        // Forces the next updateVisibleMarkers to recluster the new list.
        markerZoomBucket = Integer.MIN_VALUE;
        if (city == null) return;
        for (CityApi.Place place : places) {
            // Keeps at most the first 10,000 markers; null places and invalid coordinates are
            // skipped and do not count.
            if (markers.size() >= 10_000) break;
            if (place == null || !validPoint(place.latitude, place.longitude)) continue;
            markers.add(new Marker(place,
                    (float) ((longitude(place.longitude) - originX) * WORLD),
                    (float) ((latitude(place.latitude) - originY) * WORLD)));
        }
    }

    private void updateVisibleMarkers(double mapZoom) {
        // Quarter-octave bucket; the 1e-6 nudge keeps a zoom such as 14.25, computed as
        // 14.2499999, in bucket 57 rather than 56.
        int bucket = (int) Math.floor(mapZoom * 4.0 + 1.0e-6);
        if (bucket != markerZoomBucket) {
            markerZoomBucket = bucket;
            double quarterOctaves = bucket / 4.0;
            double zoomMultiplier = Math.pow(2.0, quarterOctaves - 14.0);
            // pixelScale is the pixels per world unit at the bucket's lower edge, so
            // dp(clusterDp) / pixelScale is the cluster distance in world units. Example: zoom 14,
            // bucket 56, 48dp gives 48 units.
            double pixelScale = density * zoomMultiplier;
            // Wider clustering distances at low zoom, narrower when zoomed in.
            float clusterDp = bucket < 56
                    ? 64f : bucket < 64 ? 48f : DETAIL_CLUSTER_DISTANCE_DP;
            // Buckets below 56 are zooms under 14 and get 64dp; zooms under 16 get 48dp; higher
            // zooms get the detail distance.
            MarkerGroup.cluster(markers, dp(clusterDp) / pixelScale, markerGroups);
            for (MarkerGroup group : markerGroups) {
                if (group.isCluster()) {
                    group.countLabel = clusterNumbers.format(group.members.size());
                }
            }
        }

        // World grouping is cached per zoom bucket; only viewport culling and
        // projection are done each frame.
        visibleMarkerGroups.clear();
        // Groups are culled against the view with their radius as margin, so markers partly on
        // screen are still drawn and can still be tapped.
        for (MarkerGroup group : markerGroups) {
            float x = screenX(group.anchor.x);
            float y = screenY(group.anchor.y);
            // Radius depends on the exact zoom, not the bucket, so singles grow once zoom reaches
            // 16.
            float radius = dp(group.radius(mapZoom));
            if (x + radius < 0 || y + radius < 0
                    || x - radius > getWidth() || y - radius > getHeight()) {
                continue;
            }
            group.screenX = x;
            group.screenY = y;
            group.screenRadius = radius;
            visibleMarkerGroups.add(group);
        }
    }

    private MarkerGroup nearestMarker(float x, float y, float maxDistance) {
        // Before layout there are no screen positions to compare against, so nothing is found.
        if (getWidth() == 0 || getHeight() == 0) return null;
        // Refreshes screen positions, because a tap or key press can arrive after the camera moved
        // and before the next frame is drawn.
        updateVisibleMarkers(mapZoom());
        // Compares squared distances; the strict comparison keeps the first of equally close
        // groups.
        double best = (double) maxDistance * maxDistance;
        MarkerGroup selected = null;
        for (MarkerGroup group : visibleMarkerGroups) {
            double dx = group.screenX - x;
            double dy = group.screenY - y;
            double distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                selected = group;
            }
        }
        return selected;
    }

    private boolean activateMarker(MarkerGroup group) {
        if (group == null) return false;
        // Read once into a local so a concurrent setOnPlaceClick cannot change the callback
        // partway through.
        Consumer<CityApi.Place> callback = onPlaceClick;
        // A single marker goes straight to the callback; the result tells the caller whether
        // anything handled the tap.
        if (!group.isCluster()) {
            if (callback != null) callback.accept(group.anchor.place);
            return callback != null;
        }

        // The diagonal of the group's world bounds at maximum scale tells whether zooming in could
        // ever split it; below the detail distance it would stay clustered even at zoom 18.
        double maxScale = density * MAX_ZOOM_MULTIPLIER;
        double spreadX = group.east - group.west;
        double spreadY = group.south - group.north;
        double currentDetail = Math.hypot(spreadX, spreadY) * maxScale;
        boolean canZoomInside = scale < maxScale
                && currentDetail >= dp(DETAIL_CLUSTER_DISTANCE_DP);
        if (canZoomInside) {
            // Zoom in steps, aiming only a little past the smallest viewport
            // that separates the grouped coordinates.
            double targetForPadding = Math.min(
                    getWidth() * 0.64 / Math.max(spreadX, 1.0),
                    getHeight() * 0.64 / Math.max(spreadY, 1.0));
            // Zooms by at least 1.75× and at most 4× toward a scale where the bounds fill 64% of
            // the smaller dimension, capped at the maximum. Example: scale 2, spread 100 × 50,
            // view 1000 × 800 give targets 6.4 and 10.24, so scale becomes 6.4.
            scale = Math.min(maxScale,
                    Math.max(scale * 1.75,
                            Math.min(scale * 4.0, targetForPadding)));
            // Centres on the middle of the group's bounds, not on its anchor.
            cameraX = group.west + spreadX / 2.0;
            cameraY = group.north + spreadY / 2.0;
            invalidate();
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            return true;
        }

        // A cluster that cannot be split by zooming is offered as a list; without a callback
        // nothing is shown and false is returned.
        if (callback != null) {
            int count = group.members.size();
            CharSequence[] labels = new CharSequence[count];
            for (int i = 0; i < count; i++) {
                CityApi.Place place = group.members.get(i).place;
                labels[i] = place.address == null || place.address.isEmpty()
                        ? place.title
                        : place.title + "\n" + place.address;
            }
            // List entries follow members order, anchor first, so "which" indexes members
            // directly.
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("\u062c\u0627\u0647\u0627\u06cc \u0627\u06cc\u0646 \u0645\u062d\u062f\u0648\u062f\u0647")
                    .setItems(labels, (d, which) ->
                            callback.accept(group.members.get(which).place))
                    .setNegativeButton("\u0628\u0633\u062a\u0646", null)
                    .create();
            dialog.show();
            // The window exists once show() has run; the right-to-left direction is applied to its
            // decor view.
            if (dialog.getWindow() != null) {
                dialog.getWindow().getDecorView()
                        .setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            return true;
        }
        return false;
    }

    /**
     * x and y are world units relative to the city origin, fixed when the marker is built.
     */
    private static final class Marker {
        final CityApi.Place place;
        final PlaceKind kind;
        final float x;
        final float y;

        Marker(CityApi.Place place, float x, float y) {
            this.place = place;
            // People get their own kinds, current or last known; other places
            // are classified by category.
            kind = place.person
                    ? place.current ? PlaceKind.PERSON : PlaceKind.PERSON_LAST
                    : PlaceKind.fromCategory(place.category);
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A single marker or a cluster founded by anchor, whose position alone is used for drawing and
     * hit tests.
     */
    private static final class MarkerGroup {
        final Marker anchor;
        /**
         * Null for a single marker; once a second marker joins it holds the anchor first, then
         * later joins in order.
         */
        ArrayList<Marker> members;
        /**
         * west, east, north and south are world-unit bounds of all members; north is the smaller y
         * because y grows southward.
         */
        float west;
        float east;
        float north;
        float south;
        /**
         * Screen position and radius, refreshed by updateVisibleMarkers for visible groups only.
         */
        float screenX;
        float screenY;
        float screenRadius;
        /**
         * Formatted member count, set for clusters when their bucket is clustered; drawPlaces
         * reads it for clusters only.
         */
        String countLabel;

        MarkerGroup(Marker first) {
            anchor = first;
            west = east = first.x;
            north = south = first.y;
        }

        boolean isCluster() {
            return members != null;
        }

        /**
         * Radius in dp: clusters of 100 or more are larger; single markers grow from zoom 16.
         */
        float radius(double zoom) {
            if (isCluster()) {
                return members.size() < 100 ? 14.5f : 16.5f;
            }
            return zoom >= 16 ? 11.5f : 9.5f;
        }

        /**
         * The first join creates the member list with the anchor, so a cluster always has at least
         * two members.
         */
        void add(Marker marker) {
            if (members == null) {
                members = new ArrayList<>();
                members.add(anchor);
            }
            members.add(marker);
            west = Math.min(west, marker.x);
            east = Math.max(east, marker.x);
            north = Math.min(north, marker.y);
            south = Math.max(south, marker.y);
        }

        /**
         * Greedy clustering in input order: each marker joins the group whose anchor is nearest
         * and strictly within distance, or else founds a new group.
         */
        static void cluster(List<Marker> source, double distance,
                            ArrayList<MarkerGroup> output) {
            output.clear();
            // Grid cells are distance wide, so any anchor within distance lies in the 3 × 3 block
            // of cells around the marker.
            Map<Long, List<MarkerGroup>> grid = new HashMap<>();
            for (Marker marker : source) {
                // floor keeps negative coordinates, west or north of the origin, in their own
                // cells: −10 / 48 gives cell −1, not 0.
                int cellX = (int) Math.floor(marker.x / distance);
                int cellY = (int) Math.floor(marker.y / distance);
                MarkerGroup nearest = null;
                // Starting from distance squared means a group is found only when strictly closer
                // than distance.
                double nearestDistance = distance * distance;
                for (int x = cellX - 1; x <= cellX + 1; x++) {
                    for (int y = cellY - 1; y <= cellY + 1; y++) {
                        List<MarkerGroup> candidates = grid.get(cellKey(x, y));
                        if (candidates == null) continue;
                        for (MarkerGroup candidate : candidates) {
                            double dx = marker.x - candidate.anchor.x;
                            double dy = marker.y - candidate.anchor.y;
                            double candidateDistance = dx * dx + dy * dy;
                            // Only anchors are compared, so a group never moves; its members may
                            // lie up to distance from the anchor in any direction.
                            if (candidateDistance < nearestDistance) {
                                nearest = candidate;
                                nearestDistance = candidateDistance;
                            }
                        }
                    }
                }
                // Only founding markers are placed in the grid, so each group is looked up by its
                // anchor's cell.
                if (nearest == null) {
                    nearest = new MarkerGroup(marker);
                    output.add(nearest);
                    grid.computeIfAbsent(cellKey(cellX, cellY),
                            ignored -> new ArrayList<>()).add(nearest);
                } else {
                    nearest.add(marker);
                }
            }
        }
    }

    /**
     * Each kind has background, outline and symbol colours; clusters use their own fixed colours
     * instead.
     */
    private enum PlaceKind {
        CAFE(0xff45332b, 0xffb18060, 0xffffd7ad),
        FOOD(0xff442e2d, 0xffb0776c, 0xffffc9b7),
        SHOP(0xff293e51, 0xff6a91aa, 0xffc9e6f6),
        HEALTH(0xff3f3047, 0xff9979a7, 0xffefd2f6),
        OTHER(0xff313d4b, 0xff748898, 0xffe0e8ef),
        /**
         * Current people use the same outline colour as the device location dot.
         */
        PERSON(0xff0f5e57, LOCATION, 0xffd9fffb),
        PERSON_LAST(0xff2a3340, 0xff7d8794, 0xffaab4c0);

        final int background;
        final int outline;
        final int foreground;

        PlaceKind(int background, int outline, int foreground) {
            this.background = background;
            this.outline = outline;
            this.foreground = foreground;
        }

        /**
         * A null category maps to OTHER.
         */
        static PlaceKind fromCategory(String value) {
            if (value == null) return OTHER;
            // Lower-cases with Locale.ROOT and folds two code points into the forms the keyword
            // checks use, so either spelling of those letters matches.
            String normalized = value.toLowerCase(Locale.ROOT)
                    .replace('\u0643', '\u06a9').replace('\u064a', '\u06cc');
            // Checks run in order and the first match wins, so a category that matches both the
            // cafe and the food keywords is CAFE.
            if (normalized.contains("\u06a9\u0627\u0641\u0647") || normalized.contains("\u0642\u0647\u0648\u0647")
                    || normalized.contains("cafe") || normalized.contains("caf\u00e9")) {
                return CAFE;
            }
            if (normalized.contains("\u0631\u0633\u062a\u0648\u0631\u0627\u0646") || normalized.contains("\u0641\u0633\u062a")
                    || normalized.contains("\u0637\u0628\u0627\u062e\u06cc") || normalized.contains("restaurant")) {
                return FOOD;
            }
            if (normalized.contains("\u0641\u0631\u0648\u0634\u06af\u0627\u0647") || normalized.contains("\u062e\u0631\u06cc\u062f")
                    || normalized.contains("\u0628\u0627\u0632\u0627\u0631") || normalized.contains("shop")) {
                return SHOP;
            }
            if (normalized.contains("\u062f\u0627\u0631\u0648\u062e\u0627\u0646\u0647")
                    || normalized.contains("\u062f\u0631\u0645\u0627\u0646\u06af\u0627\u0647")
                    || normalized.contains("\u0628\u06cc\u0645\u0627\u0631\u0633\u062a\u0627\u0646")) {
                return HEALTH;
            }
            return OTHER;
        }

        /**
         * Symbols span about ±6 units; at a scale of radius / 10 they fill roughly 60% of the
         * marker.
         */
        Path createSymbol() {
            // Coordinates are centred at zero; drawPlaces scales them by the
            // marker radius.
            Path path = new Path();
            // Every symbol is stroked with the line paint, so closed shapes appear as outlines,
            // not filled areas.
            switch (this) {
                case CAFE:
                    path.moveTo(-5f, -4f); path.lineTo(3f, -4f);
                    path.lineTo(3f, 0f);
                    path.quadTo(3f, 3.5f, -1f, 3.5f);
                    path.quadTo(-5f, 3.5f, -5f, 0f); path.close();
                    path.moveTo(3f, -3f); path.quadTo(8f, -3f, 5.5f, .5f);
                    path.quadTo(5f, 1.5f, 3f, 1.5f);
                    path.moveTo(-6f, 5.5f); path.lineTo(5f, 5.5f);
                    break;
                case FOOD:
                    path.moveTo(-5f, -5f); path.lineTo(-5f, -2f);
                    path.quadTo(-3f, 1f, -1f, -2f); path.lineTo(-1f, -5f);
                    path.moveTo(-3f, -5f); path.lineTo(-3f, 6f);
                    path.moveTo(4f, 6f); path.lineTo(4f, -5f);
                    path.quadTo(.5f, -3f, 1f, 1f); path.lineTo(4f, 1f);
                    break;
                case SHOP:
                    path.moveTo(-6f, -1f); path.lineTo(-4.5f, -5f);
                    path.lineTo(4.5f, -5f); path.lineTo(6f, -1f); path.close();
                    path.moveTo(-5f, -1f); path.lineTo(-5f, 5.5f);
                    path.lineTo(5f, 5.5f); path.lineTo(5f, -1f);
                    path.moveTo(-1.5f, 5.5f); path.lineTo(-1.5f, 1.5f);
                    path.lineTo(1.5f, 1.5f); path.lineTo(1.5f, 5.5f);
                    break;
                case HEALTH:
                    path.moveTo(-4.5f, 0f); path.lineTo(4.5f, 0f);
                    path.moveTo(0f, -4.5f); path.lineTo(0f, 4.5f);
                    break;
                case OTHER:
                    path.moveTo(0f, 6f);
                    path.cubicTo(-3f, 3f, -5f, 1f, -5f, -1.5f);
                    path.cubicTo(-5f, -8f, 5f, -8f, 5f, -1.5f);
                    path.cubicTo(5f, 1f, 3f, 3f, 0f, 6f); path.close();
                    path.addCircle(0f, -2f, 1.4f, Path.Direction.CW);
                    break;
                case PERSON:
                case PERSON_LAST:
                    path.addCircle(0f, -2.5f, 2.6f, Path.Direction.CW);
                    path.moveTo(-5f, 6f);
                    path.quadTo(-5f, 1f, 0f, 1f);
                    path.quadTo(5f, 1f, 5f, 6f);
                    break;
            }
            return path;
        }
    }

    /**
     * Restarts a load that onDetachedFromWindow cancelled, for a city set before attachment or
     * left without data by a detach.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (city != null && data == null && !loading) load(city);
    }

    @Override protected void onDetachedFromWindow() {
        // Reject or interrupt a parse that completes after the view leaves
        // the hierarchy.
        generation++;
        // cancel(true) interrupts the worker; LimitedInput, MapParser and FeatureIndex check the
        // interrupt flag and throw.
        if (loadingTask != null) loadingTask.cancel(true);
        loadingTask = null;
        // Cleared so that onAttachedToWindow can start the load again.
        loading = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND);
        // Labels placed earlier in the frame are forgotten, so label() collision checks start
        // empty.
        labelCount = 0;

        // Half the view size in world units: pixels divided by scale.
        float halfWidth = (float) (getWidth() / (scale * 2.0));
        float halfHeight = (float) (getHeight() / (scale * 2.0));
        viewport.set((float) cameraX - halfWidth, (float) cameraY - halfHeight,
                (float) cameraX + halfWidth, (float) cameraY + halfHeight);
        // The 24dp margin in world units keeps round stroke ends and edge geometry from popping in
        // at the border.
        viewport.inset((float) (-dp(24f) / scale), (float) (-dp(24f) / scale));
        // Markers are updated first, so label() can avoid markers that are already placed.
        double mapZoom = mapZoom();
        updateVisibleMarkers(mapZoom);
        if (data != null) {
            // Minor roads and road labels only from zoom 14; building fill
            // from zoom 14.7.
            boolean detailedLabels = mapZoom >= 14.0;
            // Recomputes the visible feature lists only when the cache no longer covers this
            // viewport.
            updateGeometry(detailedLabels);
            canvas.save();
            // Maps world units to pixels: centre the view, scale, then shift by the camera, the
            // inverse of the pinch and tap conversions.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale((float) scale, (float) scale);
            canvas.translate((float) -cameraX, (float) -cameraY);

            for (Feature area : visibleAreas) {
                // Buildings are dropped below zoom 14.7.
                if (area.kind.equals("building") && mapZoom < 14.7) continue;
                fill.setColor(areaColor(area.kind));
                // Closed areas are filled; open water is stroked as a line; other open areas are
                // not drawn.
                if (area.closed) {
                    canvas.drawPath(area.path, fill);
                } else if (area.kind.equals("water")) {
                    line.setColor(fill.getColor());
                    // Dividing by scale keeps the stroke at 2dp on screen although the canvas is
                    // scaled.
                    line.setStrokeWidth((float) (dp(2f) / scale));
                    canvas.drawPath(area.path, line);
                }
            }

            // Road widths grow with zoom, within fixed limits.
            float detailScale = (float) Math.min(3.3,
                    Math.max(0.8, Math.pow(2.0, (mapZoom - 13.0) * 0.45)));

            // The first pass draws casings beneath every class, the second the
            // road cores; the lowest class gets a casing only from zoom 15.
            for (int pass = 0; pass < 2; pass++) {
                boolean casing = pass == 0;
                // Rank 0 gets no casing below zoom 15. detailScale is 2^((zoom − 13) × 0.45)
                // within 0.8–3.3, so at zoom 14 a primary core is 3.7 × 1.37 ≈ 5.1dp and its
                // casing 1dp wider.
                for (int i = casing && mapZoom < 15.0 ? 1 : 0; i < roadPaths.length; i++) {
                    if (roadPaths[i].isEmpty()) continue;
                    line.setColor(casing ? 0xff0e1723 : ROAD_COLORS[i]);
                    float width = ROAD_WIDTHS[i] * detailScale
                            + (casing ? 1f : 0f);
                    line.setStrokeWidth((float) (dp(width) / scale));
                    canvas.drawPath(roadPaths[i], line);
                }
            }
            canvas.restore();

            // Labels are useful at street scale, not while the map is wholly
            // zoomed out; a small cap keeps frame cost predictable.
            if (detailedLabels) {
                // Walks visibleRoads from the end; since roads are sorted by rank, major roads
                // claim the ten label slots first.
                for (int i = visibleRoads.size() - 1; i >= 0 && labelCount < 10; i--) {
                    Feature road = visibleRoads.get(i);
                    // Rank 0 roads and unnamed roads are never labelled.
                    if (road.rank <= 0 || road.name.isEmpty()) continue;
                    label(canvas, road.name, screenX(road.labelX),
                            screenY(road.labelY), 11);
                }
            }
        }

        // Markers, the device location and attribution are drawn in screen pixels after the canvas
        // transform is restored.
        drawPlaces(canvas, mapZoom);
        if (locationVisible) drawDeviceLocation(canvas);
        // The attribution appears only while map data is shown.
        if (data != null) attribution(canvas);
    }

    /**
     * Fills visibleRoads, visibleAreas and the per-rank road paths for the current viewport.
     */
    private void updateGeometry(boolean includeMinorRoads) {
        // Reuses the last selection while the data and minor-road flag are unchanged, the viewport
        // is still inside it, and scale has not grown past 1.25× since; beyond that, the 96dp
        // margin in world units would be far larger than needed.
        if (selectedData == data
                && selectedMinorRoads == includeMinorRoads
                && scale <= selectedScale * 1.25
                && selectedViewport.contains(viewport)) {
            return;
        }

        // Remembers the inputs before selecting, so the next frames can compare against them.
        selectedData = data;
        selectedScale = scale;
        selectedMinorRoads = includeMinorRoads;
        selectedViewport.set(viewport);
        // A 96dp margin in world units lets small pans reuse the selection.
        float margin = (float) (dp(96f) / scale);
        selectedViewport.inset(-margin, -margin);
        data.roadIndex.select(selectedViewport, visibleRoads);
        data.areaIndex.select(selectedViewport, visibleAreas);
        // rewind empties the paths and keeps their allocated storage for refilling.
        for (Path path : roadPaths) path.rewind();
        for (Feature road : visibleRoads) {
            if (!includeMinorRoads && road.minorRoad) continue;
            // rank is always 0–4, matching the roadPaths indices.
            roadPaths[road.rank].addPath(road.path);
        }
    }

    /**
     * Draws the groups chosen by updateVisibleMarkers for this frame, in their grouping order.
     */
    private void drawPlaces(Canvas canvas, double mapZoom) {
        // Place titles get at most six slots beyond the road labels already placed, keeping
        // labelCount within the 16 labelBounds.
        int labelBudget = labelCount + 6;
        for (MarkerGroup group : visibleMarkerGroups) {
            float x = group.screenX;
            float y = group.screenY;
            float radius = group.screenRadius;
            PlaceKind kind = group.anchor.kind;
            boolean cluster = group.isCluster();
            fill.setColor(cluster ? 0xff273b54 : kind.background);
            canvas.drawCircle(x, y, radius, fill);
            line.setColor(cluster ? 0xff718fb4 : kind.outline);
            line.setStrokeWidth(dp(cluster ? 1.5f : 1f));
            // Insetting the ring by half the stroke width keeps it inside the filled circle.
            canvas.drawCircle(x, y, radius - line.getStrokeWidth() / 2f, line);

            if (cluster) {
                clusterText.setTextSize(dp(group.countLabel.length() > 3 ? 10f : 12f));
                // Shifting the baseline by half of ascent plus descent centres the digits
                // vertically on the circle.
                float baseline = y - (clusterText.ascent() + clusterText.descent()) / 2f;
                canvas.drawText(group.countLabel, x, baseline, clusterText);
                continue;
            }

            // One shared symbol path per kind, placed by translate/scale,
            // avoids allocating a Path for every marker frame.
            canvas.save();
            canvas.translate(x, y);
            // The 10-unit symbol frame is scaled to the marker radius; the 1.35 stroke width below
            // is scaled with it.
            float unit = radius / 10f;
            canvas.scale(unit, unit);
            line.setStrokeWidth(1.35f);
            line.setColor(kind.foreground);
            canvas.drawPath(placeSymbols[kind.ordinal()], line);
            canvas.restore();

            // Titles appear only from zoom 16, below the marker, and label() still rejects
            // overlaps.
            if (mapZoom >= 16 && labelCount < labelBudget && group.anchor.place.title != null) {
                label(canvas, group.anchor.place.title, x,
                        y + radius + dp(15f), 11);
            }
        }
    }

    /**
     * The location is stored in world units and projected here, so it follows pans and zooms.
     */
    private void drawDeviceLocation(Canvas canvas) {
        float x = screenX(locationX);
        float y = screenY(locationY);
        // World-unit accuracy times scale gives the on-screen radius.
        float accuracy = (float) (locationAccuracy * scale);
        // The accuracy circle is drawn only once it is wider than 12dp, so it does not hide behind
        // the 8dp dot.
        if (accuracy > dp(12f)) {
            fill.setColor(0x3032d8ca);
            canvas.drawCircle(x, y, accuracy, fill);
            line.setColor(0xa032d8ca);
            line.setStrokeWidth(dp(1f));
            canvas.drawCircle(x, y, accuracy, line);
        }
        // A stale fix is drawn as a grey ring with a background-coloured centre instead of white
        // and teal.
        fill.setColor(locationStale ? 0xff8a96a5 : 0xffffffff);
        canvas.drawCircle(x, y, dp(8f), fill);
        fill.setColor(locationStale ? BACKGROUND : LOCATION);
        canvas.drawCircle(x, y, dp(5.5f), fill);
    }

    /**
     * Draws a haloed label centred at (x, y) unless it falls near the edges or overlaps an earlier
     * label or a visible marker; labelCount must be below 16 on entry.
     */
    private void label(Canvas canvas, String value, float x, float y, int sizeSp) {
        // Empty text and anchors within 32dp of either side, 24dp of the top or 36dp of the bottom
        // are rejected.
        if (value.isEmpty() || x < dp(32f) || x > getWidth() - dp(32f)
                || y < dp(24f) || y > getHeight() - dp(36f)) return;
        text.setTextSize(dp(sizeSp));
        // Text over 60 characters is cut to 59 plus an ellipsis.
        if (value.length() > 60) value = value.substring(0, 59) + "\u2026";
        float width = text.measureText(value);
        // The rectangle is written into the next slot before the checks; it only counts once
        // labelCount is incremented.
        RectF bounds = labelBounds[labelCount];
        bounds.set(x - width / 2f - dp(7f), y - dp(13f),
                x + width / 2f + dp(7f), y + dp(5f));
        // Wide labels whose padded box would cross an 8dp side margin are rejected.
        if (bounds.left < dp(8f) || bounds.right > getWidth() - dp(8f)) return;
        // First placed wins; a later label that intersects any accepted box is dropped.
        for (int i = 0; i < labelCount; i++) {
            if (RectF.intersects(bounds, labelBounds[i])) return;
        }
        // Skip labels that would overlap a visible marker.
        float markerClearance = dp(1.5f);
        for (MarkerGroup group : visibleMarkerGroups) {
            float markerRadius = group.screenRadius + markerClearance;
            if (group.screenX + markerRadius > bounds.left
                    && group.screenX - markerRadius < bounds.right
                    && group.screenY + markerRadius > bounds.top
                    && group.screenY - markerRadius < bounds.bottom) {
                return;
            }
        }
        // Only a label that is actually drawn uses a slot.
        labelCount++;
        // A background-coloured 3dp stroke is drawn first as a halo, then the fill on top.
        text.setStyle(Paint.Style.STROKE);
        text.setStrokeWidth(dp(3f));
        text.setColor(BACKGROUND);
        canvas.drawText(value, x, y, text);
        text.setStyle(Paint.Style.FILL);
        text.setColor(0xffb8c8dd);
        canvas.drawText(value, x, y, text);
    }

    /**
     * Draws the map data notice in a rounded box at the bottom left.
     */
    private void attribution(Canvas canvas) {
        String notice = "\u00a9 OpenStreetMap contributors";
        text.setTextSize(dp(10f));
        text.setStyle(Paint.Style.FILL);
        float width = text.measureText(notice);
        float x = dp(10f);
        float y = getHeight() - dp(8f);
        fill.setColor(0xdd111b29);
        canvas.drawRoundRect(x - dp(4f), y - dp(15f), x + width + dp(4f),
                y + dp(3f), dp(4f), dp(4f), fill);
        // Alignment is put back to CENTER afterwards, because label() assumes centred text.
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(0xffaabbd0);
        canvas.drawText(notice, x, y, text);
        // Left alignment applies only to this notice.
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Passes every event to both detectors and always consumes it.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Stops a scrolling parent from taking over the gesture from the first touch until
        // release, so pans and pinches stay with the map.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The scale detector runs first, so onScroll can check isInProgress for this same event.
        scales.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Once the gesture ends, parents may intercept again.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return true;
    }

    /**
     * Runs the normal click first; while the load has failed, the click also retries and always
     * counts as handled.
     */
    @Override public boolean performClick() {
        boolean handled = super.performClick();
        // So tapping a failed map, or pressing Enter on it, retries the load instead of choosing a
        // marker.
        if (loadError) {
            retry();
            return true;
        }
        return handled;
    }

    /**
     * Plus or equals zooms in and minus zooms out by 1.5× about the view centre; Home resets the
     * camera.
     */
    @Override public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_PLUS || key == KeyEvent.KEYCODE_EQUALS) {
            zoomAt(1.5, getWidth() / 2f, getHeight() / 2f);
            return true;
        }
        if (key == KeyEvent.KEYCODE_MINUS) {
            zoomAt(1 / 1.5, getWidth() / 2f, getHeight() / 2f);
            return true;
        }
        if (key == KeyEvent.KEYCODE_MOVE_HOME) {
            resetView();
            return true;
        }
        // Enter acts only on its first press, not on auto-repeat; if neither a click nor a marker
        // handles it, it falls through to super.
        if ((key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER)
                && event.getRepeatCount() == 0 && (performClick()
                || activateMarker(nearestMarkerToCenter()))) {
            return true;
        }
        // Arrow keys pan 48dp of screen distance, converted to world units.
        double distance = dp(48f) / scale;
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) cameraX -= distance;
        else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) cameraX += distance;
        else if (key == KeyEvent.KEYCODE_DPAD_UP) cameraY -= distance;
        else if (key == KeyEvent.KEYCODE_DPAD_DOWN) cameraY += distance;
        else return super.onKeyDown(key, event);
        invalidate();
        return true;
    }

    /**
     * Exposes zoom in and out as scroll actions, and a click action whose label depends on whether
     * the load failed or markers exist.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setScrollable(true);
        // Retry is offered in preference to opening a marker.
        if (loadError) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_CLICK,
                    "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u0627\u06cc \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc \u0646\u0642\u0634\u0647"));
        } else if (!markers.isEmpty()) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_CLICK,
                    "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0646\u0632\u062f\u06cc\u06a9\u200c\u062a\u0631\u06cc\u0646 \u0646\u0634\u0627\u0646\u06af\u0631 \u0628\u0647 \u0645\u0631\u06a9\u0632 \u0646\u0642\u0634\u0647"));
        }
        // Scroll forward and backward map to zoom in and out in performAccessibilityAction.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                "\u0628\u0632\u0631\u06af\u200c\u0646\u0645\u0627\u06cc\u06cc"));
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                "\u06a9\u0648\u0686\u06a9\u200c\u0646\u0645\u0627\u06cc\u06cc"));
    }

    /**
     * A click activates the marker nearest the centre; with a load error it falls to super, which
     * for ACTION_CLICK ends in performClick and its retry.
     */
    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        // A click with no marker to activate also falls through to super.
        if (action == AccessibilityNodeInfo.ACTION_CLICK && !loadError
                && activateMarker(nearestMarkerToCenter())) return true;
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            zoomAt(1.5, getWidth() / 2f, getHeight() / 2f);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            zoomAt(1 / 1.5, getWidth() / 2f, getHeight() / 2f);
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }

    /**
     * Zooms by a factor while keeping the world point under (x, y) fixed, the same way as a pinch.
     */
    private void zoomAt(double by, float x, float y) {
        double targetX = cameraX + (x - getWidth() / 2.0) / scale;
        double targetY = cameraY + (y - getHeight() / 2.0) / scale;
        // Clamped to the same zoom 11–18 range as gestures; at the limit the point stays put and
        // the scale stops changing.
        scale = Math.max(density / 8.0,
                Math.min(density * MAX_ZOOM_MULTIPLIER, scale * by));
        cameraX = targetX - (x - getWidth() / 2.0) / scale;
        cameraY = targetY - (y - getHeight() / 2.0) / scale;
        invalidate();
    }

    /**
     * An infinite distance accepts any visible group; returns null when none is visible.
     */
    private MarkerGroup nearestMarkerToCenter() {
        return nearestMarker(getWidth() / 2f, getHeight() / 2f,
                Float.POSITIVE_INFINITY);
    }

    /**
     * 14 + log2(scale / density): scale equal to 2 × density gives 15, and the clamp keeps it
     * within 11–18.
     */
    private double mapZoom() {
        return 14.0 + Math.log(scale / density) / Math.log(2.0);
    }

    /**
     * World to screen: (x − camera) × scale plus half the view size; screenY is the same for y.
     */
    private float screenX(float x) {
        return (float) ((x - cameraX) * scale + getWidth() / 2.0);
    }

    private float screenY(float y) {
        return (float) ((y - cameraY) * scale + getHeight() / 2.0);
    }

    /**
     * Converts dp to pixels; label() also converts its sp sizes through this.
     */
    private float dp(float value) {
        return value * density;
    }

    /**
     * Growable interleaved x, y float buffer for one feature; count is the number of floats, twice
     * the number of points.
     */
    private static final class Coordinates {
        /**
         * Starts at 64 floats and doubles when full.
         */
        float[] values = new float[64];
        int count;

        void add(float x, float y) throws IOException {
            // Allows at most MAX_POINTS / 40 = 20,000 floats, which is 10,000 points per feature.
            if (count >= MAX_POINTS / 40) throw new IOException("Oversized map feature");
            if (count + 2 > values.length) {
                float[] larger = new float[values.length * 2];
                System.arraycopy(values, 0, larger, 0, count);
                values = larger;
            }
            values[count++] = x;
            values[count++] = y;
        }
    }

    /**
     * Parsed map, built on the background thread and then only read on the main thread.
     */
    private static final class MapData {
        final List<Feature> roads;
        final List<Feature> areas;
        final FeatureIndex roadIndex;
        final FeatureIndex areaIndex;
        /**
         * Union of every road's bounds; showDeviceLocation accepts positions inside it only.
         */
        final RectF roadBounds = new RectF();

        MapData(List<Feature> features, List<Feature> polygons)
                throws InterruptedIOException {
            roads = Collections.unmodifiableList(features);
            areas = Collections.unmodifiableList(polygons);
            // Road bounds are unioned before the indexes are built, since FeatureIndex can throw
            // if interrupted.
            for (Feature feature : features) roadBounds.union(feature.bounds);
            roadIndex = new FeatureIndex(roads);
            areaIndex = new FeatureIndex(areas);
        }
    }

    /**
     * Uniform-grid spatial index over features' bounds; select() returns the features whose bounds
     * meet a rectangle, in input order.
     */
    private static final class FeatureIndex {
        /**
         * Each cell is 128 world units, which is 128dp at zoom 14.
         */
        private static final int CELL = 128;
        private static final int MAX_FEATURE_CELLS = 64;
        private static final int MAX_INDEX_REFERENCES = 150_000;
        private static final int MAX_QUERY_CELLS = 4_096;
        /**
         * Packed buckets: cell key to feature indices in ascending order.
         */
        final Map<Long, int[]> cells = new HashMap<>();
        /**
         * Reused scratch set for select(); the index must only be queried from one thread at a
         * time.
         */
        final BitSet candidates = new BitSet();
        /**
         * Indices of features too large to bucket; they are candidates in every grid query.
         */
        final int[] broad;
        final List<Feature> features;

        FeatureIndex(List<Feature> input) throws InterruptedIOException {
            features = input;
            Map<Long, ArrayList<Integer>> mutable = new HashMap<>();
            ArrayList<Integer> broadFeatures = new ArrayList<>();
            // A malformed asset cannot require millions of bucket entries.
            int totalReferences = 0;
            for (int i = 0; i < input.size(); i++) {
                // The generation guard discards the result, but interruption
                // stops the background work itself.
                if ((i & 255) == 0 && Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Map load stopped");
                }
                RectF bounds = input.get(i).bounds;
                int minX = cell(bounds.left);
                int maxX = cell(bounds.right);
                int minY = cell(bounds.top);
                int maxY = cell(bounds.bottom);
                // Spans are computed as long values so extreme bounds cannot overflow int.
                // Example: bounds 0–300 by 0–100 cover cells 0–2 by 0–0, span 3 × 1 = 3
                // references.
                long spanX = (long) maxX - minX + 1;
                long spanY = (long) maxY - minY + 1;
                // The product test also covers the separate side checks: a feature may touch at
                // most 64 cells, and the whole index at most 150,000 references.
                if (spanX > MAX_FEATURE_CELLS || spanY > MAX_FEATURE_CELLS
                        || spanX * spanY > MAX_FEATURE_CELLS
                        || totalReferences + spanX * spanY > MAX_INDEX_REFERENCES) {
                    // Huge corridors/polygons are evaluated every frame rather
                    // than explode memory and startup time during indexing.
                    broadFeatures.add(i);
                    continue;
                }
                // Only bucketed features add to the reference budget.
                totalReferences += (int) (spanX * spanY);
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        long key = cellKey(x, y);
                        ArrayList<Integer> bucket = mutable.get(key);
                        if (bucket == null) {
                            bucket = new ArrayList<>();
                            mutable.put(key, bucket);
                        }
                        bucket.add(i);
                    }
                }
            }
            // Converts boxed lists to int arrays for compact storage and faster iteration; the
            // interrupt flag is checked every 256 entries here too.
            int interruptCheck = 0;
            for (Map.Entry<Long, ArrayList<Integer>> entry : mutable.entrySet()) {
                if ((interruptCheck++ & 255) == 0
                        && Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Map load stopped");
                }
                ArrayList<Integer> bucket = entry.getValue();
                // Indices were added in ascending order, so each packed bucket is ascending.
                int[] packed = new int[bucket.size()];
                for (int i = 0; i < packed.length; i++) packed[i] = bucket.get(i);
                cells.put(entry.getKey(), packed);
            }
            // Broad indices are ascending as well, because input is walked in order.
            broad = new int[broadFeatures.size()];
            for (int i = 0; i < broad.length; i++) broad[i] = broadFeatures.get(i);
        }

        /**
         * Output is cleared first; the result holds only features whose padded bounds meet the
         * area.
         */
        void select(RectF area, List<Feature> output) {
            output.clear();
            // Clears candidate marks left from the previous query.
            candidates.clear();
            int minX = cell(area.left);
            int maxX = cell(area.right);
            int minY = cell(area.top);
            int maxY = cell(area.bottom);
            // Queries that cover more than 4,096 cells, as when zoomed far out, scan every feature
            // linearly, which also keeps the input order.
            if ((long) maxX - minX + 1 > MAX_QUERY_CELLS
                    || (long) maxY - minY + 1 > MAX_QUERY_CELLS
                    || ((long) maxX - minX + 1) * ((long) maxY - minY + 1)
                    > MAX_QUERY_CELLS) {
                // If the query covers too many cells, scan all features
                // instead of walking the grid.
                for (Feature feature : features) {
                    if (RectF.intersects(area, feature.bounds)) output.add(feature);
                }
                return;
            }
            // Broad features are candidates for every grid query, whatever cells they touch.
            for (int feature : broad) candidates.set(feature);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    int[] bucket = cells.get(cellKey(x, y));
                    if (bucket == null) continue;
                    for (int feature : bucket) candidates.set(feature);
                }
            }
            // BitSet iteration is ascending, which keeps the features in their
            // original (rank-sorted) order without sorting a temporary list.
            for (int index = candidates.nextSetBit(0); index >= 0;
                    index = candidates.nextSetBit(index + 1)) {
                Feature feature = features.get(index);
                // Cells are coarse, so every candidate is tested against the exact area before
                // output.
                if (RectF.intersects(area, feature.bounds)) output.add(feature);
            }
        }

        /**
         * floor keeps negative coordinates in their own cells: −10 / 128 gives cell −1, where a
         * cast alone would give 0.
         */
        private static int cell(float value) {
            return (int) Math.floor(value / CELL);
        }
    }

    /**
     * Packs x into the high 32 bits and y into the low 32, masking y so a negative value does not
     * overwrite x: (1, −1) becomes 0x00000001FFFFFFFF.
     */
    private static long cellKey(int x, int y) {
        return (((long) x) << 32) | (y & 0xffffffffL);
    }

    /**
     * One road or area, built from interleaved world coordinates; count is the number of floats
     * and is at least 4.
     */
    private static final class Feature {
        final String kind;
        final String name;
        final boolean closed;
        final boolean minorRoad;
        final int rank;
        final Path path;
        final RectF bounds;
        final float labelX;
        final float labelY;

        Feature(float[] source, int count, String kind, String name, boolean closed) {
            this.kind = kind;
            this.name = name;
            this.closed = closed;
            // Rank and the minor flag come from kind; for areas they are unused.
            minorRoad = CityMapView.minor(kind);
            rank = CityMapView.rank(kind);
            path = new Path();
            // Points are joined by straight segments, and the ring is closed when the feature is
            // marked closed.
            path.moveTo(source[0], source[1]);
            for (int i = 2; i < count; i += 2) path.lineTo(source[i], source[i + 1]);
            if (closed) path.close();
            bounds = new RectF();
            // Exact bounds of the control points; for straight segments these equal the drawn
            // extent.
            path.computeBounds(bounds, true);
            // A half-unit pad so flat horizontal or vertical lines still have a non-empty area for
            // intersection tests.
            bounds.inset(-.5f, -.5f);
            // Picks the x index of the middle point, always even. Example: count 10, five points,
            // gives (10 / 4) × 2 = 4, the third point; the min guards the last pair.
            int labelIndex = Math.min(count - 2, (count / 4) * 2);
            labelX = source[labelIndex];
            labelY = source[labelIndex + 1];
        }
    }

    /**
     * Streams the asset's top-level object; "roads" and "areas" arrays become Feature lists and
     * any other field is skipped.
     */
    private static final class MapParser {
        final JsonReader json;
        final double originX;
        final double originY;
        /**
         * Counters span the whole document, so the feature and point caps are global, not per
         * array.
         */
        int features;
        int points;

        MapParser(JsonReader input, double x, double y) {
            json = input;
            originX = x;
            originY = y;
        }

        /**
         * Returns the data only when at least one road was read; otherwise it throws.
         */
        MapData read() throws IOException {
            ArrayList<Feature> roads = new ArrayList<>();
            ArrayList<Feature> areas = new ArrayList<>();
            // The top level must be an object; anything else makes JsonReader throw and the load
            // fail.
            json.beginObject();
            while (json.hasNext()) {
                String field = json.nextName();
                if (field.equals("roads")) readFeatures(roads);
                else if (field.equals("areas")) readFeatures(areas);
                else json.skipValue();
            }
            json.endObject();
            // An asset with areas but no roads is treated as a failed load.
            if (roads.isEmpty()) throw new IOException("Empty offline map");
            // Sorted by rank so major roads are drawn above minor ones.
            Collections.sort(roads, Comparator.comparingInt(feature -> feature.rank));
            return new MapData(roads, areas);
        }

        /**
         * Reads an array of feature objects: "p" holds coordinates, "h" or "k" the kind (the later
         * one wins), "n" the name, "closed" a flag.
         */
        void readFeatures(List<Feature> target) throws IOException {
            json.beginArray();
            while (json.hasNext()) {
                // Both the feature cap and cancellation end the parse with the same exception.
                if (++features > MAX_FEATURES
                        || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Map load stopped");
                }
                json.beginObject();
                Coordinates coordinates = null;
                String kind = "";
                String name = "";
                boolean closed = false;
                while (json.hasNext()) {
                    String field = json.nextName();
                    // Names are cut to 120 characters; unknown fields are skipped.
                    if (field.equals("p")) coordinates = coordinates();
                    else if (field.equals("h") || field.equals("k")) kind = json.nextString();
                    else if (field.equals("n")) {
                        name = json.nextString();
                        if (name.length() > 120) name = name.substring(0, 120);
                    }
                    else if (field.equals("closed")) closed = json.nextBoolean();
                    else json.skipValue();
                }
                json.endObject();
                // Features with fewer than two points, no coordinates, or the kind "label" are
                // dropped without counting as errors.
                if (coordinates == null || coordinates.count < 4
                        || kind.equals("label")) continue;
                // A ring whose last point repeats its first is treated as closed even without the
                // flag.
                boolean closedRing = coordinates.values[0]
                        == coordinates.values[coordinates.count - 2]
                        && coordinates.values[1] == coordinates.values[coordinates.count - 1];
                // Or-ed in, so an explicit closed flag is never cleared.
                closed |= closedRing;
                target.add(new Feature(coordinates.values, coordinates.count,
                        kind, name, closed));
            }
            json.endArray();
        }

        /**
         * Reads an array of [latitude, longitude, …] pairs, latitude first, projected into world
         * units.
         */
        Coordinates coordinates() throws IOException {
            Coordinates output = new Coordinates();
            json.beginArray();
            while (json.hasNext()) {
                // Entries that are not coordinate pairs are skipped.
                if (json.peek() != JsonToken.BEGIN_ARRAY) {
                    json.skipValue();
                    continue;
                }
                // Counted per accepted pair across all features, against MAX_POINTS.
                points++;
                if (points > MAX_POINTS) throw new IOException("Oversized offline map");
                // The interrupt flag is checked every 256 points to limit the overhead.
                if ((points & 255) == 0 && Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Map load stopped");
                }
                json.beginArray();
                // A pair needs at least two numbers; fewer makes JsonReader throw.
                double latitude = json.nextDouble();
                double longitude = json.nextDouble();
                // Skip any extra values after latitude and longitude.
                while (json.hasNext()) json.skipValue();
                json.endArray();
                // One out-of-range coordinate fails the whole load.
                if (!validPoint(latitude, longitude)) {
                    throw new IOException("Invalid map coordinate");
                }
                // Projected against the origin captured when the load started, the same as markers
                // and the device location.
                output.add((float) ((longitude(longitude) - originX) * WORLD),
                        (float) ((latitude(latitude) - originY) * WORLD));
            }
            json.endArray();
            return output;
        }
    }

    /**
     * 85.05112878° is the Web Mercator latitude limit, where the projected square ends; nearer the
     * poles the latitude formula grows without bound.
     */
    private static boolean validPoint(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 85.05112878 && Math.abs(longitude) <= 180;
    }

    /**
     * Maps −180…180 linearly to 0…1; for example 54° gives 234 / 360 = 0.65.
     */
    private static double longitude(double value) {
        return (value + 180.0) / 360.0;
    }

    /**
     * Web Mercator y in 0…1: 0.5 at the equator, smaller toward the north, so north is drawn at
     * the top.
     */
    private static double latitude(double value) {
        double sine = Math.sin(value * Math.PI / 180.0);
        return 0.5 - Math.log((1.0 + sine) / (1.0 - sine)) / (4 * Math.PI);
    }

    /**
     * Exact matches only; these kinds are left out of the road paths below zoom 14.
     */
    private static boolean minor(String kind) {
        return kind.equals("service") || kind.equals("track")
                || kind.equals("path") || kind.equals("footway");
    }

    /**
     * Substring matching also ranks variants such as "motorway_link"; unmatched kinds are rank 0,
     * and the result indexes ROAD_WIDTHS and roadPaths.
     */
    private static int rank(String kind) {
        if (kind.contains("motorway") || kind.contains("trunk")) return 4;
        if (kind.contains("primary")) return 3;
        if (kind.contains("secondary")) return 2;
        if (kind.contains("tertiary")) return 1;
        return 0;
    }

    /**
     * Unknown area kinds get the default fill.
     */
    private static int areaColor(String kind) {
        switch (kind) {
            case "building": return 0xff2c3d50;
            case "water": return 0xff163b52;
            case "park": return 0xff21483f;
            case "green": return 0xff1d3935;
            case "industrial": return 0xff202c3b;
            case "pitch": return 0xff2d5549;
            default: return 0xff192635;
        }
    }

    /**
     * Caps the bytes read through it and turns thread interruption into an InterruptedIOException,
     * so a cancelled load stops inside blocking reads.
     */
    private static final class LimitedInput extends FilterInputStream {
        final long limit;
        long total;

        LimitedInput(InputStream delegate, long limit) {
            super(delegate);
            this.limit = limit;
        }

        /**
         * Checks interruption on every read, even one that returns no bytes.
         */
        private void count(int bytes) throws IOException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Map load stopped");
            }
            // End of stream, −1, adds nothing; the running total fails once it passes the limit.
            if (bytes > 0 && (total += bytes) > limit) {
                throw new IOException("Oversized offline asset");
            }
        }

        /**
         * A single-byte read counts one byte unless it returned end of stream.
         */
        @Override public int read() throws IOException {
            int value = super.read();
            count(value < 0 ? 0 : 1);
            return value;
        }

        /**
         * Counts the bytes actually returned, not the requested length.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            count(count);
            return count;
        }
    }

    /**
     * Starts an asynchronous parse of the city's asset; only the newest call can apply its result.
     */
    private void load(City value) {
        // Interrupts any earlier parse so the single reader thread is freed sooner.
        if (loadingTask != null) loadingTask.cancel(true);
        // This token goes with the task; detach or a later load increments generation and makes it
        // stale.
        int token = ++generation;
        // The origin is captured on the main thread, so the worker never reads the view's fields.
        double currentOriginX = originX;
        double currentOriginY = originY;
        loading = true;
        loadError = false;
        reportLoadState();
        // Runs on the shared reader thread; any exception, including cancellation, leaves loaded
        // null.
        loadingTask = MAP_READER.submit(() -> {
            MapData loaded = null;
            // The id is checked before it becomes part of an asset path.
            if (value.id.matches("[a-z0-9-]{1,32}")) {
                // The reader closes the whole stream chain; the asset's text is capped at 32 MiB
                // after any decompression.
                try (InputStream source = openMapAsset(value.id);
                     JsonReader reader = new JsonReader(new InputStreamReader(
                             new LimitedInput(source, 33_554_432L),
                             StandardCharsets.UTF_8))) {
                    loaded = new MapParser(reader, currentOriginX,
                            currentOriginY).read();
                } catch (Exception ignored) { }
            }
            // Copied to an effectively final local so the posted lambda can capture it.
            MapData result = loaded;
            // Results are applied on the main thread, since only it touches data and the load
            // flags.
            post(() -> {
                // A stale token or a different current city discards the result and leaves loading
                // and loadingTask alone.
                if (token != generation || city == null
                        || !city.id.equals(value.id)) return;
                loading = false;
                loadingTask = null;
                data = result;
                loadError = result == null;
                reportLoadState();
            });
        });
    }

    /**
     * Prefers the compressed asset and falls back to plain JSON only when the .gz file is missing.
     */
    private InputStream openMapAsset(String id) throws IOException {
        try {
            InputStream compressed = getContext().getAssets().open("maps/" + id + ".json.gz");
            // The .gz form is capped before decompression and its expanded
            // output by the parser's 32 MiB input limit; the plain fallback is
            // capped directly. A header that fails to read closes the opened asset.
            try {
                return new GZIPInputStream(new LimitedInput(compressed, 8_388_608L));
            } catch (IOException | RuntimeException badHeader) {
                compressed.close();
                throw badHeader;
            }
        } catch (FileNotFoundException compressedMissing) {
            // The plain asset gets the same 32 MiB cap, so its bytes are counted twice up to the
            // same limit.
            return new LimitedInput(getContext().getAssets().open(
                    "maps/" + id + ".json"), 33_554_432L);
        }
    }

    /**
     * Redraws, notifies the listener, then announces the change to accessibility services; it runs
     * when a load starts and when its result is applied.
     */
    private void reportLoadState() {
        invalidate();
        if (onLoadStateChanged != null) onLoadStateChanged.run();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }
}
