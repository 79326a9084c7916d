/*
 * Checks how MapController routes touches on a MapView. setUp lays the map out at 480 by 800
 * pixels centred at 48.11, -1.68, and adds an overlay and a gesture listener that both append to
 * heard in the order they are called. The overlay returns overlayTakes, which decides whether the
 * event reaches the listener. The tests send down, move and up events and then compare heard, the
 * map's centre, the follow-location state and the recenter button.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.Screen.touch;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ZoomControls;

import com.sollafen.maplibrary.mapview.CompassView;
import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.maplibrary.mapview.RulerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import geo.GeoPoint;
import overlay.Overlay;

@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    /**
     * Every call in arrival order: "overlay <action>", "touched <lat> <lon>" or "scrolled <lat>
     * <lon>".
     */
    private final List<String> heard = new ArrayList<>();
    private MapView mapView;
    private Button recenterButton;
    private MapController controller;
    /**
     * What the overlay returns from onTouchEvent; false by default, so the events pass on to the
     * listener.
     */
    private boolean overlayTakes;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new MapView(activity, null);
        recenterButton = new Button(activity);
        // Attached, so that what MapController posts to it runs.
        activity.setContentView(recenterButton);
        // The controller is given the map view, a zoom control, the recenter button, a compass, a
        // ruler and a map file path.
        controller = new MapController(mapView, new ZoomControls(activity), recenterButton,
                new CompassView(activity, null), new RulerView(activity, null), "/sdcard/maps/round.map");
        controller.setBottomRatio(0.5f);
        // The layout gives the map a size, which pixelsToGeoPoint needs to turn pixels into
        // coordinates.
        mapView.layout(0, 0, 480, 800);
        mapView.setCenter(48.11, -1.68);
        controller.addOverlay(new Overlay() {
            @Override
            public void attach(MapView mapView) {
            }

            @Override
            public void draw(Canvas canvas, boolean isInteracting) {
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                heard.add("overlay " + event.getAction());
                // Returning true takes the event, and the listener hears nothing of it.
                return overlayTakes;
            }
        });
        controller.setGestureListener(new MapController.MapGestureListener() {
            @Override
            public void onMapTouched(double latitude, double longitude) {
                heard.add("touched " + latitude + " " + longitude);
            }

            @Override
            public void onMapScrolled(double latitude, double longitude) {
                heard.add("scrolled " + latitude + " " + longitude);
            }
        });
    }

    @Test
    public void tapGoesToTheOverlaysFirstThenToTheGestureListener() {
        // The point under (100, 200) is taken before the tap, to compare with what the listener
        // hears.
        GeoPoint tapped = mapView.pixelsToGeoPoint(100, 200);
        touch(mapView, MotionEvent.ACTION_DOWN, 100, 200);
        touch(mapView, MotionEvent.ACTION_UP, 100, 200);
        // The overlay hears action 0, ACTION_DOWN, and 1, ACTION_UP, before the listener gets the
        // tapped point.
        assertEquals(List.of("overlay 0", "overlay 1",
                "touched " + tapped.getLatitude() + " " + tapped.getLongitude()), heard);

        heard.clear();
        overlayTakes = true;
        touch(mapView, MotionEvent.ACTION_DOWN, 100, 200);
        touch(mapView, MotionEvent.ACTION_UP, 100, 200);
        // With the overlay taking the events, the listener hears nothing.
        assertEquals(List.of("overlay 0", "overlay 1"), heard);
    }

    @Test
    public void dragPansTheMapAndStopsFollowingTheLocation() {
        // The point grabbed at (100, 200) must end up under the finger at (300, 500).
        GeoPoint underFinger = mapView.pixelsToGeoPoint(100, 200);
        touch(mapView, MotionEvent.ACTION_DOWN, 100, 200);
        // A move of 200 pixels right and 300 down pans the map by the same amount.
        touch(mapView, MotionEvent.ACTION_MOVE, 300, 500);
        touch(mapView, MotionEvent.ACTION_UP, 300, 500);
        // The point grabbed is now under the finger, and the pan ends at the new centre.
        GeoPoint moved = mapView.pixelsToGeoPoint(300, 500);
        assertEquals(underFinger.getLatitude(), moved.getLatitude(), 1e-9);
        assertEquals(underFinger.getLongitude(), moved.getLongitude(), 1e-9);
        // The last call heard is the scroll, carrying the map's centre after the pan.
        assertEquals("scrolled " + mapView.getLatitude() + " " + mapView.getLongitude(), heard.get(heard.size() - 1));
        // The controller posts its follow-location and button changes to the attached button, so
        // they run when the looper idles.
        ShadowLooper.idleMainLooper();
        assertFalse(controller.isFollowingLocation());
        // Once the map no longer follows the location, the recenter button shows.
        assertEquals(View.VISIBLE, recenterButton.getVisibility());
    }

    @Test
    public void dragAfterACancelledPinchPansTheMap() {
        // Two pointers, ids 0 and 1, at (100, 200) and (300, 200), start a pinch.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 200;
        at[1].x = 300;
        at[1].y = 200;
        touch(mapView, MotionEvent.ACTION_DOWN, 100, 200);
        // ACTION_POINTER_DOWN with pointer index 1 packed above ACTION_POINTER_INDEX_SHIFT adds
        // the second finger.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The cancel ends the pinch before it moves.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));

        GeoPoint underFinger = mapView.pixelsToGeoPoint(100, 200);
        touch(mapView, MotionEvent.ACTION_DOWN, 100, 200);
        touch(mapView, MotionEvent.ACTION_MOVE, 300, 500);
        touch(mapView, MotionEvent.ACTION_UP, 300, 500);
        // After the cancelled pinch, a one-finger drag still keeps the grabbed point under the
        // finger.
        assertEquals(underFinger.getLatitude(), mapView.pixelsToGeoPoint(300, 500).getLatitude(), 1e-9);
    }
}
