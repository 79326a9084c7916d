package map;

import android.graphics.RectF;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.ZoomControls;

import com.sollafen.maplibrary.mapview.CompassView;
import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.maplibrary.mapview.RulerView;
import overlay.Overlay;

/**
 * Class which controls a view on a MapView.
 *
 * This implementation is GUI-ful, with controls like a compass, ruler and buttons.
 */
public class MapController implements MapView.MapLocationListener {

    /**
     * Interface to implement so you can use an external gesture
     * detector to receive events from the map (like touch-down).
     */
    public interface MapGestureListener {
        void onMapTouched(final double latitude, final double longitude);
        void onMapScrolled(final double latitude, final double longitude);
    }

    public interface RecenterListener {
        void onRecenter();
    }

    private final MapView mapView;
    private final ZoomControls zoomControls;
    private final Button recenterButton;
    private final CompassView compassView;
    private Location currentLocation;
    private Location previousLocation;
    private boolean followLocation;
    private boolean compassEnabled;
    private MapGestureListener gestureListener;
    private RecenterListener recenterListener;

    /**
     * Construct a MapController.
     */
    public MapController(
            final MapView mapView,
            final ZoomControls zoomControls,
            final Button recenterButton,
            final CompassView compassView,
            final RulerView rulerView,
            final String layerToShow) {

        this.mapView = mapView;
        mapView.setMapLocationListener(this);
        this.zoomControls = zoomControls;
        this.recenterButton = recenterButton;
        this.compassView = compassView;
        // Needs the recenter button, compass and zoom controls assigned above; the recenter button
        // starts hidden.
        setupClickListeners();

        // Following the location with the compass on is the default until the user scrolls away or
        // taps the compass.
        followLocation = true;

        compassEnabled = true;
        mapView.showLayer(layerToShow);
        mapView.setCompassView(compassView);
        if (rulerView != null)
            mapView.setRulerView(rulerView);

        // Started last, after the layer, compass and ruler are configured.
        start();
    }

    private void recenterMap() {
    	// With no known location, the recenter listener does the recentering; with neither, follow
    	// mode and the button stay unchanged.
    	if(currentLocation != null) {
            recenterButton.setVisibility(View.GONE);
            followLocation = true;
        	mapView.setCenter(currentLocation.getLatitude(), currentLocation.getLongitude());
    	} else if(recenterListener != null) {
            recenterButton.setVisibility(View.GONE);
            followLocation = true;
    		recenterListener.onRecenter();
    	}
        onZoomChanged(); //Update zoom control state.
    }

