/*
 * Checks how RouteBuilder reorders delivery stops. toSegments turns a list of tracks into stops,
 * and rebuild with a new order rewrites that same list in place and reshapes the paths. Here a
 * stop reached out of recorded order reuses a recorded path, taken backwards.
 */
package app.delivery2;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.ClientGroup;
import model.Track;

@RunWith(RobolectricTestRunner.class)
public class RouteBuilderTest {

    /** A track along the meridian from point from to point to, 20 m a point. */
    public static Track track(int from, int to, boolean deliveryPoint) {
        // 0.00018 degrees of latitude is about 20 m (0.00018 × 111 km). Both ends are included, so
        // track(2, 4) has three points, and consecutive tracks share their end point.
        List<Location> locations = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            Location location = new Location("gps");
            location.setLatitude(47.66 + i * 0.00018);
            location.setLongitude(-2.75);
            locations.add(location);
        }
        Track track = new Track(new ClientGroup(), locations);
        track.setDeliveryPoint(deliveryPoint);
        return track;
    }

    @Test
    public void swappedStopsTakeTheRecordedPathBackwards() {
        Track pending = track(0, 2, false);
        pending.markPending();
        Track a = track(2, 4, true), b = track(4, 6, true), c = track(6, 8, true);
        List<Track> tracks = new ArrayList<>(Arrays.asList(pending, a, b, c));
        RouteBuilder builder = new RouteBuilder(tracks);
        DeliveryStop[] stops = builder.toSegments();
        // Keeps the first stop and swaps the last two.
        builder.rebuild(new DeliveryStop[] {stops[0], stops[2], stops[1]});

        // The caller's list itself is reordered; the pending track stays first.
        assertEquals(Arrays.asList(pending, a, c, b), tracks);
        // c now comes straight from a's end; b goes back along c's recorded path, 8 to 6.
        assertEquals(2, c.getLocations().size());
        assertEquals(3, b.getLocations().size());
        assertEquals(47.66 + 8 * 0.00018, b.getLocations().get(0).getLatitude(), 1e-9);
        assertEquals(47.66 + 6 * 0.00018, b.getLocations().get(2).getLatitude(), 1e-9);
    }
}
