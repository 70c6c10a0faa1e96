/*
 * Stand-in for the maker's beacon library (com.ixtanix.vidibeacon), which can't be had: one beacon
 * as a ranging pass saw it, with its signal strength (RSSI, dBm) and estimated distance (m).
 */
package com.ixtanix.vidibeacon;

public class Beacon {
    private final int rssi;
    private final double distance;

    public Beacon(int rssi, double distance) {
        this.rssi = rssi;
        this.distance = distance;
    }

    public int getRssi() {
        return rssi;
    }

    public double getDistance() {
        return distance;
    }
}
