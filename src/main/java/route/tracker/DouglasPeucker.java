/*
 * Reduces a GPS path to fewer points. splitRange uses a range's two end points as a chord and
 * finds the interior point farthest from it. If that distance is under tolerance, it keeps the
 * chord; otherwise it recurses on both halves at that point. simplify copies the input and
 * recurses over the whole list. Kept points collect in simplified in path order, and segmentMap
 * maps each kept chord to the points it replaces.
 */
package route.tracker;

import android.location.Location;

import app.util.LocationGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DouglasPeucker {
    // approximation accuracy
    private final double tolerance = 2.0; // in meters
    // new path
    private List<Location> simplified = new ArrayList<>();
    // short path as key, covered points as value
    private Map<List<Location>, List<Location>> segmentMap = new HashMap<>();
    private List<Location> points;

    private List<Location> splitRange(int start, int end) {
        Location a = points.get(start);
        Location b = points.get(end);

        double distance, maxDistance = 0.0;
        int splitIndex = 0;

        for (int i = start + 1; i < end; i++) {
            distance = LocationGeometry.distanceToSegment(points.get(i), a, b);

            if (distance > maxDistance) {
                maxDistance = distance;
                splitIndex = i;
            }
        }
        // This branch is also taken when the range has no interior point (end = start + 1), since
        // maxDistance stays 0. The contains checks stop an end point shared by two neighbouring
        // chords from being added twice.
        if (maxDistance < tolerance) { // add segment
            if (!simplified.contains(a))
                simplified.add(a);
            if (!simplified.contains(b))
                simplified.add(b);

            List<Location> key = new ArrayList<>();
            key.add(a);
            key.add(b);

            segmentMap.put(key, points.subList(start, end + 1));
        } else { // split segment
            splitRange(start, splitIndex);
            splitRange(splitIndex, end);
        }
        return simplified;
    }

    public List<Location> simplify(List<Location> points) {
        // clone points
        this.points = new ArrayList<>();
        for (Location item : points) {
            this.points.add(new Location(item));
        }
        return splitRange(0, this.points.size() - 1);
    }

    public Map<List<Location>, List<Location>> getSegmentMap() {
        return segmentMap;
    }
}
