// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): shared settings. Written from the callers in this project.
package org.velrolor.osm;

public class OsmConstants {
	/** Path (without ".zip") of a tile archive that is being written; tile readers skip it. Empty when none. */
	public static String lockFileName = "";
}
