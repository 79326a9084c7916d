package model;

/**
 * A track named by its route and its place in that route, as the stats lists show and remove
 * them.
 */
public class ClientRef {
    private final int routeIndex;
    private final int trackIndex;

    public ClientRef(int routeIndex, int trackIndex) {
        this.routeIndex = routeIndex;
        this.trackIndex = trackIndex;
    }

    public int getRouteIndex() {
        return routeIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }
}