    private void setupClickListeners() {
        recenterButton.setVisibility(View.GONE);
        recenterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	recenterMap();
            }

        });

        compassView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	// Turning the compass off resets the map to north-up, and turning it on applies
            	// the latest bearing at once.
            	compassEnabled = !compassEnabled;
            	if(compassEnabled) rotateToBearing();
            	else mapView.setRotate(0f);
            }

        });

        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getZoom still returns the old level here, so the states are computed for the
				// level after this step. For example, zoom 17 with a maximum of 18 disables
				// zoom-in.
				zoomControls.setIsZoomInEnabled(mapView.getZoom() + 1 < mapView.getMaximumShownMapZoom());
				zoomControls.setIsZoomOutEnabled(mapView.getZoom() + 1 > mapView.getMinimumShownMapZoom());
				mapView.zoomIn();
			}
		});

        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// These are the same checks for the level one below the current zoom, before
				// zoomOut runs.
				zoomControls.setIsZoomInEnabled(mapView.getZoom() - 1 < mapView.getMaximumShownMapZoom());
				zoomControls.setIsZoomOutEnabled(mapView.getZoom() - 1 > mapView.getMinimumShownMapZoom());
				mapView.zoomOut();
			}
		});
    }

    private void rotateToBearing() {
        // No location known yet, nothing to rotate to.
        if(currentLocation == null) {
            return;
        }
        float bearing;
        // Without a provider bearing, one is derived from the move between the last two fixes. The
        // first fix without a bearing uses getBearing, which is 0.
        if(currentLocation.hasBearing() == false && previousLocation != null) {
            bearing = previousLocation.bearingTo(currentLocation);
        } else {
            bearing = currentLocation.getBearing();
        }
        // Negated so that the bearing of travel points up on screen.
        mapView.setRotate(-bearing);
    }

    /**
     * Restore state of the map.
     */
    public void restoreMapState(MapState state) {
    	// The recenter button is shown only when the stored center differs, compared as exact
    	// doubles.
    	if(state.getLatitude() != mapView.getLatitude() || state.getLongitude() != mapView.getLongitude()) {
    		mapView.setCenter(state.getLatitude(), state.getLongitude());
    		recenterButton.setVisibility(View.VISIBLE);
    	}
        mapView.setZoom(state.getZoom());
    }

    /**
     * This method is called by the MapView whenever the map is scrolled away
     * from the last know location.
     */
    @Override
    public void onMapMovedAway(double latitude, double longitude) {
    	followLocation = false;
        // post() sets visibility on the view's UI thread. The check avoids posting again while the
        // button is already shown.
        if (recenterButton.getVisibility() != View.VISIBLE)
        	recenterButton.post(new Runnable() {
				@Override
				public void run() {
					recenterButton.setVisibility(View.VISIBLE);
				}
			});
    }

    @Override
    public void onMapTouched(double latitude, double longitude) {
    	if(gestureListener != null)
    		gestureListener.onMapTouched(latitude, longitude);
    }

    @Override
    public void onMapScrolled(double latitude, double longitude) {
        if(gestureListener != null)
            gestureListener.onMapScrolled(latitude, longitude);
    }

    @Override
    public void onZoomChanged() {
        // A button is disabled only when the zoom exactly equals the shown limit.
        zoomControls.setIsZoomInEnabled(mapView.getZoom() != mapView.getMaximumShownMapZoom());
        zoomControls.setIsZoomOutEnabled(mapView.getZoom() != mapView.getMinimumShownMapZoom());
    }

    /**
     * Set the location and, when following it, move to it.
     */
    public void onLocationUpdate(Location location) {
        // The previous fix is kept so rotateToBearing can derive a bearing. location must not be
        // null.
        previousLocation = currentLocation;
        currentLocation = location;
    	if(followLocation) {
    		if(compassEnabled)
    			rotateToBearing();
    		mapView.setCenter(location.getLatitude(), location.getLongitude());
    	}
    }

	/**
	 * Updates the current location as shown on the map.
	 * Only movement of the map is affected.
	 */
    public void setLocation(Location location) {
		// This recenters even when not following, and leaves previousLocation and rotation
		// unchanged.
		currentLocation = location;
        mapView.setCenter(location.getLatitude(), currentLocation.getLongitude());
    }

    public void setGestureListener(MapGestureListener listener) {
    	this.gestureListener = listener;
    }

    /** Set the RulerView. */
    public void setRulerView(RulerView rulerView) {
        mapView.setRulerView(rulerView);
    }

    /** Add a overlay to the map. */
    public void addOverlay(Overlay overlay) {
        mapView.addOverlay(overlay);
    }
    
    /**
     * @return True if the map is following the current location.
     */
    public boolean isFollowingLocation() {
    	return this.followLocation;
    }
    
    /**
     * @return Gets the map state, E.g. Location, zoom etc.
     */
    public MapState getMapState() {
    	// The snapshot is meant to be passed back to restoreMapState.
    	return new MapState(mapView.getLatitude(), mapView.getLongitude(), mapView.getZoom());
    }

    public void pause() {
        mapView.onPause();
    }

    public void resume() {
        mapView.onResume();
    }

    public void stop() {
        mapView.onStop();
    }

    public void start() {
        mapView.onStart();
    }

    public void setRecenterListener(RecenterListener listener) {
    	this.recenterListener = listener;
    }

    /**
     * Sets the center point of the map as a ratio from the bottom of the view.
     */
    public void setBottomRatio(float ratio) {
        mapView.setBottomRatioCenter(ratio);
    }

    /** Sets the visible rectangle of the view. */
    public void setVisibleRect(RectF rect) {
        mapView.setRectLocation(rect);
    }

}
