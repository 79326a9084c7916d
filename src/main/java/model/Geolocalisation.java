package model;

import android.location.Location;

/**
 * One "geolocalisation" of a client address in the .cli file: a location, the ilot (route) it
 * belongs to, or both.
 */
public class Geolocalisation {
    private Long ilotId;
    private Location location;
    private Location linkedPoint;

    public Geolocalisation() {
    }

    public Long getIlotId() {
        return ilotId;
    }

    public void setIlotId(Long ilotId) {
        this.ilotId = ilotId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The point this location is tied to, if any. The file formats hold none, so it stays null.
     */
    public Location getLinkedPoint() {
        return linkedPoint;
    }
}
