// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): fetches tiles from the renderer's server into the file store. Written from the
// callers in this project.
package org.velrolor.osm.tileprovider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OpenStreetMapTileDownloader extends OpenStreetMapAsyncTileProvider {
	private final OpenStreetMapTileFilesystemProvider mMapTileFSProvider;

	public OpenStreetMapTileDownloader(final IOpenStreetMapTileProviderCallback callback,
			final OpenStreetMapTileFilesystemProvider fsProvider) {
		super(callback, 2, 40);
		mMapTileFSProvider = fsProvider;
	}

	public OpenStreetMapTileFilesystemProvider getFSProvider() {
		return mMapTileFSProvider;
	}

	/** Downloads the tile to its file (via a temporary file); returns false when it could not. */
	public boolean doLoadTile(final OpenStreetMapTile tile) throws CantContinueException {
		final String url = tile.getRenderer().getTileURLString(tile.getZoomLevel(), tile.getX(), tile.getY());
		if (url == null) return false;
		final File out = mMapTileFSProvider.getOutputFile(tile);
		final File tmp = new File(out.getPath() + ".part");
		InputStream in = null;
		OutputStream os = null;
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			in = c.getInputStream();
			os = new FileOutputStream(tmp);
			StreamUtils.copy(in, os);
			StreamUtils.closeStream(os);
			os = null;
			return tmp.length() > 0 && tmp.renameTo(out);
		} catch (final Exception e) {
			return false;
		} finally {
			StreamUtils.closeStream(in);
			StreamUtils.closeStream(os);
			tmp.delete();
		}
	}

	@Override
	protected String threadGroupName() {
		return "downloader";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			public void loadTile(final OpenStreetMapTile tile) throws CantContinueException {
				final boolean ok = doLoadTile(tile);
				tileLoaded(tile, ok ? mMapTileFSProvider.getOutputFile(tile).getPath() : null, ok);
			}
		};
	}
}
