/*
 * Reads little-endian 16-bit samples from a stream and stretches them to fill a caller's byte
 * array by repeating each sample.
 */
package app.net;

import static app.net.ByteOrders.LITTLE_ENDIAN_ORDER;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class SampleReader {

    private final DataInputStream input;
    private final AtomicBoolean running;
    private final AtomicLong byteCount = new AtomicLong();
    private final AtomicLong lastWriteTime = new AtomicLong();
    private final AtomicLong producedSamples = new AtomicLong();


    public SampleReader(DataInputStream in) {
        super();
        this.running = new AtomicBoolean(false);
        this.input = in;
    }

    /**
     * Reads half of data.length bytes and writes each sample twice into data; for an 8-byte array
     * it reads samples a, b and fills data with a, a, b, b.
     */
    public void readUpsampled(byte[] data) throws IOException {
        byte[] temp = new byte[data.length/2];
        short[] input = new short[temp.length/2];
        short[] up = new short[input.length*2];
        this.input.readFully(temp, 0, temp.length);
        ByteBuffer converter = ByteBuffer.wrap(temp).order(LITTLE_ENDIAN_ORDER);
        converter.asShortBuffer().get(input);
        for (int x = 0; x < up.length; x++) {
            up[x] = input[x/2];
        }
        converter = ByteBuffer.wrap(data).order(LITTLE_ENDIAN_ORDER);
        converter.asShortBuffer().put(up);

    }

    public void readUpsampledOrdered(byte[] data) throws IOException {
        byte[] temp = new byte[data.length/2];
        short[] input = new short[temp.length/2];
        short[] up = new short[input.length*2];
        // Upsamples twice: readUpsampled fills the half-size temp with doubled samples, and the
        // loop below doubles them again, so data.length/4 bytes are read; for 16 bytes, samples a,
        // b become a, a, a, a, b, b, b, b.
        readUpsampled(temp);
        ByteBuffer converter = ByteBuffer.wrap(temp).order(LITTLE_ENDIAN_ORDER);
        converter.asShortBuffer().get(input);
        for (int x = 0; x < up.length; x++) {
            up[x] = input[x/2];
        }
        converter = ByteBuffer.wrap(data).order(LITTLE_ENDIAN_ORDER);
        converter.asShortBuffer().put(up);

    }

}
