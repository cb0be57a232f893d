/*
 * Resolves map tiles to PNG files already stored under the tile base directory and returns a file
 * URL for UrlTileProvider to read. It returns null where no file exists and downloads nothing.
 */
package com.lornevex.android.apps.lifering.googleMaps;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.AppConstants;
import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.net.URL;

import org.velrolor.osm.MapDirectories;

public class OfflineTileProvider extends UrlTileProvider
{
	String tilePrefix;

	public OfflineTileProvider(int width,
							   int height, String tilePrefix, GoogleMap map, LifeRingMain control)
	{
		super(width, height);
		LifeRingApplication.getInstance();
		String TAG = AppConstants.appTag;
		this.tilePrefix = tilePrefix;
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
			// Only the part of tilePrefix before its first ';' goes into the file name. For prefix
			// "ab;cd", zoom 5, x 3 and y 7, the path is base/5/3/ab7.png. A prefix without ';'
			// makes substring throw, and the catch returns null.
			File file = new File(String.format("%s/%d/%d/%s%d%s", MapDirectories.TILE_BASE_AGIS, zoom,
					x,tilePrefix.substring(0, tilePrefix.indexOf(";")),y,".png"));
			if (file.exists())
			{
				return file.toURL();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		catch (Throwable exception)
		{

		}
		return null;
	}
}
