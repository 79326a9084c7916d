/*
 * Helpers on integer screen points: projecting a point onto a segment, clamped to its ends, and
 * measuring the straight-line distance to that projection.
 */
package app.util;

import android.graphics.Point;

public class PointGeometry {

    public static Point projectOntoSegment(int x1, int y1, int x2, int y2, int targetX, int targetY) {
        double dx = x2 - x1;
        double dy = y2 - y1;

        if (dx == 0 && dy == 0)
            return new Point(x1, y1);

        // t is the position along the segment, 0 at the start and 1 at the end. Segment
        // (0,0)–(10,0) with target (4,3) gives t = 0.4, projection (4,0) and distance 3.
        double t = ((targetX - x1) * dx + (targetY - y1) * dy) /
                (dx * dx + dy * dy);

        if (t < 0)
            return new Point(x1, y1);
        else if (t > 1)
            return new Point(x2, y2);

        // Rounded because Point holds integers, so segmentDistance can differ slightly from the
        // exact distance.
        int projectionX = (int)Math.round(x1 + t * dx);
        int projectionY = (int)Math.round(y1 + t * dy);

        return new Point(projectionX, projectionY);
    }

    public static double segmentDistance(int x1, int y1, int x2, int y2, int targetX, int targetY) {
        Point projectionPoint = projectOntoSegment(x1, y1, x2, y2, targetX, targetY);
        return euclideanDistance(projectionPoint.x, projectionPoint.y, targetX, targetY);
    }

    public static double euclideanDistance(float xPoint1, float yPoint1, float xPoint2, float yPoint2) {
        return Math.sqrt((double)(xPoint2 - xPoint1) * (xPoint2 - xPoint1) +
                (double)(yPoint2 - yPoint1) * (yPoint2 - yPoint1));
    }

    public static double segmentDistancePoints(Point pointA, Point pointB, Point target) {
        return segmentDistance(pointA.x, pointA.y, pointB.x, pointB.y, target.x, target.y);
    }
}
