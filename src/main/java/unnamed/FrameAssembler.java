package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Joins the frames read from the device into messages. A message starts with its length (2 bytes,
 * big endian, counting the bytes after it).
 */
public class FrameAssembler {
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public synchronized void append(byte[] frame) {
    if (frame != null) {
      buffer.write(frame, 0, frame.length);
    }
  }

  /** The first complete message, removed from the buffer, or null while it is incomplete. */
  public synchronized byte[] takeMessage() {
    byte[] data = buffer.toByteArray();
    if (data.length < 2) {
      return null;
    }
    int total = (((data[0] & 0xff) << 8) | (data[1] & 0xff)) + 2;
    if (data.length < total) {
      return null;
    }
    buffer.reset();
    buffer.write(data, total, data.length - total);
    return Arrays.copyOf(data, total);
  }
}
