/*
 * Serializable holder for a circle, arc or arc band: a geographic center plus integer radii,
 * angles, line width and color, with getters and setters. ShapeRecord.parse fills the first eight
 * fields directly from a binary record, and the ellipse fields are set only through their setters.
 */
package com.lornevex.android.apps.lifering.util;

import java.io.Serializable;

import org.velrolor.osm.util.GeoPoint;

public class CircleShape implements Serializable {
    /**
     * ShapeRecord.parse builds this as a fresh GeoPoint from two little-endian floats. setCenter
     * keeps the caller's reference, so later changes to that point show here.
     */
    GeoPoint center;
    /**
     * The fields have package access, so code in this package can write them without the setters,
     * as ShapeRecord.parse does.
     */
    int radius;
    int innerRadius;
    int outerRadius;
    int startAngle;
    int sweepAngle;
    int lineWidth;
    /**
     * Holds the 32-bit integer decoded from bytes 32 to 35 of a circle record; nothing in this
     * class splits it into channels.
     */
    int color;

    // Ellipse axes, their orientation and the arc's end angle, set from a shape request.
    int orientation;
    int major;
    int minor;
    int endAngle;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getEndAngle() {
        return endAngle;
    }

    public void setEndAngle(int endAngle) {
        this.endAngle = endAngle;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
    }

    public int getSweepAngle() {
        return sweepAngle;
    }

    public void setSweepAngle(int sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    public int getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
    }

    public void setInnerRadius(int innerRadius) {
        this.innerRadius = innerRadius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getInnerRadius() {
        return innerRadius;
    }

    public void setOuterRadius(int outerRadius) {
        this.outerRadius = outerRadius;
    }

    public int getRadius() {
        return radius;
    }

    public int getColor() {
        return color;
    }

    public GeoPoint getCenter() {
        return center;
    }

    public int getOuterRadius() {
        return outerRadius;
    }

}
