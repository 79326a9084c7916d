/*
 * Rebuilds each route's tracks from its stored track file and the route's current client list.
 * reloadRoutes reads and deserializes the file, then runs four steps in order. It swaps stored
 * clients for the route's own client objects, drops pending tracks left with no clients, and adds
 * tracks for route clients no stored track holds. It then sets preceding, active and gap flags
 * around pending and split tracks. The outsideClients list filled by the first step is what the
 * insertion step checks to tell which route clients are already placed.
 */
package app.track3;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.track.TrackSerializer;
import model.Client;
import model.ClientGroup;
import model.Route;
import model.Round;
import model.Track;

public class TrackLoader {

    private final Context context;

     public TrackLoader(Context context){
         this.context = context;
     }

    /**
     * For each pending track, except in pickup mode a non-last one with no deliveries or pickups,
     * the track before it is marked preceding and the track after it loses its active flag.
     * Outside pickup mode, a split track not directly after a pending one marks its predecessor
     * preceding and loses its own active flag.
     */
    private void fixSegmentFlags(List<Track> segments, boolean pickup) {
        int afterPendingIndex = -1;
        for(int i=0;i<segments.size();i++){
            Track s = segments.get(i);

            boolean emptyPickupTrack = (pickup
                    && s.isPending()
                    && !s.getGroup().hasDeliveries()
                    && !s.getGroup().hasPickups()
                    && i != segments.size() -1);

            if (s.isPending()) {
                if (!emptyPickupTrack) {
                    if (i > 0) {
                        segments.get(i - 1).markPreceding();
                    }
                    if (i < segments.size() - 1) {
                        if (segments.get(i+ 1).isActive()) {
                            segments.get(i + 1).clearActive();
                        }
                    }
                }
                // Set even for empty pickup tracks, so a split right after any pending track is
                // left alone.
                afterPendingIndex = i + 1;
            }

            if (afterPendingIndex != i && s.isSplit() && !pickup) {
                if (i > 0) {
                    segments.get(i - 1).markPreceding();
                }
                if (s.isActive()) {
                    s.clearActive();
                }
            }
        }
    }

    /**
     * Stored segment clients are swapped for the route's client objects, matched on client id and
     * address id. If the route lists a key twice, the later client wins. Bal position and status are
     * taken from the stored client.
     */
    private void mergeClientPoints(List<Client> pts, List<Track> segments, List<Client> outsideClients) {
        Map<String, Client> linePoints = new HashMap<String, Client>();
        for(Client client : pts){
            // The key joins client id and address id, so one client at two addresses gives two
            // entries.
            String key = "clientId=" + client.getAddress().getId() + ";addressId=" + client.getAddress().getAddressId();
            linePoints.put(key, client);
        }

        for(Track s : segments){
            List<Client> pointsInSegment = new ArrayList<Client>();
            List<Client> pointsOutSegment = new ArrayList<Client>();
            ClientGroup group = s.getGroup();
            for(Client c : group.getClients()){
                String key = "clientId=" + c.getAddress().getId() + ";addressId=" + c.getAddress().getAddressId();
                if (linePoints.containsKey(key)) {

                    Client old = linePoints.get(key);

                    // replace current client
                    old.setBalPosition(c.getBalPosition());
                    old.setStatus(c.getStatus());
                    old.setNote(c.getNote());

                    pointsInSegment.add(old);
                    // outsideClients gathers every matched route client; insertUnmatched treats
                    // any route client missing from it as unplaced.
                    outsideClients.add(old);
                } else {
                    // check to see if point is outside route
                    if (s.isActive()) {
                        pointsOutSegment.add(c);
                    }
                }
            }
            group.setOutsideClients(pointsOutSegment);
            group.setClients(pointsInSegment);
        }

    }

