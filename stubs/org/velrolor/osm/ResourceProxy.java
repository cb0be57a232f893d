// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): the source of the map's strings and images, handed to its overlays; nothing is read from it here.
package org.velrolor.osm;

public interface ResourceProxy {
}
