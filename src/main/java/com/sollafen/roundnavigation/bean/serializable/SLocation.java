/*
 * Takes a snapshot of an Android Location when it is built. Its seven values are copied into
 * primitive fields that serialize directly, and the getters return them unchanged.
 */
package com.sollafen.roundnavigation.bean.serializable;

import android.location.Location;

import java.io.Serializable;

/**
 * A location as the .rnt file stores it.
 */
public class SLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float speed;
    private final long time;
    private final float bearing;
    private final float accuracy;

    public SLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        // Speed is in metres per second. When the fix has no speed, getSpeed gives 0, and that 0
        // is stored. Bearing and accuracy are copied the same way.
        speed = location.getSpeed();
        // Milliseconds since the Unix epoch, as Location reports its UTC time.
        time = location.getTime();
        bearing = location.getBearing();
        accuracy = location.getAccuracy();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

    public float getBearing() {
        return bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
