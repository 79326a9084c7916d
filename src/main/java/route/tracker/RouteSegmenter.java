/*
 * Turns a GPS route into a list of maneuvers with distances. build first computes each point's
 * remaining distance to the end and the legs between consecutive points. It then finds spans where
 * the bearing changes by more than 60 degrees either way within about 25 meters. Each span becomes
 * a maneuver placed at the leg junction whose angle best fits the span's type. A non-empty route
 * always gets a type 0 maneuver at point 0 first and another at the last point at the end.
 * classifyJunction separately classifies the bend between two point lists.
 */
package route.tracker;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import navigation.Maneuver;

public class RouteSegmenter {
    /** One leg of the route: its length and its bearing. */
    private class Leg {
        private final float bearing, distance;

        public Leg(float distance, float bearing) {
            this.distance = distance;
            this.bearing = bearing;
        }

        public float getBearing() {
            return bearing;
        }

        public float getDistance() {
            return distance;
        }
    }

    /**
     * start is the leg the window began at and end is the leg where it first passed bearingWindow;
     * both are leg indices. angle is their bearing difference in [0, 360].
     */
    private class Span {
        private final int start, end;
        private final float angle;

        public Span(int start, int end, float angle) {
            this.start = start;
            this.end = end;
            this.angle = angle;
        }

