/*
 * Declares nothing of its own beyond being a separate subtype of Marker.
 */
package unnamed;

public interface FeatureMarker extends Marker {
}
