/*
 * Regroups each route's recorded tracks into merged tracks and records in a new segment map which
 * original tracks each one absorbed; MergeApplier.applyMerges expands them back. Every input track
 * is copied into an overflow list. A qualifying track becomes a merged track carrying the
 * locations of the skipped tracks before it and is mapped to the overflow copies, after which
 * overflow starts afresh. Qualifying means having deliveries, pickups or a delivery point, being
 * pending outside pickup mode 1, or being last. Routes then left with one track are removed under
 * rules that depend on the pickup mode.
 */
package app.track3;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Client;
import model.ClientGroup;
import model.OrderLine;
import model.Round;
import model.Route;
import model.Track;

public class TrackNormalizer {

    /**
     * Builds new client and order line objects and new lists for the copy; outside clients are
     * copied without order lines or notes.
     */
    private Track copySegment(Track s){
        List<Location> locs = new ArrayList<Location>();
        locs.addAll(s.getLocations());

        List<Client> pointsInSegment = new ArrayList<Client>();
        for(Client c : s.getGroup().getClients()){
            List<OrderLine> lines = new ArrayList<OrderLine>();
            for(OrderLine line : c.getOrderLines()){
                lines.add(new OrderLine(line));
            }
            pointsInSegment.add(new Client(c.getAddress(), c.getBalPosition(), c.getStatus(), lines, c.getNote()));
        }
        List<Client> outsideRoute = new ArrayList<Client>();
        for(Client c : s.getGroup().getOutsideClients()){
            outsideRoute.add(new Client(c.getAddress(), c.getBalPosition(), c.getStatus()));
        }
        Track copy = new Track(new ClientGroup(pointsInSegment, outsideRoute, s.getGroup().getNote()), locs);
        copy.copyFrom(s);
        return copy;
    }
    public void normalizeRoutes(Round r, int pickup){

        // first normalize (move points into logical segments)
        for(Route route : r.getRoutes()){

            Map<Track, List<Track>> segmentMap = new HashMap<Track, List<Track>>();
            route.setSegmentMap(segmentMap);
            List<Track> segments = route.getTracks();
            List<Track> newSegments = new ArrayList<Track>();
            route.setTracks(newSegments);
            List<Location> overflowLocations = new ArrayList<Location>();
            List<Track> overflowSegments = new ArrayList<Track>();

            for(int i = 0;i<segments.size();i++){

                Track s = segments.get(i);
                // Each track is copied into overflow before any check, so a merged track's map
                // entry ends with its own copy as the last fragment.
                overflowSegments.add(copySegment(s));

                // Only pickup mode 3 treats a pending segment without deliveries or pickups as
                // empty. The last one counts as empty only when a merged track before it takes it
                // and no dropped segment waits in overflow; otherwise it is kept below.
                boolean isEmptyPickup = (pickup == 3
                        && s.isPending()
                        && s.getGroup().hasDeliveries() == false
                        && s.getGroup().hasPickups() == false
                        && (i < segments.size() - 1 || (newSegments.size() > 0 && overflowSegments.size() == 1)));


                if (isEmptyPickup) {
                    // on the last segment, attach it to the last merged segment
                    if (i == segments.size() -1){
                        int pickupIndex = newSegments.size() -1;
                        // The original last empty pickup track, not its copy, is appended to the
                        // previous merged track's fragments.
                        segmentMap.get(newSegments.get(pickupIndex)).add(s);
                    }

                } else {

                    if ((s.getGroup().hasDeliveries() || s.getGroup().hasPickups() || s.hasDeliveryPoint() || (s.isPending() && pickup != 1))
                            || (i == segments.size() - 1)) {

                        List<Location> locations;
                        // Locations of skipped tracks are prepended: overflow [a, b] and own [c,
                        // d] give [a, b, c, d].
                        if (overflowLocations.size() == 0) {
                            locations = s.getLocations();
                        } else {
                            locations = new ArrayList<Location>();
                            locations.addAll(overflowLocations);
                            locations.addAll(s.getLocations());
                        }

                        Track track = new Track(s.getGroup(), locations);
                        track.copyFrom(s);

                        if (s.getGroup().hasDeliveries() == false) {
                            if (i == segments.size() - 1) {
                                if (s.isCompleted() == false) {
                                    track.setContinued(false);
                                }
                            }
                        }

                        newSegments.add(track);

                        overflowLocations.clear();

                        if (pickup == 3) {
                            track.resetState();
                        }
                        segmentMap.put(track, overflowSegments);
                        overflowSegments = new ArrayList<Track>();
                    } else {
                        // the last location is shared with the next segment
                        s.getLocations().remove(s.getLocations().size() - 1);
                        // The remaining points wait in overflow for the next kept track: [a, b, c]
                        // adds [a, b]; the overflow copy taken above keeps all three, as
                        // copySegment built its own list.
                        overflowLocations.addAll(s.getLocations());
                    }
                }
            }
        }

        // then remove routes left with a single segment
        for(int i=0;i< r.getRoutes().size();){
            Route route = r.getRoutes().get(i);
            // Pickup mode 1 removes a single-track route when it has a track file; other modes
            // remove it when that track has no deliveries. i advances only when nothing is
            // removed.
            if (pickup == 1
                    && route.getTracks().size() == 1
                    && route.getTrackFile() != null){

                r.getRoutes().remove(i);

            } else if (pickup != 1
                    && route.getTracks().size() == 1
                    && route.getTracks().get(route.getTracks().size() -1).getGroup().hasDeliveries() == false ){

                r.getRoutes().remove(i);

            } else {
                i++;
            }
        }
    }
}
