package com.lornevex.android.apps.lifering.googleMaps;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Provides data of a {@link com.google.android.gms.maps.model.Tile}
 * from a {@link java.net.URL} address.
 */
public abstract class UrlTileProvider implements TileProvider
{
	/**
	 * Copies the input to the output in 4 KB chunks until end of stream and returns the byte
	 * count. It closes neither stream.
	 */
	private static long copyStream(InputStream input,
			OutputStream output) throws IOException
	{
		byte[] buffer = new byte[4096];
		long total = 0L;
		while (true)
		{
			int read = input.read(buffer);
			if (read == -1)
				return total;
			output.write(buffer, 0, read);
			total += read;
		}
	}

	/**
	 * Buffers the whole stream in memory. The caller owns the input and must close it.
	 */
	public static byte[] readBytes(InputStream input) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copyStream(input, bytes);
		return bytes.toByteArray();
	}

	private final int tileHeight;
	private final int tileWidth;

	public UrlTileProvider(int tileWidth, int tileHeight)
	{
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	/**
	 * Return the tile's URL address.
	 * @param x the x tile coordinate.
	 * @param y the y tile coordinate.
	 * @param zoomLevel the zoom level.
	 * @return URL address.
	 */
	public abstract URL getTileUrl(int x, int y, int zoomLevel);

	/**
	 * Return the tile data or null if {@link #getTileUrl(int, int, int)} returns
	 * null or when reading the tile fails with an I/O error.
	 */
	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		URL url = getTileUrl(x, y, zoom);
		if (url == null)
			return null;

		try (InputStream input = url.openStream())
		{
			// The tile size comes from the constructor and is not checked against the decoded
			// bytes.
			return new Tile(tileWidth, tileHeight,
					readBytes(input));
		} catch (IOException e)
		{
			return null;
		}

	}

}
