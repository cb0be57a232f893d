package app.messages;

/**
 * GridPoint holds an (x,y) index pair.
 */

public class GridPoint {
    /**
     * Package-private, default to zero; no range is enforced.
     */
    int x;
    int y;
}
