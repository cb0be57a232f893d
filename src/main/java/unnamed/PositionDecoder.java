package unnamed;

import android.location.Location;

import java.nio.ByteBuffer;

/**
 * Decodes the position characteristic of the device, all big endian.
 * Legacy: latitude and longitude (int, 1e-5 degree), altitude (short, m).
 * Revised: latitude and longitude (int, 1e-7 degree), altitude (int, cm), speed (unsigned short,
 * cm/s), course (unsigned short, 1/100 degree), fix time (unsigned int, seconds since 1970).
 */
public final class PositionDecoder {
  private PositionDecoder() {}

  public static Location decodeLegacy(byte[] data) {
    ByteBuffer buf = ByteBuffer.wrap(data);
    Location location = new Location("device");
    location.setLatitude(buf.getInt() / 1e5);
    location.setLongitude(buf.getInt() / 1e5);
    location.setAltitude(buf.getShort());
    location.setTime(System.currentTimeMillis());
    return location;
  }

  public static Location decodeRevised(byte[] data) {
    ByteBuffer buf = ByteBuffer.wrap(data);
    Location location = new Location("device");
    location.setLatitude(buf.getInt() / 1e7);
    location.setLongitude(buf.getInt() / 1e7);
    location.setAltitude(buf.getInt() / 100.0);
    location.setSpeed((buf.getShort() & 0xffff) / 100f);
    location.setBearing((buf.getShort() & 0xffff) / 100f);
    location.setTime((buf.getInt() & 0xffffffffL) * 1000L);
    return location;
  }
}