    /**
     * Walks the route's clients in order. Each run of consecutive unplaced clients joins the last
     * track holding the previous client if that is pending, else the pending track after it.
     * Failing both, a new pending track is inserted after it, or at the front when the run starts
     * the route or its previous client is in no track. Example: route [A, X, Y, B] with A in track
     * 2 and neither track 2 nor 3 pending inserts a new track [X, Y] at 3 and flags the old track
     * 3, now at 4, as a gap.
     */
    private void insertUnmatched(List<Client> pts,
                                 List<Track> gSegments,
                                 List<Client> outsideClients) {

        for(int i=0; i< pts.size();i++){
            if (outsideClients.contains(pts.get(i)) == false){
                int newSegInsertIndex =0;
                int segmentContainingPIndex = 0;

                if (i> 0) {
                    Client previousPoint = pts.get(i-1);
                    for(int k=0;k<gSegments.size();k++){
                        Track s = gSegments.get(k);
                        if (s.getGroup().getClients().contains(previousPoint)){
                            newSegInsertIndex = k + 1;
                            segmentContainingPIndex = k;
                        }
                    }
                }

                if ((segmentContainingPIndex < gSegments.size() && gSegments.get(segmentContainingPIndex).isPending())
                        || newSegInsertIndex < gSegments.size() && gSegments.get(newSegInsertIndex).isPending()){

                    Track t = (segmentContainingPIndex < gSegments.size() && gSegments.get(segmentContainingPIndex).isPending())? gSegments.get(segmentContainingPIndex ): gSegments.get(newSegInsertIndex);
                    List<Client> outsideRoute = t.getGroup().getClients();
                    while(i< pts.size() && outsideClients.contains(pts.get(i)) == false){
                      outsideRoute.add(pts.get(i));
                      i++;
                    }
                } else {

                    List<Client> outsideRoute = new ArrayList<Client>();
                    while(i< pts.size() && outsideClients.contains(pts.get(i)) == false){
                        outsideRoute.add(pts.get(i));
                        i++;
                    }

                    List<Location> newLocations = new ArrayList<Location>();
                    ClientGroup clientGroup = new ClientGroup(outsideRoute, "");
                    Track s = new Track(clientGroup, newLocations);
                    s.markPending();
                    gSegments.add(newSegInsertIndex, s);

                    if (newSegInsertIndex + 1 < gSegments.size()){
                        gSegments.get(newSegInsertIndex + 1).markGap();
                    }
                }
            }
        }

        // A route left with no tracks at all gets one empty pending track.
        if (gSegments.size() == 0){
            List<Location> newLocations = new ArrayList<Location>();
            ClientGroup clientGroup = new ClientGroup();
            Track s = new Track(clientGroup, newLocations);
            s.markPending();
            gSegments.add(s);
        }
    }

    private void removeEmptyGroups(List<Track> segments) {
        for(int i=0;i<segments.size();){
            Track s = segments.get(i);
            // Removing a pending track with no clients resets the track that moves into its slot;
            // i stays put so that track is checked too.
            if (s.isPending() && s.getGroup().getClients().size() == 0){
                segments.remove(i);
                if (i < segments.size()){
                    segments.get(i).resetState();
                }
            } else {
                i++;
            }
        }
    }

    public void reloadRoutes(Round round, boolean pickup){
        for(Route route : round.getRoutes()){

            List<Track> existing = new ArrayList<Track>();
            if (route.getTrackFile() != null) {
                // A null result from reading becomes an empty list, and then every route client is
                // treated as unplaced and inserted.
                existing = readTrackFile(context.getFilesDir(), route.getTrackFile());
                if (existing == null) existing = new ArrayList<Track>();
            }

            ArrayList<Client> outsideClients = new ArrayList<Client>();
            mergeClientPoints(route.getClients(), existing, outsideClients);
            removeEmptyGroups(existing);
            insertUnmatched(route.getClients(), existing, outsideClients);
            fixSegmentFlags(existing, pickup);
            route.setTracks(existing);
        }
    }

    public List<Track> readTrackFile(File path, String fileName) {

        File routeFile = new File(path, fileName);
        byte[] data = null;
        try {
            // A failure to open the file is logged and the method returns null.
            RandomAccessFile routeRAFile = new RandomAccessFile(routeFile, "r");
            data = new byte[(int) routeRAFile.length()];
            routeRAFile.read(data);
            routeRAFile.close();

        } catch (Exception e){
            Log.e("TrackLoaderManager", e.getMessage(), e);
        }
        return (data != null) ? new TrackSerializer().readTracks(data) : null;
    }

}
