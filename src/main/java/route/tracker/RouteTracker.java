package route.tracker;

import android.location.Location;

import app.util.LocationGeometry;

import java.util.List;

import navigation.Maneuver;

/*
 * Handles the GPS route tracking.
 * */
public class RouteTracker {
    public interface TrackerListener {
        void onUpdate(int position, int currentSegment, Maneuver nextManeuver, int distanceRemaining, Maneuver extraManeuver);

        void onDeviation(int distanceToRoute, int position);

        void onStepBack(int position);

        void onFinish();
        void onRecalculate();
        void onNearDestination();
    }

    private List<Location> points;

    /**
     * reportedTurn is true only after an update found the user moving against the route; moveTo
     * then reports steps back.
     */
    private boolean arrived, reportedTurn;
    // true if walking direction is forward
    private boolean forward;
    // route is followed
    private boolean trackingEnabled;
    // close to the route to track it
    private boolean nearPath;

    // cumulative distances to destination from every point
    private int distances[];

    // nearest GPS point index to current location
    private int nearestIndex;

    private int segmentIndex;
    private List<Maneuver> segments;

    private Location lastLocation;

    private final TrackerListener listener;
    private final RouteSegmenter routeSegmenter; // builds route and analyses it

    public RouteTracker(TrackerListener listener, RouteSegmenter routeSegmenter) {
        this.routeSegmenter = routeSegmenter;
        this.listener = listener;
        forward = true;
    }

    /**
     * Analyzes route
     */
    private void loadRoute(Location location) {
        // generate segments
        routeSegmenter.build(points);
        segmentIndex = 0;

        segments = routeSegmenter.getSegments();
        distances = routeSegmenter.getCumulativeDistances();
    }

    /**
     * checks if its close to destination to trigger a arrived event
     */
    private void checkArrival(Location location) {
        // Runs only within the last 19 points, and only once per start, since arrived is reset
        // only there. snapDistance is 35 m, or above 25 km/h it is 2.2 * ((v / 10)^2 + 10) capped
        // at 250 m; e.g. 50 km/h gives 2.2 * (25 + 10) = 77 m.
        if (nearestIndex > points.size() - 20 && !arrived) { // near destination
            Location destination = points.get(points.size() - 1);
            float snapDistance = 35;

            if (location.hasSpeed()) {
                float speed = location.getSpeed() * 3.6f; // to km/h
                if (speed > 25) {
                    snapDistance = (speed / 10);
                    snapDistance = snapDistance * snapDistance;
                    snapDistance = 2.2f * (snapDistance + 10);

                    if (snapDistance > 250) snapDistance = 250;
                }
            }

            if (location.distanceTo(destination) < snapDistance) {
                arrived = true;
                listener.onNearDestination();
            }
        }
    }

    /**
     * Scanning from the last point back means the later pass wins where the path crosses itself.
     * From the first point within accuracy, it steps back while points get closer; the last point
     * that got closer, before the first earlier point that is not, becomes nearestIndex. If no
     * point comes within 20 m, nearestIndex stays 0.
     */
    private void findNearestIndex(Location location) {
        float accuracy = 20;
        float distance, min = Float.MAX_VALUE;
        nearestIndex = 0;

        // iterate in reverse to find the nearest point on path, when it crosses itself
        for (int i = points.size() - 1; i >= 0 && nearestIndex == 0; i--) {
            distance = points.get(i).distanceTo(location);
            if (distance < min) min = distance;
            if (min <= accuracy) {
                boolean shorterDist = true;
                while (i > 0 && shorterDist) {
                    i--;
                    distance = points.get(i).distanceTo(location);
                    if (distance < min) {
                        min = distance;
                    } else {
                        shorterDist = false;
                        i++; // back to the closer point
                    }
                }
                if (i == 0) nearestIndex = 0;
                else nearestIndex = i;
            }
        }
    }

    /**
     * Computes distance to route from location
     */
    private float distanceToRoute(Location location) {
        // Measures to vertices only, not to the segments between them. Searches from nearestIndex
        // to the end first, then back to the start, and returns as soon as a vertex is within 20
        // m.
        float accuracy = 20;
        float distance, min = Float.MAX_VALUE;
        int i;

        for (i = nearestIndex; i < points.size(); i++) {
            distance = points.get(i).distanceTo(location);
            if (distance < min) min = distance;
            if (min <= accuracy) return min;
        }

        if (nearestIndex == 0) return min;

        // check the rest (important if points lay closer to each other)
        for (i = nearestIndex; i >= 0; i--) {
            distance = points.get(i).distanceTo(location);
            if (distance < min) min = distance;
            if (min <= accuracy) return min;
        }
        return min;
    }

