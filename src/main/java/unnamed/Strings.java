package unnamed;

/**
 * Static utility methods pertaining to {@code String} instances.
 */
public final class Strings {

  /**
   * A string made only of spaces is not treated as empty.
   */
  public static boolean isNullOrEmpty(String string) {
    return string == null || string.length() == 0;
  }
}
