/*
 * Records a route live into a track list shared with the caller, keeping the track being filled as
 * a location list (points) and a client group (currentSegment). startNewSegment or resumeSegment
 * must run before addLocation, mergeSegment, updateLastLocation or isStart, since these read
 * points. addLocation appends fixes and opens a new track once the current one has collected
 * clients or skipNext is set. mergeSegment routes arriving clients to the current or an earlier
 * track, and markSegments retags every track's type relative to the current index.
 */
package app.track3;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import model.Client;
import model.ClientGroup;
import model.Track;

public class RouteRecorder {

    /**
     * Distance in metres, as returned by Location.distanceTo, under which a fix counts as the same
     * place as a recorded point.
     */
    public static int minDistance = 10;
    public static int maxDistance = 18;

    private List<Track> segments;
    /**
     * Set by mergeSegment when an empty client group arrives, so the next addLocation opens a new
     * track even without collected clients.
     */
    private boolean skipNext;
    private Location lastLocation;
    private ClientGroup currentSegment;
    private List<Location> points;

    public RouteRecorder(List<Track> segments){
        this.segments = segments;
    }

    /**
     * The new track starts from the previous track's last location so consecutive tracks meet; at
     * index 0, or after a track with no locations, it starts empty.
     */
    private void insertSegment(int index){
        Location previousLocation = previousLocation(index);

        points = new ArrayList<Location>();
        if (previousLocation != null) {
            points.add(previousLocation);
        }
        currentSegment = new ClientGroup();
        Track s = new Track(currentSegment, points);
        s.markPending();
        segments.add(index, s);
    }

    private void insertSplit(int index) {
        insertSegment(index);
        markSegments(index, 2);
    }

    /**
     * Returns the last location of the track before index, or null when index is 0 or that track
     * has no locations.
     */
    private Location previousLocation(int index) {
        Location previousLocation = null;
        if (index > 0) {
            List<Location> previousLocations = segments.get(index - 1).getLocations();
            if (previousLocations.size() > 0){
                previousLocation = previousLocations.get(previousLocations.size() -1);
            }
        }
        return previousLocation;
    }

    private Track createSegment(List<Client> clients) {
        List<Location> newPoints = new ArrayList<Location>();
        List<Client> useableClients = new ArrayList<Client>();

        useableClients.addAll(clients);
        ClientGroup newSegment = new ClientGroup(useableClients, "");
        Track s = new Track(newSegment, newPoints);
        s.markPending();
        return s;
    }

    public void startNewSegment(int index){
        insertSegment(index);
        markSegments(index, 4);
    }

    /**
     * Moves collected clients into segment index only when there are some, then clears the current
     * group.
     */
    public void commitPending(int index) {
        if (currentSegment != null && currentSegment.getClients().size() > 0) {
            // Only a non-empty group is merged; clearing the field afterwards makes a repeated
            // call do nothing until a new group is set.
            segments.get(index).getGroup().merge(currentSegment);
            currentSegment = null;
        }
    }

    /**
     * When the last track is not active, the new pending track goes before it and that last track
     * is flagged as a gap: [A, B] with B inactive becomes [A, new, B].
     */
    public void appendSegment(List<Client> clients) {
        Track newSegment = createSegment(clients);
        if ( segments.get(segments.size() -1).isActive()) {
            segments.add(segments.size(), newSegment);
        } else {
            segments.add(segments.size() - 1, newSegment);
            segments.get(segments.size() - 1).markGap();
        }
    }

    public void joinWithNext(int index) {
        Track current = segments.get(index);
        Track next = segments.get(index + 1);

        current.appendClientGroup(next.getGroup());
        // The next track must have at least one location, since its last one is appended here
        // before the next track is removed.
        current.getLocations().add(next.getLocations().get(next.getLocations().size() -1));
        current.copyFrom(next);
        current.resetState();
        current.markPending();
        segments.remove(index + 1);

    }

