package overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.sollafen.maplibrary.mapview.MapView;

/**
 * A layer drawn over a MapView. The map calls attach once when the overlay is added, draw on a
 * canvas already rotated by the map's rotation, and offers every touch to onTouchEvent before it
 * pans, zooms or reports a tap.
 */
public interface Overlay {

    void attach(MapView mapView);

    /** isInteracting is true while the user pans or pinches the map. */
    void draw(Canvas canvas, boolean isInteracting);

    /** The event is in the map's unrotated pixels; true consumes it, and the map ignores the rest of that gesture. */
    boolean onTouchEvent(MotionEvent event);
}
