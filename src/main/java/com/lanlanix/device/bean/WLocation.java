/*
 * An immutable fix in decimal degrees plus altitude; the tests expect GGA latitude 3110.4567 to
 * arrive as 31 + 10.4567/60, and altitude 12.3 unchanged.
 */
package com.lanlanix.device.bean;

public class WLocation {

    private final double latitude;
    private final double longitude;
    private final double altitude;

    public WLocation(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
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
}