    public int addLocation(Location loc, int index, boolean is08version) {
        // A fix within minDistance of the sole carried-over start point is ignored, so waiting at
        // the start does not grow the track.
        boolean startPoint = (points.size() == 1 && points.get(0).distanceTo(loc) < minDistance);
        if (startPoint == false) {
            if (currentSegment.getClients().size() > 0  || skipNext) {
                skipNext = false;
                // index is bumped before insertion so the new track follows the current one;
                // callers must keep the returned index.
                index ++;
                // The branches differ only in the type markSegments gives the track after the new
                // one: 4 here, 2 through insertSplit.
                if (is08version){
                    startNewSegment(index);
                } else {
                    insertSplit(index);
                }
            }
            // A copy is stored; when the fix lacks a bearing, both the copy and the caller's fix
            // get the bearing from the previous fix.
            Location copyLocation = new Location(loc);
            if (copyLocation.hasBearing() == false && lastLocation != null) {
                copyLocation.setBearing(lastLocation.bearingTo(loc));
                loc.setBearing(lastLocation.bearingTo(loc));
            }

            points.add(copyLocation);
            lastLocation = loc;
        }
        return index;
    }

    public void mergeSegment(ClientGroup currentSegment, int index, boolean immutable) {

        // Same test as isStart. When only the start point is recorded, clients go to the nearest
        // earlier track that is not a split, or to the one at index - 1 if all earlier ones are
        // splits.
        boolean newSegmentStartsNow = (points.size() <= 1 && index > 0);
        if (newSegmentStartsNow){
            int previousIndex = index -1;
            while(previousIndex >= 0 && segments.get(previousIndex).isSplit()){
                previousIndex--;
            }
            Track previousSegment = segments.get(previousIndex >= 0? previousIndex: index -1);

            // An empty group sets skipNext and hands the immutable flag to the target track.
            if (currentSegment.getClients().size() == 0) {
                skipNext = true;
                previousSegment.setImmutable(immutable);
            }
            previousSegment.getGroup().merge(currentSegment);
        } else {
            if (currentSegment.getClients().size() == 0) {
                skipNext = true;
                segments.get(index).setImmutable(immutable);
            }
            // Clients gather in the recorder's own group here; commitPending later merges them
            // into the track at index.
            this.currentSegment.merge(currentSegment);

            // the current segment already exists
            segments.get(index).setDeliveryPoint(true);
        }
    }

    public void updateLastLocation(Location loc, int index) {

        // On an inactive track, a fix back within minDistance of a recorded point drops every
        // point after it: points P0..P4 with the fix near P1 (but not P0) leave P0, P1.
        if (points.size() > 1 && index < segments.size()) {
            if (segments.get(index).isActive() == false) {
                for(int j=0;j< points.size(); j++){
                    if (points.get(j).distanceTo(loc) < minDistance){
                        while(j < points.size() -1){
                            points.remove(points.size() -1);
                        }
                    }
                }
            }
        }
        lastLocation = loc;
    }

    public void resumeSegment(int index){
        Location previousLocation = previousLocation(index);

        // Resumes the existing track: its own location list becomes points and its clients are
        // cleared; an empty list is seeded with the previous track's last location.
        points = segments.get(index).getLocations();
        if (points.size() == 0 && previousLocation != null) {
            points.add(previousLocation);
        }
        currentSegment = segments.get(index).getGroup();
        currentSegment.getClients().clear();
        markSegments(index, 2);
    }

    public void markSegments(int index, int status) {
        boolean cleanSegmentFound = false;
        // Walks from the end so the earlier tracks can tell whether another kind of track was
        // already met. Tracks past index + 1 get 1, index + 1 gets status, index gets 0. Earlier
        // pending, uncompleted tracks get 0 up to the first other track, which and all before it
        // get 5; with status 4 every earlier track gets 5.
        for (int i = segments.size() - 1; i >= 0; i--) {
            Track s = segments.get(i);
            if (i > index + 1) {
                s.setType(1);
            } else if (i == index + 1) {
                s.setType(status);
            } else if (i == index) {
                s.setType(0);
            } else if (i < index && s.isPending() && !s.isCompleted() && !cleanSegmentFound && status != 4) {
                s.setType(0);
            } else {
                s.setType(5);
                cleanSegmentFound = true;
            }
        }
    }

    public ClientGroup getCurrentSegment() {
        return currentSegment;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isStart(int index) {
       return (points.size() <= 1 && index > 0);
    }

}
