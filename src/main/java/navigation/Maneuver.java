package navigation;

/**
 * A turn on a guided path. Types: 0 continue, 1 turn right, 2 turn left, 3 u-turn. The point
 * index is where the maneuver lies on the path; the distance, in metres, runs from it to the next
 * maneuver.
 */
public class Maneuver {
    private final int type;
    private final int pointIndex;
    private int distance;

    public Maneuver(int type, int pointIndex) {
        this.type = type;
        this.pointIndex = pointIndex;
    }

    public int getType() {
        return type;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}
