package com.lornevex.android.apps.lifering.googleMaps;

import android.os.AsyncTask;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.TileDownloadTask;
import com.google.android.gms.maps.model.Tile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.velrolor.osm.MapDirectories;

/**
 * Google map tile provider backed by the local map tile cache. Please note that
 * the {@link #getTileUrl} does not return a remote URL but a local file URL;
 * missing tiles are queued for download.
 *
 */
public class OnlineTileProvider extends UrlTileProvider
{
	private LifeRingApplication app = LifeRingApplication.getInstance();

    /**
	 * Set requested tile size.
	 */
	public OnlineTileProvider(int width, int height)
	{
		super(width, height);
	}

	/**
	 * Get the map tile URL at the given location. Returns null when the tile
	 * does not exists in the cache directory.
	 *
	 */
	@Override
	public URL getTileUrl(int x, int y, int zoom)
	{
		try
		{

			// Cache layout is base/zoom/x/y.png, for example base/12/2048/1360.png.
			String fullPath = String.format("%s/%d/%d/%d%s", MapDirectories.MAPNIK_TILE_BASE, zoom, x,y, ".png");

			File file = new File(fullPath);

			if (file.exists())
			{
				if(LifeRingApplication.getInstance().isDirectDownload()) {
                    LifeRingApplication.getInstance().updateDownloadProgress(String.format("%d/%d/%d%s", zoom, x,y, ".png"));
                }
				return file.toURL();
			}

			// pendingTiles holds each missing tile's path once, so repeated requests for it start
			// only one download. This call still returns null. A later request returns the tile
			// once the file exists.
			boolean queued = false;
			synchronized (app.getPendingTiles()) {
				if(!app.getPendingTiles().contains(file.getPath())) {
					app.getPendingTiles().add(file.getPath());
					queued = true;
				}
			}
			if(queued) {

				if (!LifeRingApplication.getInstance().isDirectDownload()) {
					// Background downloads run one at a time on the serial executor.
					new TileDownloadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, file, x, y, zoom, false);
				} else {
					// In direct mode the download runs on the calling thread. The pending entry is
					// then removed and progress is reported, but this call still returns null.
					LifeRingApplication.getInstance().downloadTile(file, x, y, zoom);
					synchronized (LifeRingApplication.getInstance().getPendingTiles()) {
						LifeRingApplication.getInstance().getPendingTiles().remove(file.getPath());
					}
					LifeRingApplication.getInstance().updateDownloadProgress(String.format("%d/%d/%d%s", zoom, x,y, ".png"));

				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		catch (Throwable exception)
		{
			exception.printStackTrace();
		}
		return null;
	}

	@Override
	public final Tile getTile(int x, int y, int zoom)
	{
		URL url = getTileUrl(x, y, zoom);
		if (url == null)
			return null;

		try (InputStream input = url.openStream())
		{
			// Always 256x256, whatever size was passed to the constructor. The method is final, so
			// subclasses cannot change it.
			return new Tile(256, 256,
					readBytes(input));
		} catch (IOException e)
		{
			return null;
		}

	}
}
