// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): one map tile (source, zoom, x, y). Written from the callers in this project.
package org.velrolor.osm.tileprovider;

import org.velrolor.osm.OpenStreetMapRendererInfo;

public class OpenStreetMapTile {
	private OpenStreetMapRendererInfo renderer;
	private int zoomLevel;
	private int x;
	private int y;
	private String source;

	public OpenStreetMapTile() {
		this(OpenStreetMapRendererInfo.MAPNIK, 0, 0, 0);
	}

	public OpenStreetMapTile(final OpenStreetMapRendererInfo renderer, final int zoomLevel, final int x, final int y) {
		this.renderer = renderer;
		this.zoomLevel = zoomLevel;
		this.x = x;
		this.y = y;
	}

	/** Copies renderer, zoom, x, y and source from another tile. */
	public void setFields(final OpenStreetMapTile other) {
		renderer = other.renderer;
		zoomLevel = other.zoomLevel;
		x = other.x;
		y = other.y;
		source = other.source;
	}

	public OpenStreetMapRendererInfo getRenderer() {
		return renderer;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** The raster source prefix the tile was found under ("OS", "LC", ...), or null. */
	public String getSource() {
		return source;
	}

	public void setSource(final String source) {
		this.source = source;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof OpenStreetMapTile)) return false;
		final OpenStreetMapTile t = (OpenStreetMapTile) o;
		return t.zoomLevel == zoomLevel && t.x == x && t.y == y && t.renderer == renderer;
	}

	@Override
	public int hashCode() {
		return ((zoomLevel * 31 + x) * 31 + y) * 31 + (renderer == null ? 0 : renderer.hashCode());
	}

	@Override
	public String toString() {
		return "/" + zoomLevel + "/" + x + "/" + y;
	}
}
