package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.Client;
import model.Round;
import model.Route;
import model.Track;

/**
 * The counts of a round, or of one route: the editor's stats tab and the ".cre" report. compute()
 * must run before the getters. A client is positioned when its track has a path.
 */
public class RoundStats {
    private final List<Route> routes;
    private double distance;
    private int deliveryPointCount;
    private int emptyCount;
    private int ghostDeliveryPointCount;
    private int immutableDeliveryPointCount;
    private int positionedClientCount;
    private int nonPositionedClientCount;
    private int portageRequestCount;
    private int specialCount;
    private int tracksToRemoveCount;
    private int notFoundClientCount;
    private int trackIssueCount;

    public RoundStats(Round round) {
        routes = new ArrayList<Route>(round.getRoutes());
    }

    public RoundStats(Route route) {
        routes = Collections.singletonList(route);
    }

    public void compute() {
        distance = 0;
        deliveryPointCount = emptyCount = ghostDeliveryPointCount = immutableDeliveryPointCount = 0;
        positionedClientCount = nonPositionedClientCount = portageRequestCount = specialCount = 0;
        tracksToRemoveCount = notFoundClientCount = trackIssueCount = 0;
        for (Route route : routes) {
            for (Track track : route.getTracks()) {
                boolean positioned = track.getLocations().size() > 0;
                distance += track.getLength();
                if (track.hasDeliveryPoint()) {
                    deliveryPointCount++;
                    notFoundClientCount += track.getGroup().getOutsideClients().size();
                    if (track.getGroup().getClients().isEmpty()) {
                        emptyCount++;
                        if (!track.isImmutable()) {
                            ghostDeliveryPointCount++;
                        }
                    }
                }
                if (track.isImmutable()) {
                    immutableDeliveryPointCount++;
                }
                if (positioned && track.isExcluded()) {
                    tracksToRemoveCount++;
                }
                if (positioned && track.hasIssue()) {
                    trackIssueCount++;
                }
                for (Client client : track.getGroup().getClients()) {
                    if (positioned) {
                        positionedClientCount++;
                    } else {
                        nonPositionedClientCount++;
                    }
                    if (client.getDemand().isActive()) {
                        portageRequestCount++;
                    }
                    if (client.getDemand().isPending()) {
                        specialCount++;
                    }
                }
            }
        }
    }

    /** Length of every path, in metres. */
    public double getDistance() {
        return distance;
    }

    public int getDeliveryPointCount() {
        return deliveryPointCount;
    }

    /** Delivery points without clients. */
    public int getEmptyCount() {
        return emptyCount;
    }

    /** Delivery points without clients that are not immutable: they may be deleted. */
    public int getGhostDeliveryPointCount() {
        return ghostDeliveryPointCount;
    }

    /** Immutable (permanent) tracks. */
    public int getImmutableDeliveryPointCount() {
        return immutableDeliveryPointCount;
    }

    public int getPositionedClientCount() {
        return positionedClientCount;
    }

    public int getNonPositionedClientCount() {
        return nonPositionedClientCount;
    }

    /** Clients with a request. */
    public int getPortageRequestCount() {
        return portageRequestCount;
    }

    /** Clients with a request not answered yet (to locate). */
    public int getSpecialCount() {
        return specialCount;
    }

    /** Tracks with a path that are excluded. */
    public int getTracksToRemoveCount() {
        return tracksToRemoveCount;
    }

    /** Clients of delivery points that the route's client file no longer lists. */
    public int getNotFoundClientCount() {
        return notFoundClientCount;
    }

    /** Tracks with a path too short to follow. */
    public int getTrackIssueCount() {
        return trackIssueCount;
    }
}
