/*
 * Checks that dragging a route point on a map with a RouteEditOverlay moves that point to the drop
 * position. The map is laid out at a fixed size, center and zoom. The three points are placed by
 * converting pixels on one screen row to coordinates, so the test knows exactly where each one is
 * drawn. A touch down on the middle point, a move and a lift then drive the overlay.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static testsupport.Screen.touch;

import android.app.Activity;
import android.location.Location;
import android.view.MotionEvent;

import com.sollafen.maplibrary.mapview.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import geo.GeoPoint;

@RunWith(RobolectricTestRunner.class)
public class RouteEditOverlayTest {

    /**
     * Uses the map's own projection, so the returned location lies exactly at pixel (x, y) for the
     * current center and zoom.
     */
    private static Location at(MapView map, float x, float y) {
        GeoPoint p = map.pixelsToGeoPoint(x, y);
        Location location = new Location("gps");
        location.setLatitude(p.getLatitude());
        location.setLongitude(p.getLongitude());
        return location;
    }

    @Test
    public void draggedRoutePointMovesToWhereItIsDropped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity, null);
        map.setBottomRatioCenter(0.5f);
        // Gives the view a size; pixel to coordinate conversion below depends on it.
        map.layout(0, 0, 480, 800);
        map.setCenter(48.11, -1.68);
        map.setZoom(17);
        List<Location> route = new ArrayList<>();
        // The three points lie on row 400, 140 pixels apart, with the middle one at (240, 400)
        // where the drag starts.
        route.add(at(map, 100, 400));
        route.add(at(map, 240, 400));
        route.add(at(map, 380, 400));
        RouteEditOverlay overlay = new RouteEditOverlay();
        // The test later reads route, so this second list is the one the drag must change; the
        // first argument is a separate copy.
        overlay.setPoints(new ArrayList<>(route), route, false, false);
        map.addOverlay(overlay);

        touch(map, MotionEvent.ACTION_DOWN, 240, 400);
        touch(map, MotionEvent.ACTION_MOVE, 240, 300);
        touch(map, MotionEvent.ACTION_UP, 240, 300);

        GeoPoint dropped = map.pixelsToGeoPoint(240, 300);
        // Still three points, so the drag moved the point rather than inserting a new one.
        assertEquals(3, route.size());
        assertEquals(dropped.getLatitude(), route.get(1).getLatitude(), 1e-9);
        assertEquals(dropped.getLongitude(), route.get(1).getLongitude(), 1e-9);
        // The overlay took the gesture, so the map did not pan.
        assertEquals(48.11, map.getLatitude(), 1e-12);
    }
}
