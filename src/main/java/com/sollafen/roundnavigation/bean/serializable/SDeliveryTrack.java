/*
 * An immutable track record. The constructor copies the caller's location list into its own
 * ArrayList, and getLocations returns that copy itself, not a new one.
 */
package com.sollafen.roundnavigation.bean.serializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A track as the .rnt file stores it. Flag bits: 0x01 first point, 0x02 last point, 0x04
 * positionable (immutable).
 */
public class SDeliveryTrack implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SDeliveryPoint deliveryPoint;
    /**
     * Declared as ArrayList rather than List, so the field's type is itself serializable.
     */
    private final ArrayList<SLocation> locations;
    private final int trackFlag;
    /**
     * Stored as given; the constructor does not check it against deliveryPoint being null.
     */
    private final boolean hasDeliveryPoint;

    public SDeliveryTrack(SDeliveryPoint deliveryPoint, List<SLocation> locations, int trackFlag, boolean hasDeliveryPoint) {
        this.deliveryPoint = deliveryPoint;
        this.locations = new ArrayList<SLocation>(locations);
        this.trackFlag = trackFlag;
        this.hasDeliveryPoint = hasDeliveryPoint;
    }

    public SDeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public List<SLocation> getLocations() {
        return locations;
    }

    public int getTrackFlag() {
        return trackFlag;
    }

    public boolean hasDeliveryPoint() {
        return hasDeliveryPoint;
    }
}
