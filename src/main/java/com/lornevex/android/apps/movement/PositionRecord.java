/*
 * Serializable fix holding latitude, longitude, altitude, accuracy, speed and time, rendered as
 * one comma-separated line.
 */
package com.lornevex.android.apps.movement;

import java.io.Serializable;

public class PositionRecord implements Serializable {
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private float accuracy;
    private float speed;
    private long time;

    public PositionRecord(Double latitude, Double longitude, Double altitude, float accuracy, float speed, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.time = time;
    }

    /**
     * Measured on the rendered line, so it follows number formatting; a null coordinate prints as
     * "null", four characters.
     */
    public int getTextLength() {
        return this.toCsvLine().length();
    }

    public String toCsvLine() {
        return this.latitude + "," + this.longitude + "," + this.altitude + "," + this.accuracy + "," + this.speed + "," + this.time;
    }
}
