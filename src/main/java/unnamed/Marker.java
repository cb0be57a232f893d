package unnamed;

/**
 * Tag interface of the marker types; declares no members.
 */
interface Marker {
}
