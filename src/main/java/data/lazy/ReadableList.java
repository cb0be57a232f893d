package data.lazy;

import java.util.List;

/**
 * A list of strings that may be read but whose storage is up to the implementation.
 */
public interface ReadableList extends List<String> {
}
