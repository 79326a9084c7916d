/*
 * Geometry helpers on Android Location values: splitting a straight segment into evenly spaced
 * points, finding the nearest point on a segment, and measuring distances in meters.
 * addSegmentPoints measures the segment's two right-angle legs with Location.distanceTo and passes
 * them to interpolate for each point it adds. The segment helpers treat latitude and longitude as
 * flat x and y to find the nearest point, then measure the distance to it with the haversine
 * formula. wrapAngleDifference works on degrees and stands apart from the rest.
 */
package app.util;

import android.location.Location;

import java.util.List;

import geo.GeoPoint;

public class LocationGeometry {

    /**
     * Returns a copy of startPoint moved to lie metersFromEnd back from endPoint on the
     * straight line between them. The two leg distances give that line's length.
     */
    public static Location interpolate(Location startPoint, Location endPoint,
                                       float distanceEastMeters, float distanceNorthMeters,
                                       float metersFromEnd) {
        double fraction;

        // Each branch yields metersFromEnd divided by the segment length: one leg when the other
        // is zero, otherwise sqrt(m²e²/(e²+n²))/e = m/sqrt(e²+n²). For e=3, n=4, m=2.5 the ratio
        // is 2.25, its root 1.5 and the fraction 0.5. Two zero legs give the midpoint.
        if (distanceEastMeters == 0 && distanceNorthMeters != 0) {
            fraction = metersFromEnd / distanceNorthMeters;
        } else if (distanceNorthMeters == 0 && distanceEastMeters != 0) {
            fraction = metersFromEnd / distanceEastMeters;
        } else if (distanceNorthMeters != 0 && distanceEastMeters != 0) {
            double ratio = Math.pow(metersFromEnd, 2) * Math.pow(distanceEastMeters, 2)
                    / (Math.pow(distanceEastMeters, 2) + Math.pow(distanceNorthMeters, 2));
            fraction = Math.sqrt(ratio) / distanceEastMeters;
        } else {
            fraction = 0.5;
        }

        // The copy keeps startPoint's other fields; only latitude and longitude are replaced.
        Location interpolated = new Location(startPoint);

        double latDelta = Math.abs(endPoint.getLatitude() - startPoint.getLatitude());
        double lonDelta = Math.abs(endPoint.getLongitude() - startPoint.getLongitude());

        // Both branches equal end + (start − end) × fraction, so on each axis the point sits that
        // fraction of the way from endPoint back toward startPoint.
        if (endPoint.getLatitude() < startPoint.getLatitude())
            interpolated.setLatitude(endPoint.getLatitude() + latDelta * fraction);
        else
            interpolated.setLatitude(startPoint.getLatitude() + latDelta * (1 - fraction));

        if (endPoint.getLongitude() < startPoint.getLongitude())
            interpolated.setLongitude(endPoint.getLongitude() + lonDelta * fraction);
        else
            interpolated.setLongitude(startPoint.getLongitude() + lonDelta * (1 - fraction));

        return interpolated;
    }

    /**
     * Appends from, evenly spaced points, and to, in that order; the list gets from and to
     * themselves, not copies. With isStartSegment the last 5 m before to are left out of the
     * spacing and one more point is placed exactly 5 m before to. In that case to's bearing is
     * also set to the segment's direction, so the caller's to object is changed.
     */
    public static void addSegmentPoints(List<Location> points, Location from, Location to, boolean isStartSegment) {
        points.add(from);

        // The pivot has from's longitude and to's latitude, so from–pivot and pivot–to are the two
        // right-angle legs whose lengths interpolate needs.
        Location pivot = new Location(from);
        pivot.setLatitude(to.getLatitude());

        float distanceEastMeters = Math.abs(pivot.distanceTo(from));
        float distanceNorthMeters = Math.abs(pivot.distanceTo(to));

        float totalDistance = from.distanceTo(to);

        // Segments of 6 m or less get no added points, only from and to.
        if (totalDistance > 6) {
            float totalDistanceReal = isStartSegment ? totalDistance - 5 : totalDistance;
            if (totalDistanceReal >= 12) {
                // The spacing depends on the length: under 40 m about every 6 m, under 100 m every
                // 8 m, otherwise every 10 m; the count is truncated. A 30 m segment gives 5 parts
                // of 6 m.
                int nbIntermediatePoints = (int)(totalDistanceReal / 10);
                if (totalDistanceReal < 40)
                    nbIntermediatePoints = (int)(totalDistanceReal / 6);
                else if (totalDistanceReal < 100)
                    nbIntermediatePoints = (int)(totalDistanceReal / 8);

                float step = totalDistanceReal / nbIntermediatePoints;

                // Running from 1 up to, but not including, nbIntermediatePoints skips both ends,
                // which are added separately. For 30 m and no start segment, the points fall 24,
                // 18, 12 and 6 m before to. For a 35 m start segment, they fall 29, 23, 17 and 11
                // m before to.
                for (int i = 1; i < nbIntermediatePoints; i++) {
                    float startMargin = isStartSegment ? 5 : 0;

                    // metersFromEnd is the distance back from to. It shrinks as i grows, so points are
                    // appended in order from from toward to.
                    float metersFromEnd = totalDistanceReal - i * step + startMargin;

                    points.add(LocationGeometry.interpolate(from, to,
                            distanceEastMeters, distanceNorthMeters, metersFromEnd));
                }
            }

            // Added even when the segment is too short for intermediate points, e.g. a 10 m start
            // segment gives from, a point 5 m before to, and to.
            if (isStartSegment) {
                float metersFromEnd = 5;
                points.add(LocationGeometry.interpolate(from, to,
                        distanceEastMeters, distanceNorthMeters, metersFromEnd));

                to.setBearing(from.bearingTo(to));
            }
        }

        points.add(to);
    }

