package unnamed;

/**
 * Hex dumps for logging.
 */
public final class ByteFormat {
  private ByteFormat() {}

  /** Two upper-case hex digits per byte; null gives "". */
  public static String toHex(byte[] data) {
    if (data == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (byte b : data) {
      sb.append(String.format("%02X", b & 0xff));
    }
    return sb.toString();
  }
}
