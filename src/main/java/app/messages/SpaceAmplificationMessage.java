/*
 * Decodes and encodes a fixed 120-byte little-endian record: a uint16 status at bytes 0–1, an
 * ASCII name of up to 40 bytes at 4–43, and nine doubles at 48–119. fromBytes and toBytes use the
 * same offsets. A message survives a round trip unchanged when its name is ASCII, at most 40 bytes
 * long and free of zero bytes.
 */
package app.messages;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Wrapper for parsing little-endian SpaceAmplificationMessage (120 bytes).
 */
public final class SpaceAmplificationMessage {
    public final int statusCode;       // uint16
    public final String name;          // up to 40 bytes, trimmed at null
    /**
     * reading1 to reading9 hold the nine doubles in payload order, eight bytes each, starting at
     * byte 48.
     */
    public final double reading1;
    public final double reading2;
    public final double reading3;
    public final double reading4;
    public final double reading5;
    public final double reading6;
    public final double reading7;
    public final double reading8;
    public final double reading9;

    private SpaceAmplificationMessage( int statusCode, String name, double[] readings) {
        this.statusCode = statusCode;
        this.name = name;
        this.reading1 = readings[0];
        this.reading2 = readings[1];
        this.reading3 = readings[2];
        this.reading4 = readings[3];
        this.reading5 = readings[4];
        this.reading6 = readings[5];
        this.reading7 = readings[6];
        this.reading8 = readings[7];
        this.reading9 = readings[8];
    }

    /**
     * Build and return an immutable {@link SpaceAmplificationMessage} built from a byte array.
     *
     * @param payload must be at least 120 bytes in little-endian order
     * @return parsed message
     */
    public static SpaceAmplificationMessage fromBytes(byte[] payload) {
        // Only the minimum length is enforced; bytes past 120 are ignored.
        if (payload == null || payload.length < 120) {
            throw new IllegalArgumentException("Truncated space amplification message");
        }

        ByteBuffer buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);

        // Masking turns the signed short into 0–65535, so bytes FF FF give 65535 rather than -1.
        int status = buf.getShort() & 0xFFFF;
        int nameLength = 0;
        // Scans at most 40 bytes from index 4 for a zero terminator; a full 40-byte name with no
        // zero is kept whole.
        for(; nameLength < 40; nameLength++) {
            if( payload[nameLength+4] == 0 ) {
                break;
            }
        }

        String name = new String(payload, 4, nameLength, StandardCharsets.US_ASCII);

        ((Buffer) buf).position(48);   // skip pad

        // Reading resumes at byte 48, so the nine doubles end exactly at byte 120 (48 + 9 × 8).
        double[] readings = new double[9];
        for (int i = 0; i < readings.length; i++) {
            readings[i] = buf.getDouble();
        }

        return new SpaceAmplificationMessage(status, name, readings);
    }

    /**
     * Check to see if all of the readings are valid.
     *
     * @return true if all the values are valid numbers; false otherwise
     */
    public boolean isValid() {
        for (double v : toReadings()) {
            if (Double.isNaN(v) || Double.isInfinite(v)) return false;
        }
        return true;
    }

    /**
     * Shortcut to returning the 9 readings as a double[].
     */
    private double[] toReadings() {
        return new double[]{ reading1, reading2, reading3, reading4, reading5, reading6, reading7, reading8, reading9};
    }

    /**
     * Encode this message back into its fixed-size little-endian byte[]
     *
     * @return encoded data
     */
    public byte[] toBytes() {
        // allocate zero-fills, so pad bytes and unused name bytes are written as zeros, which
        // fromBytes reads as the name terminator.
        ByteBuffer buf = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);

        buf.putShort((short) statusCode);
        ((Buffer) buf).position(4);    // skip pad bytes

        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // Names longer than 40 bytes are cut to 40; getBytes encodes characters outside ASCII as
        // the replacement '?'.
        buf.put(nameBytes, 0, Math.min(40, nameBytes.length));
        ((Buffer) buf).position(48);   // skip pad bytes

        for (double r : toReadings()) {
            buf.putDouble(r);
        }
        return buf.array();
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof SpaceAmplificationMessage)) return false;
        SpaceAmplificationMessage m = (SpaceAmplificationMessage) o;
        // Arrays.equals on doubles compares bit patterns, so NaN readings count as equal and 0.0
        // differs from -0.0, matching what hashCode uses.
        return statusCode == m.statusCode && name.equals(m.name)
                && Arrays.equals(toReadings(), m.toReadings());
    }
    @Override public int hashCode() {
        int h = statusCode;
        h = 31 * h + name.hashCode();
        h = 31 * h + Arrays.hashCode(toReadings());
        return h;
    }
}
