package com.sollafen.maplibrary.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import geo.GeoPoint;
import map.GeoUtils;
import overlay.Overlay;

/**
 * The map: a centre, an integer zoom level and a rotation, the Web-Mercator projection of
 * map.GeoUtils on 256-pixel tiles, and overlays drawn in add order on a canvas rotated by the
 * map's rotation. A touch goes to the overlays first, then to the pinch detector, then pans the
 * map or taps it; the MapLocationListener hears of each on the UI thread.
 *
 * Stand-in: drawing the .map file given to showLayer is a renderer's work and is not rebuilt
 * here. The map's background is a plain colour, and only the overlays show data on it.
 */
public class MapView extends View implements PinchZoomDetector.ZoomListener, RotateAnimator.RotateListener {

    public interface MapLocationListener {
        /** The user started to pan the map; the centre is where the pan began. */
        void onMapMovedAway(double latitude, double longitude);

        /** A tap that no overlay took, at the tapped point. */
        void onMapTouched(double latitude, double longitude);

        /** A pan ended, at the new centre. */
        void onMapScrolled(double latitude, double longitude);

        void onZoomChanged();
    }

    private static final int TILE_SIZE = 256;
    private static final int MIN_ZOOM = 0;
    private static final int MAX_ZOOM = 20;
    private static final int BACKGROUND = Color.rgb(242, 239, 233);

    private final List<Overlay> overlays = new ArrayList<>();
    private final PinchZoomDetector pinchDetector;
    private final RotateAnimator animator = new RotateAnimator();
    private final Matrix matrix = new Matrix();
    private final int touchSlop;

    private MapLocationListener listener;
    private RulerView rulerView;
    private CompassView compassView;
    private String layerPath;

    private volatile double latitude;
    private volatile double longitude;
    private volatile int zoom = 16;
    /** The zoom drawn: fractional while a zoom animates or a pinch goes on. */
    private volatile float shownZoom = zoom;
    private volatile float rotate;
    /**
     * Where the centre sits, as a ratio of the height from the bottom. The navigation screen sets
     * none, so its position sits low and more of the way ahead shows; the editors set 0.5.
     */
    private volatile float bottomRatio = 0.25f;
    /** A rectangle given before the view had a size, fitted once it has one. */
    private RectF pendingRect;

