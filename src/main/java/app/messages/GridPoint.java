package app.messages;

/**
 * GridPoint is the payload of a SIMON source frame: its ID and the ID source.
 */

public class GridPoint {
    /**
     * Package-private, default to zero; no range is enforced.
     */
    int id;
    int idSource;
}
