// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): angle and length factors (none of them read here). Written from the callers in this project.
package org.velrolor.osm.views.util.constants;

public interface MathConstants {
}