    /*
     * Projection only on current and previous segment
     * */
    private void snapBackward(Location location) {
        // Steps to earlier vertices while the fix is nearer the segment behind nextVertex than the
        // one ahead (or within 10 m of it) and its heading matches the backward path direction
        // better than the direction to nextVertex. Heading comes from the fix, or from
        // lastLocation when the fix has none; with neither, nothing moves. forward stays true
        // unless a step is taken.
        boolean snap = true;

        forward = true;

        while (nearestIndex > 0 && snap) {
            Location nextVertex = points.get(nearestIndex);
            Location vertexBefore = points.get(nearestIndex - 1);

            double distance;
            if (nearestIndex < points.size() - 1)
                distance = LocationGeometry.distanceToSegment(location, points.get(nearestIndex + 1), nextVertex); // next path seg.
            else
                distance = location.distanceTo(nextVertex);
            double distanceToBefore = LocationGeometry.distanceToSegment(location, nextVertex, vertexBefore); // current seg.

            if ((distanceToBefore < distance || distanceToBefore < 10) && (location.hasBearing() || lastLocation != null)) {
                float bearing1 = location.bearingTo(nextVertex); // closest point and location bearing difference
                float bearing2 = nextVertex.bearingTo(vertexBefore); // path bearing

                double bearing;
                if (location.hasBearing()) bearing = location.getBearing();
                else bearing = lastLocation.bearingTo(location);

                double diff1 = LocationGeometry.wrapAngleDifference(bearing, bearing1);
                double diff2 = LocationGeometry.wrapAngleDifference(bearing, bearing2);

                diff1 = Math.abs(diff1);
                diff2 = Math.abs(diff2);

                if (diff1 > diff2) { // if difference between path bearing is less than difference between direct bearing
                    forward = false; // user is moving against path orientation
                    snap = true;
                } else snap = false; // user is moving with path orientation
            } else snap = false;

            if (snap)
                moveTo(nearestIndex - 1); // snap to vertex before
        }
    }

    /*
     * Projection only on current and next segment
     * */
    private void snapForward(Location location) {
        // Mirror of snapBackward. forward starts false and becomes true only on a step, so update
        // can tell whether snapping ahead moved.
        boolean snap = true;

        forward = false;

        // check the next segment, change to the segment that fits better with walking direction
        while (nearestIndex < points.size() - 1 && snap) {
            Location nextVertex = points.get(nearestIndex);
            Location vertexAfter = points.get(nearestIndex + 1);

            double distance;
            if (nearestIndex > 0)
                distance = LocationGeometry.distanceToSegment(location, points.get(nearestIndex - 1), nextVertex); // current seg.
            else
                distance = location.distanceTo(nextVertex);
            double distanceToAfter = LocationGeometry.distanceToSegment(location, nextVertex, vertexAfter); // next path seg.

            if ((distanceToAfter < distance || distanceToAfter < 10) && (location.hasBearing() || lastLocation != null)) {
                float bearing1 = location.bearingTo(nextVertex); // closest point and location bearing difference
                float bearing2 = nextVertex.bearingTo(vertexAfter); // path bearing

                double bearing;
                if (location.hasBearing()) bearing = location.getBearing();
                else bearing = lastLocation.bearingTo(location);

                double diff1 = LocationGeometry.wrapAngleDifference(bearing, bearing1);
                double diff2 = LocationGeometry.wrapAngleDifference(bearing, bearing2);

                diff1 = Math.abs(diff1);
                diff2 = Math.abs(diff2);

                if (diff1 > diff2) { // if difference between path bearing is less than difference between direct bearing
                    forward = true; // user is moving with path orientation
                    snap = true;
                } else snap = false; // user is moving against path orientation
            } else snap = false;

            if (snap)
                moveTo(nearestIndex + 1); // snap to vertex after
        }
    }

