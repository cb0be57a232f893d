// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): a tile source, with where its tiles are fetched from and the file ending
// they are stored under. Written from the callers in this project.
package org.velrolor.osm;

public class OpenStreetMapRendererInfo {
	/** The default Mapnik source. Its server is set by the app (tile setting), none by default. */
	public static final OpenStreetMapRendererInfo MAPNIK = new OpenStreetMapRendererInfo("Mapnik", null, ".png", 0);

	public final String name;
	public String baseUrl;
	private final String ending;
	private final int zoomMin;

	public OpenStreetMapRendererInfo(final String name, final String baseUrl, final String ending,
			final int zoomMin) {
		this.name = name;
		this.baseUrl = baseUrl;
		this.ending = ending;
		this.zoomMin = zoomMin;
	}

	public String imageFilenameEnding() {
		return ending;
	}

	public int zoomMinLevel() {
		return zoomMin;
	}

	/** URL of a tile: baseUrl/zoom/x/y + ending, or null without a server. */
	public String getTileURLString(final int zoom, final int x, final int y) {
		if (baseUrl == null) return null;
		return baseUrl + (baseUrl.endsWith("/") ? "" : "/") + zoom + "/" + x + "/" + y + ending;
	}
}
