package route.tracker;

import android.location.Location;

import app.util.LocationGeometry;

import java.util.List;

/**
 * @description Simplifies the given path
 */
public class PathCleaner {
    /**
     * Static, so a change applies to every PathCleaner.
     */
    public static int mergeDistance = 10; // merge distance in meters
    private static int interpolationRadius = 5; // heading interpolation radius

    /**
     * Removes redundant points from given path
     * Adjust bearing of the last point
     *
     * @param points the path to clean
     */
    public void cleanPath(List<Location> points) {
        // Modifies the given list in place.
        Location intersection, nextToLast;

        // remove points with distance 0 to previous point
        for (int i = 0; i < points.size() - 1; i++) {
            // Stepping i back rechecks the same index after a removal, so a run of equal points
            // collapses to one.
            if (points.get(i).distanceTo(points.get(i + 1)) == 0) {
                points.remove(i);
                i--;
            }
        }

        if (points.size() > 1) { // remove points with distances less than merge distance from start
            Location start = points.get(0);
            // Stops at the first point at least mergeDistance from the start; the last point is
            // never removed here.
            for (int i = 1; i < points.size() - 1; i++) {
                if (start.distanceTo(points.get(i)) < mergeDistance) {
                    points.remove(i--);
                } else {
                    i = points.size();
                }
            }
            // remove points with distances less than merge distance from destination
            Location destination = points.get(points.size() - 1);
            // Stops at the first point at least mergeDistance from the destination; the first
            // point is never removed here.
            for (int i = points.size() - 2; i > 0; i--) {
                if (destination.distanceTo(points.get(i)) < mergeDistance) {
                    points.remove(i);
                } else {
                    i = 0;
                }
            }

            if (points.size() > 1) {
                // add intersection point
                nextToLast = points.get(points.size() - 2);
                // Corner point with the longitude of nextToLast and the latitude of destination.
                // middleDist and destinationDist are its north-south and east-west legs.
                intersection = new Location(nextToLast);
                intersection.setLatitude(destination.getLatitude());

                float middleDist = intersection.distanceTo(nextToLast);
                float destinationDist = intersection.distanceTo(destination);

                intersection = LocationGeometry.interpolate(nextToLast, destination, middleDist, destinationDist, interpolationRadius);
                // Inserted before the destination, so the final bearing is measured from the new
                // point.
                points.add(points.size() - 1, intersection);

                // compute last bearing and set it to last point
                destination.setBearing(intersection.bearingTo(destination));
            }
        }
    }
}
