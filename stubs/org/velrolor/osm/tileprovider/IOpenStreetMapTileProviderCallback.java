// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): told when a tile has been loaded. Written from the callers in this project.
package org.velrolor.osm.tileprovider;

public interface IOpenStreetMapTileProviderCallback {
	/** The tile is stored at aTilePath. */
	void mapTileRequestCompleted(OpenStreetMapTile aTile, String aTilePath);
}
