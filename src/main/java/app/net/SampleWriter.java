/*
 * Writes 16-bit little-endian samples to a stream after dropping every other sample, between a
 * begin call and an end call. begin enables writing and resets blockOffset; writeBlocks keeps
 * blockOffset as the write position within 5760-byte blocks; end disables writing and pads the
 * last block before a stop byte.
 */
package app.net;

import static app.net.ByteOrders.LITTLE_ENDIAN_ORDER;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

class SampleWriter  {

    private final DataOutputStream output;
    private final AtomicLong producedSamples = new AtomicLong();
    private final AtomicLong lastWriteTime = new AtomicLong();
    private final AtomicLong byteCount = new AtomicLong();
    private int blockOffset;
    private boolean enabled;

    public SampleWriter(DataOutputStream data) {
        this.output = data;
    }

    public void begin() {
        blockOffset = 0;
        enabled = true;
    }

    /**
     * Writes nothing unless begin has been called since the last end. From 8 bytes holding samples
     * a, b, c, d it writes a, c as 4 bytes and advances blockOffset by 4.
     */
    public void writeBlocks(byte[] data) throws IOException{

        //downsample
        if (enabled) {
            short[] input = new short[data.length / 2];
            short[] buffer = new short[input.length/2];
            byte[] down = new byte[buffer.length*2];
            ByteBuffer converter = ByteBuffer.wrap(data).order(LITTLE_ENDIAN_ORDER);
            converter.asShortBuffer().get(input);
            for (int x = 0; x < buffer.length; x++) {
                buffer[x] = (short) (input[x*2]);
            }
            converter = ByteBuffer.wrap(down).order(LITTLE_ENDIAN_ORDER);
            converter.asShortBuffer().put(buffer);
            blockOffset += down.length;
            // Wraps so that end pads only up to the next 5760-byte boundary.
            blockOffset %= 5760;
            output.write(down, 0, down.length);
        }
    }

    public void end() {
        enabled = false;
        byte[] stop = new byte[1];
        try {
            // Pads with zeros to the block end, then writes one stop byte; at offset 1000 that is
            // 4760 zeros, and offset 0 writes no padding. IOException is printed,
            // not rethrown.
            if (blockOffset != 0) {
                byte[] empty = new byte[5760 - blockOffset];
                output.write(empty, 0, empty.length);
            }
            output.write(stop, 0, stop.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void writeDownsampled(byte[] data) throws IOException {
        short[] input = new short[data.length / 2];
        short[] down = new short[input.length/2];
        byte[] up = new byte[down.length*2];
        ByteBuffer converter = ByteBuffer.wrap(data).order(LITTLE_ENDIAN_ORDER);
        converter.asShortBuffer().get(input);
        for (int x = 0; x < down.length; x++) {
            down[x] = (short) (input[x*2]);
        }
        converter = ByteBuffer.wrap(up).order(LITTLE_ENDIAN_ORDER);
        converter.asShortBuffer().put(down);

        // writeBlocks halves the sample count again, so only every fourth input sample is written:
        // 16 bytes holding s0 to s7 end as s0, s4.
        writeBlocks(up);

    }
}
