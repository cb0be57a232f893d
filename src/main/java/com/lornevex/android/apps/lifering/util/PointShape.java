/*
 * Serializable holder for a point or text shape: x, y and heading floats, a geographic position
 * and a label, plus speed, altitude and an icon address that only setters fill.
 */
package com.lornevex.android.apps.lifering.util;

import java.io.Serializable;

import org.velrolor.osm.util.GeoPoint;

public class PointShape implements Serializable {
    float x;
    float y;
    float heading;
    /**
     * The constructor leaves this null. ShapeRecord.parse creates it before setting latitude and
     * longitude, so only an instance built by hand can return null from getPosition.
     */
    GeoPoint position;
    /**
     * The constructor sets this to an empty string, so it is non-null unless setText passes null.
     * ShapeRecord.parse fills it from a trimmed 128-byte field.
     */
    String text;

    // Motion, altitude and icon of a point set from a shape request.
    float speed;
    float altitude;
    String iconUrl;

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public PointShape() {
        text = "";
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float h) {
        heading = h;
    }

    public void setText(String s) {
        text = s;
    }

    public void setPosition(GeoPoint p) {
        position = p;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public String getText() {
        return text;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
