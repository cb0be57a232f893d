package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets of device data: RAW keeps every byte as one character, TEXT is UTF-8.
 */
public final class Encodings {
  private Encodings() {}

  public static final Charset RAW = StandardCharsets.ISO_8859_1;

  public static final Charset TEXT = StandardCharsets.UTF_8;
}
