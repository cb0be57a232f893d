package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List helpers for the device settings catalog.
 */
public final class Lists {
  private Lists() {}

  public static <T> ArrayList<T> newList() {
    return new ArrayList<T>();
  }

  /** A new list holding the given items in order. */
  public static <T> ArrayList<T> listOf(T[] items) {
    return new ArrayList<T>(Arrays.asList(items));
  }
}
