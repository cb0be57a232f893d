// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): the folders where map tiles are kept. Written from the callers in this project.
package org.velrolor.osm;

import java.io.File;

public class MapDirectories {
	/** Root of the map files: under java.io.tmpdir, which Android sets to the app's cache folder. */
	public static File OSMDROID_PATH = new File(System.getProperty("java.io.tmpdir"), "osmdroid");
	/** Tiles named TILE_BASE_AGIS/zoom/x/&lt;source&gt;y.png. */
	public static File TILE_BASE_AGIS = new File(OSMDROID_PATH, "tiles");
	/** Mapnik tiles named MAPNIK_TILE_BASE/zoom/x/y.png. */
	public static File MAPNIK_TILE_BASE = new File(TILE_BASE_AGIS, "Mapnik");
}
