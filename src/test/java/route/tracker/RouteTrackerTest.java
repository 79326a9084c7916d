/*
 * Walks a RouteTracker along an L-shaped path with fixes placed in metres, and checks what it
 * reports through TrackerListener. The test class is the listener: onUpdate, onDeviation and
 * onFinish keep the last maneuver, remaining distance, deviation and finish flag in fields, which
 * the test reads after each run of updates. A second test builds a RouteSegmenter on an empty
 * path.
 */
package route.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import navigation.Maneuver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTrackerTest implements RouteTracker.TrackerListener {
    private Maneuver next;
    private int remaining = -1;
    private int deviation = -1;
    private boolean finished;

    /**
     * Turns metres north and east into a location, with 111200 m per degree of latitude and 74900
     * m per degree of longitude around 47.66, -2.75.
     */
    private static Location at(double north, double east) {
        Location l = new Location("gps");
        l.setLatitude(47.66 + north / 111200);
        l.setLongitude(-2.75 + east / 74900);
        return l;
    }

    @Test
    public void guidesThroughTheCornerAndReportsAFixOffTheTrack() {
        // 60 m north, then 60 m east: a right turn at point 12.
        List<Location> path = new ArrayList<>();
        // 13 points 5 m apart up to 60 m north, then 12 more eastward, so the corner is point 12.
        for (int i = 0; i <= 12; i++) {
            path.add(at(5 * i, 0));
        }
        for (int i = 1; i <= 12; i++) {
            path.add(at(60, 5 * i));
        }
        RouteTracker tracker = new RouteTracker(this, new RouteSegmenter());
        tracker.start(path.get(0), path, true);
        // Six fixes 1 m east of the line, up to 30 m north.
        for (int i = 1; i <= 6; i++) {
            tracker.update(at(5 * i, 1));
        }
        // The next maneuver is type 1 at point 12, with 60 - 30 = 30 m left, within 2 m.
        assertEquals(1, next.getType());
        assertEquals(12, next.getPointIndex());
        assertEquals(30, remaining, 2);

        // A fix 30 m west of the line at 30 m north is reported as a 30 m deviation.
        tracker.update(at(30, -30));
        assertEquals(30, deviation, 2);

        // Fixes at 40 to 60 m east along the second leg reach the end, and onFinish is called.
        for (int i = 8; i <= 12; i++) {
            tracker.update(at(60, 5 * i));
        }
        assertTrue(finished);
    }

    @Test
    public void emptyRouteHasNoManeuvers() {
        RouteSegmenter segmenter = new RouteSegmenter();
        segmenter.build(new ArrayList<>());
        assertTrue(segmenter.getSegments().isEmpty());
    }

    /**
     * Keeps only the latest next maneuver and remaining distance.
     */
    @Override
    public void onUpdate(int position, int segment, Maneuver nextManeuver, int distance, Maneuver extra) {
        next = nextManeuver;
        remaining = distance;
    }

    @Override
    public void onDeviation(int distanceToRoute, int position) {
        deviation = distanceToRoute;
    }

    @Override
    public void onStepBack(int position) {
    }

    @Override
    public void onFinish() {
        finished = true;
    }

    @Override
    public void onRecalculate() {
    }

    @Override
    public void onNearDestination() {
    }
}
