package model;

import android.location.Location;

import java.util.List;

/**
 * One stretch of a route: the recorded path (its locations) leading to a group of clients. The
 * .rnt file (app/track/TrackSerializer) holds the locations, the group, whether the path ends at a
 * delivery point, the first/last marks and the immutable mark; the rest is the state that
 * recording, playing and editing give a track while a round is open.
 */
public class Track {
    /** Display type of the overlay: 0 current, 1 to do, 2 and 3 next, 4 selected, 5 done. */
    private static final int TYPE_TO_DO = 1;
    private static final int TYPE_DONE = 5;

    private ClientGroup group;
    private List<Location> locations;
    private int type;
    private boolean deliveryPoint;
    private boolean first;
    private boolean last;
    private boolean immutable;
    private boolean excluded;
    private boolean pending;
    private boolean active = true;
    private boolean split;
    private boolean joined;
    private boolean continued;
    private boolean skipped;
    private boolean fromRecords;

    public Track(ClientGroup group, List<Location> locations) {
        this.group = group;
        this.locations = locations;
    }

    public ClientGroup getGroup() {
        return group;
    }

    public void setGroup(ClientGroup group) {
        this.group = group;
    }

    /** The next track's clients join this track's group. */
    public void appendClientGroup(ClientGroup other) {
        group.merge(other);
    }

    /** Clients of a pending track that was not replaced lose the status they got. */
    public void resetClients() {
        for (Client client : group.getClients()) {
            client.setStatus(0);
        }
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    /** Length of the path in metres. */
    public double getLength() {
        double length = 0;
        for (int i = 1; i < locations.size(); i++) {
            length += locations.get(i - 1).distanceTo(locations.get(i));
        }
        return length;
    }

    /**
     * Points every location's bearing along the path after its points changed: each one toward
     * the next, the last one like the leg before it. A single point keeps its bearing.
     */
    public void recalculate() {
        for (int i = 0; i < locations.size() - 1; i++) {
            locations.get(i).setBearing(locations.get(i).bearingTo(locations.get(i + 1)));
        }
        if (locations.size() > 1) {
            Location before = locations.get(locations.size() - 2);
            Location end = locations.get(locations.size() - 1);
            end.setBearing(before.bearingTo(end));
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isCompleted() {
        return type == TYPE_DONE;
    }

    public void clearCompleted() {
        type = TYPE_TO_DO;
    }

    /** True when the path ends at a delivery point (a stop). */
    public boolean hasDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(boolean deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    /** A track without a delivery point of its own has nothing to edit: the editor steps over it. */
    public boolean isDone() {
        return !deliveryPoint;
    }

    /** A track with neither path nor delivery point only gathers clients, so it takes more. */
    public boolean canMerge() {
        return locations.isEmpty() && !deliveryPoint;
    }

    /** A track holding no client. */
    public boolean isPlaceholder() {
        return group.getClients().isEmpty();
    }

    /** A path of a single point cannot be followed. */
    public boolean hasIssue() {
        return locations.size() < 2;
    }

    public boolean isFirst() {
        return first;
    }

    public void markFirst() {
        first = true;
    }

    public boolean isLast() {
        return last;
    }

    public void markLast() {
        last = true;
    }

    public boolean isImmutable() {
        return immutable;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void exclude() {
        excluded = true;
    }

    public void include() {
        excluded = false;
    }

    /** A pending track holds clients whose path is still to be recorded. */
    public boolean isPending() {
        return pending;
    }

    public void markPending() {
        pending = true;
    }

    public boolean isActive() {
        return active;
    }

    public void clearActive() {
        active = false;
    }

    /** A split track starts after a gap: it is a boundary between recordings. */
    public boolean isSplit() {
        return split;
    }

    public void markGap() {
        split = true;
    }

    public void openSegment() {
        split = false;
    }

    /** A joined track is the one just before a pending track. */
    public boolean isJoined() {
        return joined;
    }

    public void markPreceding() {
        joined = true;
    }

    public void clearJoined() {
        joined = false;
    }

    public void setContinued(boolean continued) {
        this.continued = continued;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    /** True when its clients were skipped while recording. */
    public boolean isAbandoned() {
        return skipped;
    }

    public void setFromRecords(boolean fromRecords) {
        this.fromRecords = fromRecords;
    }

    /** Back to a plain track: not pending, split, joined, continued or skipped, and active. */
    public void resetState() {
        pending = false;
        split = false;
        joined = false;
        continued = false;
        skipped = false;
        active = true;
    }

    /** Takes every mark of other; group and locations stay. */
    public void copyFrom(Track other) {
        type = other.type;
        deliveryPoint = other.deliveryPoint;
        first = other.first;
        last = other.last;
        immutable = other.immutable;
        excluded = other.excluded;
        pending = other.pending;
        active = other.active;
        split = other.split;
        joined = other.joined;
        continued = other.continued;
        skipped = other.skipped;
        fromRecords = other.fromRecords;
    }
}
