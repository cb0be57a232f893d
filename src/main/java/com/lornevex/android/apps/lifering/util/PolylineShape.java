/*
 * Serializable holder for a polyline or corridor: up to 200 geographic points, of which only the
 * first pointCount are meaningful. It also carries visible, closed and color values, plus a
 * connected flag and width set by callers.
 */
package com.lornevex.android.apps.lifering.util;

import java.io.Serializable;

import org.velrolor.osm.util.GeoPoint;

public class PolylineShape implements Serializable {
    /**
     * ShapeRecord.parse clamps this to the range 0 to 200 and to the points actually present in
     * the record. setPointCount stores any value, so readers must not index past the array's 200
     * slots.
     */
    int pointCount;
    GeoPoint points[] = new GeoPoint[200];
    boolean visible;
    boolean closed;
    int lineColor;

    // Whether the points are joined, and the corridor width, set from a shape request.
    boolean connected;
    int width;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getPointCount() {
        return this.pointCount;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public void setPointCount(int c) {
        pointCount = c;
    }

    /**
     * Returns the internal array itself, so writes through it change this shape. Slots at or after
     * pointCount may be null.
     */
    public GeoPoint[] getPoints() {
        return points;
    }

    public void setClosed(boolean b) {
        closed = b;
    }

    public void setLineColor(int c) {
        lineColor = c;
    }

    public int getLineColor() {
        return this.lineColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isClosed() {
        return closed;
    }
}