    /**
     * Returns meters: the Earth radius is given in kilometers and the result is multiplied by
     * 1000.
     */
    private static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // Radius of the Earth in km
        final double R = 6371;
        // approximate radius
        // Latitude and longitude differences in radians
        double latDist = Math.toRadians(lat2 - lat1);
        double lonDist = Math.toRadians(lon2 - lon1);
        // Calculate chord-based formula of Haversine
        double haversineCoef = Math.sin(latDist / 2) * Math.sin(latDist / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDist / 2) * Math.sin(lonDist / 2);
        // Central angle between the two points
        double centralAngle = 2 * Math.atan2(Math.sqrt(haversineCoef),
                Math.sqrt(1 - haversineCoef));
        // Distance in meters
        return (R * centralAngle * 1000);
    }

    /**
     * Latitude and longitude act as flat x and y only to pick the nearest point; the distance
     * returned is in meters.
     */
    public static double distanceToSegment(Location location, Location lineStart, Location lineEnd) {
        double x = location.getLatitude();
        double y = location.getLongitude();
        double x1 = lineStart.getLatitude();
        double y1 = lineStart.getLongitude();
        double x2 = lineEnd.getLatitude();
        double y2 = lineEnd.getLongitude();

        return segmentDistance(x, y, x1, y1, x2, y2);
    }

    public static Location nearestPointOnSegment(Location location, Location lineStart, Location lineEnd) {
        // Copying lineStart keeps its other fields on the result; only the coordinates are
        // replaced.
        Location result = new Location(lineStart);
        double x = location.getLatitude();
        double y = location.getLongitude();
        double x1 = lineStart.getLatitude();
        double y1 = lineStart.getLongitude();
        double x2 = lineEnd.getLatitude();
        double y2 = lineEnd.getLongitude();

        GeoPoint point = closestPointOnSegment(x, y, x1, y1, x2, y2);
        result.setLatitude(point.getLatitude());
        result.setLongitude(point.getLongitude());
        return result;
    }

    /**
     * Projects (x, y) onto the segment through the dot product and clamps the result: a point
     * behind the start gives the start, one at or past the end gives the end. A zero-length
     * segment has d2 = 0 and dot = 0, so it takes the second branch and returns the end without
     * dividing by zero.
     */
    private static GeoPoint closestPointOnSegment(double x, double y, double x1, double y1, double x2, double y2) {

        final double dx = x1 - x2;
        final double dy = y1 - y2;
        final double d2 = (dx * dx) + (dy * dy);
        final double dot = dotProduct(x1, y1, x2, y2, x, y);

        if (dot < 0) {
            x2 = x1;
            y2 = y1;
        }
        else if (dot >= d2) {
            x1 = x2;
            y1 = y2;
        }
        else {
            double i = dot / d2;
            x2 = x1 + (i * (x2 - x1));
            y2 = y1 + (i * (y2 - y1));
        }

        // x2 and y2 hold the answer in every branch.
        return new GeoPoint(x2, y2);
    }

    /**
     * The result lies in (−180, 180]: a = 10 and b = 350 give −340, then 20. A difference of
     * exactly 180 is kept, and −180 becomes 180.
     */
    public static double wrapAngleDifference(double a, double b) {

        double delta = a - b;

        while (delta > +180) {
            delta -= 360;
        }

        while (delta <= -180) {
            delta += 360;
        }

        return delta;
    }

    /**
     * point and (catchX, catchY) are both latitude/longitude pairs; the result is in meters.
     */
    public static double distanceFromPoint(GeoPoint point, double catchX, double catchY) {
        double x2 = point.getLatitude();
        double y2 = point.getLongitude();
        return haversineDistance(x2, y2, catchX, catchY);
    }

    private static double segmentDistance(double x, double y, double x1, double y1, double x2, double y2) {
        GeoPoint point = closestPointOnSegment(x, y, x1, y1, x2, y2);
        return distanceFromPoint(point, x, y);
    }

    /**
     * Dot product of start→end with start→point; it is negative when the point lies behind the
     * start.
     */
    private static double dotProduct(double x1, double y1, double x2, double y2, double x, double y) {
        double d1x = x2 - x1;
        double d1y = y2 - y1;
        double d2x = x - x1;
        double d2y = y - y1;

        return (d1x * d2x) + (d1y * d2y);
    }
}
