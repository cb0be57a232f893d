package unnamed;

import java.util.ArrayList;

/**
 * Makes empty lists for the device code.
 */
public final class ListFactory {
  private ListFactory() {}

  public static <T> ArrayList<T> create() {
    return new ArrayList<T>();
  }

  public static <T> ArrayList<T> newArrayList() {
    return new ArrayList<T>();
  }
}
