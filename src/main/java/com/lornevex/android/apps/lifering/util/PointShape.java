package com.lornevex.android.apps.lifering.util;

import java.io.Serializable;

import org.velrolor.osm.util.GeoPoint;

/**
 * Text starts empty, never null. Position stays null until it is set or parsed. x, y and heading
 * are the raw floats from the record.
 */
public class PointShape implements Serializable {
    float x;
    float y;
    float heading;
    GeoPoint position;
    String text;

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
}
