package com.lornevex.android.apps.lifering.util;

import android.graphics.Point;

import org.velrolor.osm.util.BoundingBoxE6;

public class MapTileRequest {
private int zoom;
private Point topLeft;
private Point bottomRight;
private boolean cached;
private boolean tiled;
private double north;
double south;
private double east;
private double west;
double tileSize;
double scale;
double lonSpan;
double latSpan;
double margin;
double rotation;

BoundingBoxE6 boundingBox;

	public MapTileRequest(Point tlCorner, Point brCorner, int zoom) {
		this.topLeft = tlCorner;
		this.bottomRight = brCorner;
		this.zoom = zoom;
	}
	public BoundingBoxE6 getBoundingBox() {
		return boundingBox;
	}

	public void setRotation(double d) {
		rotation = d;
	}

	public void setBearing(double d) {
		// Value is not stored
	}

	public void setTilt(double d) {
		// Value is not stored
	}
	
	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}

	public void setBoundingBox(BoundingBoxE6 boundingBox) {
		this.boundingBox = boundingBox;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public double getRotation() {
		return rotation;
	}

	public void setTiled(boolean tiled) {
		this.tiled = tiled;
	}

	public Point getTopLeft() {
		return topLeft;
	}

	public void setScale(double d) {
		scale = d;
	}
	
	public double getScale() {
		return scale;
	}

	public double getEast() {
		return east;
	}

	public void setEast(double east) {
		this.east = east;
	}

	public double getWest() {
		return west;
	}

	public void setWest(double west) {
		this.west = west;
	}

	public double getNorth() {
		return north;
	}

	public void setNorth(double north) {
		this.north = north;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getLonSpan() {
		return lonSpan;
	}

	public void setLonSpan(double lonSpan) {
		this.lonSpan = lonSpan;
	}

	public Point getBottomRight() {
		return bottomRight;
	}

	public void setSouth(double south) {
		this.south = south;
	}

	public double getSouth() {
		return south;
	}

	public void setLatSpan(double latSpan) {
		this.latSpan = latSpan;
	}

	public double getLatSpan() {
		return latSpan;
	}
	public double getTileSize() {
		return tileSize;
	}
	public int getZoom() {
		return zoom;
	}
	public boolean isCached() {
		return cached;
	}
	public boolean isTiled() {
		return tiled;
	}
}