    /**
     * Returns distance to destination in meters as integer value
     */
    public int getRemainingDistance() {
        // Path distance from nearestIndex to the next maneuver point (or to the destination on the
        // last segment), plus the straight line from lastLocation to the nearest vertex; e.g. 400
        // - 250 + 6 = 156 m. Inside update, lastLocation is still the previous fix.
        if (segments == null || segmentIndex >= segments.size())
            return 0;

        int distance = distances[nearestIndex];

        if (segmentIndex < segments.size() - 1)
            distance -= distances[segments.get(segmentIndex + 1).getPointIndex()];

        if (lastLocation != null)
            distance += lastLocation.distanceTo(points.get(nearestIndex));

        return Math.abs(distance);
    }

    public Maneuver getSegmentAfterNext() {
        if (segments != null)
            if (segmentIndex < segments.size() - 2)
                return segments.get(segmentIndex + 2);
        return null;
    }

    public Maneuver getNextSegment() {
        if (segments != null)
            if (segmentIndex < segments.size() - 1)
                return segments.get(segmentIndex + 1);
        return null;
    }

    /*
     * Updates the current location and triggers a route tracking update,
     * if location is out of range, a deviation event fires
     * checks direction change
     * if users location is close enough to the closest path segment,
     * a tracking update event fires
     * */
    public void update(Location location) {
        if (points != null) {
            float distanceToRoute = distanceToRoute(location);
            float distanceToPoint = points.get(nearestIndex).distanceTo(location);

            if (distanceToRoute > 20) {
                // Reports the distance to the vertex at nearestIndex, not distanceToRoute.
                listener.onDeviation((int) distanceToPoint, nearestIndex);
                nearPath = false;
            } else {
                // Also fires when some vertex is within 20 m but the current nearest vertex is
                // over 20 m away.
                if (!nearPath || distanceToPoint > 20) { // new route, new location
                    listener.onRecalculate();
                    findNearestIndex(location);

                    forward = true;
                    trackingEnabled = true;
                    nearPath = true;
                }

                // checkFinished clears points, so later updates do nothing until start is called
                // again.
                if (!checkFinished(location)) {
                    if (forward) { // user walks in direction of route
                        checkArrival(location);

                        // snapForward leaves forward false when it took no step; only then is a
                        // backward step tried, and reportedTurn records whether one happened.
                        reportedTurn = false;
                        snapForward(location);
                        if (!forward) snapBackward(location);
                        reportedTurn = !forward;
                    } else {
                        // Tracking stays off while snapping, so forward steps here raise no
                        // onUpdate. Tracking resumes only if a forward step happened.
                        trackingEnabled = false;

                        snapBackward(location);
                        if (forward) snapForward(location);
                        trackingEnabled = forward;
                    }
                }
            }
        }
        // Stored even when points is null or the fix is off route; the snap methods use it as the
        // heading fallback.
        lastLocation = location;
    }

    public void start(Location location, List<Location> route, boolean updateImmediately) {
        // Keeps the caller's list, not a copy; loadRoute builds segments and distances from it.
        this.points = route;

        forward = true;
        trackingEnabled = true;
        nearPath = false; // location needs to be snapped near points

        segments = null;
        distances = null;

        nearestIndex = 0; // default
        arrived = false;

        loadRoute(location);

        if (updateImmediately) this.update(location);
    }

    private void moveTo(int i) {
        nearestIndex = i;

        // onUpdate fires only while moving forward with tracking on; onStepBack fires only on
        // backward steps after reportedTurn is set.
        if (forward && trackingEnabled) {
            // find current segment
            if (segments != null) {
                // Counts maneuvers after the first whose point index is below nearestIndex. A
                // position exactly on a maneuver point still belongs to the segment before it.
                segmentIndex = 0;
                for (int s = 0; s < segments.size() - 1; s++) {
                    if (nearestIndex > segments.get(s + 1).getPointIndex()) {
                        segmentIndex++;
                    }
                }
            }
            listener.onUpdate(nearestIndex, segmentIndex, getNextSegment(), getRemainingDistance(), getSegmentAfterNext());
        } else if (!forward && reportedTurn) {
            // The reported index is two points ahead of the new position while that stays within
            // the route, otherwise it is unchanged.
            if (i < points.size() - 2)
                i += 2;

            listener.onStepBack(i);
        }
    }

    public boolean checkFinished(Location location) {
        int finish = points.size() - 1;
        Location destination = points.get(finish);

        // Within 10 m once at one of the last two points; up to index finish - 3, within 6 m.
        if ((nearestIndex >= finish - 1 && location.distanceTo(destination) < 10) || (nearestIndex < finish - 2 && location.distanceTo(destination) < 6)) {
            points = null;
            listener.onFinish();

            return true;
        }
        return false;
    }
}