    private boolean overlayGesture;
    private boolean panning;
    private boolean pinching;
    private float downX;
    private float downY;
    private double downTileX;
    private double downTileY;
    private float downZoom;
    private int pinchStartZoom;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pinchDetector = new PinchZoomDetector(context, this);
        animator.setListener(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMapLocationListener(MapLocationListener listener) {
        this.listener = listener;
    }

    /** Records the chosen .map file; with no renderer it changes nothing that is drawn. */
    public void showLayer(String path) {
        layerPath = path;
        postInvalidate();
    }

    public void setCompassView(CompassView compassView) {
        this.compassView = compassView;
        compassView.setMapRotation(rotate);
    }

    public void setRulerView(RulerView rulerView) {
        this.rulerView = rulerView;
        updateRuler();
    }

    public void addOverlay(Overlay overlay) {
        overlay.attach(this);
        overlays.add(overlay);
        invalidate();
    }

    // Centre

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setCenter(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        postInvalidate();
    }

    public void setBottomRatioCenter(float ratio) {
        bottomRatio = ratio;
        postInvalidate();
    }

    private float centerX() {
        return getWidth() / 2f;
    }

    private float centerY() {
        return getHeight() * (1 - bottomRatio);
    }

    /**
     * Centres the map on rect (left and right are longitudes, top and bottom the smallest and the
     * largest latitude) at the largest zoom that shows all of it. An inverted rect, as the callers
     * build when there are no points, changes nothing.
     */
    public void setRectLocation(RectF rect) {
        if (!(rect.left <= rect.right && rect.top <= rect.bottom)) {
            return;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            pendingRect = new RectF(rect);
            return;
        }
        pendingRect = null;
        double west = GeoUtils.longitudeToTileX(0, rect.left);
        double east = GeoUtils.longitudeToTileX(0, rect.right);
        double north = GeoUtils.latitudeToTileY(0, rect.bottom);
        double south = GeoUtils.latitudeToTileY(0, rect.top);
        // The rect's middle goes to the centre point, so its half-height must fit on both sides.
        float height = 2 * Math.min(centerY(), getHeight() - centerY());
        int fit = MIN_ZOOM;
        for (int z = MAX_ZOOM; z > MIN_ZOOM; z--) {
            double scale = GeoUtils.zoomScale(z) * TILE_SIZE;
            if ((east - west) * scale <= getWidth() && (south - north) * scale <= height) {
                fit = z;
                break;
            }
        }
        setCenter(GeoUtils.tileYToLatitude(0, (north + south) / 2), GeoUtils.tileXToLongitude(0, (west + east) / 2));
        setZoom(fit);
    }

    // Zoom

    public int getZoom() {
        return zoom;
    }

    public int getMinimumShownMapZoom() {
        return MIN_ZOOM;
    }

    public int getMaximumShownMapZoom() {
        return MAX_ZOOM;
    }

    public void setZoom(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        shownZoom = zoom;
        postInvalidate();
        runOnUiThread(this::onZoomSet);
    }

    public void zoomIn() {
        animateZoom(zoom + 1);
    }

    public void zoomOut() {
        animateZoom(zoom - 1);
    }

    private void animateZoom(int level) {
        if (level >= MIN_ZOOM && level <= MAX_ZOOM) {
            animator.startAnimation(zoom, level, MIN_ZOOM, MAX_ZOOM);
        }
    }

    /** The animator's zoom steps, from its thread; a whole value ends the animation. */
    @Override
    public void onPositionChanged(float newPosition, boolean animated) {
        shownZoom = newPosition;
        if (newPosition == Math.round(newPosition)) {
            zoom = Math.round(newPosition);
            runOnUiThread(this::onZoomSet);
        }
        postInvalidate();
    }

    private void onZoomSet() {
        updateRuler();
        if (listener != null) {
            listener.onZoomChanged();
        }
    }

    @Override
    public void onZoomStart(float screenDistance, PointF midpoint) {
        pinching = true;
        pinchStartZoom = zoom;
    }

    @Override
    public void onZoom(float screenDistance, float factor) {
        shownZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, pinchStartZoom + log2(factor)));
        invalidate();
    }

    @Override
    public void onZoomEnd(float screenDistance, float factor) {
        pinching = false;
        setZoom(Math.round(pinchStartZoom + log2(factor)));
    }

    private static float log2(float factor) {
        return (float) (Math.log(factor) / Math.log(2));
    }

    // Rotation

    @Override
    public float getRotate() {
        return rotate;
    }

    /** Turns the map toward angle degrees, animated by the RotateAnimator. */
    public void setRotate(float angle) {
        animator.setTarget(angle);
    }

    @Override
    public void onRotateTo(float alpha) {
        rotate = alpha;
        if (compassView != null) {
            compassView.setMapRotation(alpha);
        }
        postInvalidate();
    }

    // Projection: pixels of the unrotated map, as the overlays draw and get touches.

    public int longitudeToPixelX(double longitude) {
        double tiles = GeoUtils.longitudeToTileX(shownZoom, longitude) - GeoUtils.longitudeToTileX(shownZoom, this.longitude);
        return (int) Math.round(tiles * TILE_SIZE + centerX());
    }

    public int latitudeToPixelY(double latitude) {
        double tiles = GeoUtils.latitudeToTileY(shownZoom, latitude) - GeoUtils.latitudeToTileY(shownZoom, this.latitude);
        return (int) Math.round(tiles * TILE_SIZE + centerY());
    }

    public GeoPoint pixelsToGeoPoint(float x, float y) {
        double tileX = GeoUtils.longitudeToTileX(shownZoom, longitude) + (x - centerX()) / TILE_SIZE;
        double tileY = GeoUtils.latitudeToTileY(shownZoom, latitude) + (y - centerY()) / TILE_SIZE;
        return new GeoPoint(GeoUtils.tileYToLatitude(shownZoom, tileY), GeoUtils.tileXToLongitude(shownZoom, tileX));
    }

    /** True when the point lies inside the view once the map's rotation is applied. */
    public boolean isVisible(double latitude, double longitude) {
        float[] point = {longitudeToPixelX(longitude), latitudeToPixelY(latitude)};
        synchronized (matrix) {
            matrix.setRotate(rotate, centerX(), centerY());
            matrix.mapPoints(point);
        }
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }

    // Drawing

    /** Redraws the map and its overlays, from any thread. */
    public void refresh() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        canvas.save();
        canvas.rotate(rotate, centerX(), centerY());
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, panning || pinching);
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingRect != null) {
            setRectLocation(pendingRect);
        }
        updateRuler();
    }

    private void updateRuler() {
        if (rulerView != null) {
            // Metres covered by one inch of screen at the centre, as RulerView wants.
            float dpi = getResources().getDisplayMetrics().xdpi;
            GeoPoint from = pixelsToGeoPoint(centerX(), centerY());
            GeoPoint to = pixelsToGeoPoint(centerX() + dpi, centerY());
            rulerView.updateScale((float) GeoUtils.distanceMeters(from.getLatitude(), from.getLongitude(),
                    to.getLatitude(), to.getLongitude()), dpi);
        }
    }

    // Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MotionEvent mapEvent = MotionEvent.obtain(event);
        if (rotate != 0) {
            synchronized (matrix) {
                matrix.setRotate(-rotate, centerX(), centerY());
                mapEvent.transform(matrix);
            }
        }
        try {
            return handleTouch(mapEvent);
        } finally {
            mapEvent.recycle();
        }
    }

    private boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            overlayGesture = false;
            panning = false;
        }
        // The overlay drawn last lies on top, so it is asked first. Once one takes an event, the
        // map leaves the rest of that gesture to the overlays.
        boolean taken = false;
        for (int i = overlays.size() - 1; i >= 0 && !taken; i--) {
            taken = overlays.get(i).onTouchEvent(event);
        }
        overlayGesture |= taken;
        if (overlayGesture || pinchDetector.handleTouch(event)) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downZoom = shownZoom;
                downTileX = GeoUtils.longitudeToTileX(downZoom, longitude);
                downTileY = GeoUtils.latitudeToTileY(downZoom, latitude);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!panning && Math.hypot(x - downX, y - downY) > touchSlop) {
                    panning = true;
                    if (listener != null) {
                        listener.onMapMovedAway(latitude, longitude);
                    }
                }
                if (panning) {
                    // The point under the finger at the touch-down stays under it.
                    setCenter(GeoUtils.tileYToLatitude(downZoom, downTileY - (y - downY) / TILE_SIZE),
                            GeoUtils.tileXToLongitude(downZoom, downTileX - (x - downX) / TILE_SIZE));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (panning) {
                        listener.onMapScrolled(latitude, longitude);
                    } else {
                        GeoPoint tapped = pixelsToGeoPoint(x, y);
                        listener.onMapTouched(tapped.getLatitude(), tapped.getLongitude());
                    }
                }
                panning = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                panning = false;
                break;
        }
        return true;
    }

    // Lifecycle. The screens call MapController.stop from their onPause and resume from their
    // onResume, and the exit and route tasks call stop and pause from their worker
    // threads. With no renderer here, the only work to end is a running zoom animation: onPause,
    // onResume and onStop each end it, from any thread. onStart redraws.

    public void onStart() {
        postInvalidate();
    }

    public void onStop() {
        animator.stop();
    }

    public void onPause() {
        animator.stop();
    }

    public void onResume() {
        animator.stop();
    }

    private void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            post(action);
        }
    }
}