        public float getAngle() {
            return angle;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * Meters of accumulated leg length after which the starting leg's bearing is compared with the
     * current leg's bearing.
     */
    private final int bearingWindow = 25;
    /**
     * Degrees on the angleDifference scale: below gentleBearing is type 2, below sharpBearing is
     * type 3, anything else is type 1. findBestSplit also uses these as target junction angles.
     */
    private final float straightBearing = 180, sharpBearing = 220, gentleBearing = 140;
    private final List<Maneuver> segments = new ArrayList<>();
    /**
     * Meters to the route end for each point index, summed from int-truncated leg lengths.
     */
    private int cumulativeDistances[];

    /**
     * Each pass sets the distance of the last maneuver in the list, so build must add the start
     * maneuver first. start holds the previous maneuver's point index. For example, cumulative 100
     * at point 0 and 60 at turn 4 give the start maneuver a distance of 40.
     */
    private void assignSegments(List<Span> spans, List<Leg> legs) {
        int start = 0, type;

        for (Span span : spans) {

            // maneuver type by turn angle
            if (span.getAngle() < gentleBearing) {
                type = 2;
            } else if (span.getAngle() < sharpBearing) {
                type = 3;
            } else {
                type = 1;
            }

            // turn is a point index: the junction between leg turn - 1 and leg turn.
            int turn = findBestSplit(span.getStart(), span.getEnd(), legs, type);
            // set maneuver distance
            segments.get(segments.size() - 1).setDistance(cumulativeDistances[start] - cumulativeDistances[turn]);

            segments.add(new Maneuver(type, turn));
            start = turn;
        }
        // set end maneuver distance
        segments.get(segments.size() - 1).setDistance(cumulativeDistances[start]);
    }

    /**
     * Leg i runs from point i to point i + 1, so n points give n - 1 legs, and fewer than two
     * points give none.
     */
    private List<Leg> computeLegs(List<Location> points) {
        List<Leg> legs = new ArrayList<>();

        for (int i = 0; i < points.size() - 1; i++) {
            Location start = points.get(i);
            Location end = points.get(i + 1);

            Leg leg = new Leg(start.distanceTo(end), start.bearingTo(end));
            legs.add(leg);
        }
        return legs;
    }

    /**
     * For each leg i, lengths are summed from leg i onward until the total passes bearingWindow.
     * Leg i's bearing is then compared with that leg's bearing. The sum includes leg i itself, so
     * a leg longer than 25 m is compared with the very next leg. For example, bearings 90 then 0
     * give 90, which makes a span; 90 then 80 give 10, which does not.
     */
    private List<Span> findTurnSpans(List<Location> points, List<Leg> legs) {
        float startBearing, angle, distance, bearing;
        ArrayList<Span> spans = new ArrayList<>();
        int i, j;

        for (i = 0; i < legs.size() - 1; i++) {
            startBearing = legs.get(i).getBearing();
            distance = legs.get(i).getDistance();

            for (j = i + 1; j < legs.size(); j++) {
                distance += legs.get(j).getDistance();
                if (distance > bearingWindow) {
                    bearing = legs.get(j).getBearing();

                    angle = angleDifference(startBearing, bearing);
                    if (angle > 60 && angle < 300) {
                        // detected a span
                        addSpan(i, j, angle, spans); // add span
                    }
                    j = legs.size(); // stop once the window distance is reached
                }
            }
        }
        return spans;
    }

    /**
     * Finds the leg junction whose angle best matches the given maneuver type
     */
    private int findBestSplit(int start, int end, List<Leg> legs, int type) {
        // Defaults to sharpBearing, which is the target for type 1.
        float targetAngle = sharpBearing, angle, angleDiff, min = Float.MAX_VALUE;
        int best = start;
        int i;

        switch (type) {
            case 2:
                targetAngle = gentleBearing;
                break;
            case 3:
                targetAngle = straightBearing;
                break;
        }

        // The bound keeps i + 1 a valid leg index; if the loop never runs, start itself is
        // returned.
        for (i = start; i < end && i < legs.size() - 1; i++) {
            angle = angleDifference(legs.get(i).getBearing(), legs.get(i + 1).getBearing());

            if (targetAngle > angle) {
                angleDiff = Math.abs(targetAngle - angle);
            } else {
                angleDiff = Math.abs(angle - targetAngle);
            }

            if (angleDiff < min) {
                min = angleDiff;
                // The junction between leg i and leg i + 1 is point i + 1.
                best = i + 1;
            }
        }
        return best;
    }

    /**
     * Returns true if angle b is closer to 180 degrees than angle a
     */
    private boolean isCloserToStraight(float a, float b) {
        // For example, a = 100 and b = 200 give d1 = 80 and d2 = 20, so the result is true.
        float d1, d2;

        if (a == b) return false;

        if (a > 180) {
            d1 = Math.abs(a - 180);
        } else {
            d1 = Math.abs(180 - a);
        }

        if (b > 180) {
            d2 = Math.abs(b - 180);
        } else {
            d2 = Math.abs(180 - b);
        }
        return d2 < d1;
    }

    /**
     * The result lies in [0, 360]. For example, a1 = 10 and a2 = 350 give -340, which wraps to 20.
     * Equal bearings give 0.
     */
    private float angleDifference(float a1, float a2) {
        float a = a1 - a2;
        while (a < 0) a = a + 360;
        while (a > 360) a = a - 360;
        return a;
    }

    /**
     * Only the first existing span whose start..end range contains the new start is checked. The
     * new span replaces it only when its angle is nearer 180, and the replacement is appended at
     * the end of the list, not at the old position. If there is no overlap, the new span is simply
     * appended.
     */
    private void addSpan(int start, int end, float angle, List<Span> spans) {
        Span span;

        boolean exist = false;
        for (int i = 0; i < spans.size() && !exist; i++) {
            span = spans.get(i);

            if (start >= span.getStart() && start <= span.getEnd()) {
                exist = true;
                if (isCloserToStraight(span.getAngle(), angle)) {
                    spans.remove(i);
                    spans.add(new Span(start, end, angle));
                }
            }
        }
        if (!exist)
            spans.add(new Span(start, end, angle));
    }

    /**
     * Precompute for every given GPS point the distance to the end of the route
     */
    private void computeCumulativeDistances(List<Location> points) {
        // The array is allocated before the empty check, so an empty route leaves a zero-length
        // array rather than the previous route's values.
        cumulativeDistances = new int[points.size()];

        if (points.isEmpty()) return;

        int last = points.size() - 1;
        cumulativeDistances[last] = 0;

        for (int i = points.size() - 1; i > 0; i--) {
            // Each leg is truncated before it is added; for example, legs of 3.7 m and 4.9 m give
            // [7, 4, 0].
            cumulativeDistances[i - 1] = (int) points.get(i - 1).distanceTo(points.get(i));
            cumulativeDistances[i - 1] += cumulativeDistances[i];
        }
    }

    /**
     * Determine the junction bearing difference
     */
    public Maneuver classifyJunction(List<Location> in, List<Location> out) {
        int type;
        float inBearing, outBearing;

        // Needs at least two points on each side, otherwise it returns null. It compares the last
        // leg of in with the first leg of out, using the same thresholds as assignSegments. The
        // type is 0 when the angle is 60 or less, or 300 or more.
        if (in.size() > 1 && out.size() > 1) {
            inBearing = in.get(in.size() - 2).bearingTo(in.get(in.size() - 1));
            outBearing = out.get(0).bearingTo(out.get(1));

            float angle = angleDifference(inBearing, outBearing);
            if (angle > 60 && angle < 300) { // detected between 60 and 300 degrees
                if (angle < gentleBearing) {
                    type = 2;
                } else if (angle < sharpBearing) {
                    type = 3;
                } else {
                    type = 1;
                }
            } else type = 0;
            return new Maneuver(type, 0);
        }
        return null;
    }

    /**
     * Analyze the route
     * Compute bearings and find spans to determine maneuvers
     */
    public void build(List<Location> points) {
        // Clearing first means each build replaces the previous maneuvers in the same list object.
        segments.clear();

        computeCumulativeDistances(points);
        // An empty route has no maneuvers, not even a start or an end.
        if (points.isEmpty()) return;
        List<Leg> legs = computeLegs(points);

        // add start maneuver
        segments.add(new Maneuver(0, 0));

        List<Span> spans = findTurnSpans(points, legs);
        assignSegments(spans, legs);

        // add end maneuver
        segments.add(new Maneuver(0, points.size() - 1));
    }

    /**
     * Returns route segments
     */
    public List<Maneuver> getSegments() {
        // This is the same list that the next build clears and refills.
        return segments;
    }

    /**
     * Returns distance to destination in meters for each point
     */
    public int[] getCumulativeDistances() {
        // Each build replaces this array rather than refilling it.
        return cumulativeDistances;
    }
}
