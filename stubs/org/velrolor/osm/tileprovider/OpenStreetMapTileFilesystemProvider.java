// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): tiles kept as files MAPNIK_TILE_BASE/zoom/x/y + ending. Written from the callers.
package org.velrolor.osm.tileprovider;

import java.io.File;

import org.velrolor.osm.MapDirectories;

public class OpenStreetMapTileFilesystemProvider extends OpenStreetMapAsyncTileProvider {

	public OpenStreetMapTileFilesystemProvider(final IOpenStreetMapTileProviderCallback callback) {
		super(callback, 8, 40);
	}

	/** Where the tile is stored; its folder is made when missing. */
	public File getOutputFile(final OpenStreetMapTile tile) throws CantContinueException {
		final File file = new File(MapDirectories.MAPNIK_TILE_BASE, tile.getZoomLevel() + "/" + tile.getX() + "/"
				+ tile.getY() + tile.getRenderer().imageFilenameEnding());
		final File dir = file.getParentFile();
		if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
			throw new CantContinueException("Tile directory doesn't exist: " + dir);
		}
		return file;
	}

	@Override
	protected String threadGroupName() {
		return "filesystem";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			public void loadTile(final OpenStreetMapTile tile) throws CantContinueException {
				final File file = getOutputFile(tile);
				tileLoaded(tile, file.getPath(), file.exists());
			}
		};
	}
}
