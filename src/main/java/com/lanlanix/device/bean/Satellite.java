/*
 * An immutable value for one satellite in view, with whole-number fields; the example prints
 * elevation and azimuth in degrees and the signal in dB.
 */
package com.lanlanix.device.bean;

public class Satellite {

    private final int number;
    private final int elevation;
    private final int azimuth;
    private final int signal;

    public Satellite(int number, int elevation, int azimuth, int signal) {
        this.number = number;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.signal = signal;
    }

    public int getNumber() {
        return number;
    }

    public int getElevation() {
        return elevation;
    }

    public int getAzimuth() {
        return azimuth;
    }

    public int getSignal() {
        return signal;
    }
}
