package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ConfigBlock  {
    private Set<Listener> listeners = new HashSet<>();

    private double frequency = 139750000;
    private double altFrequency = 139750000;
    private short channelCount = 0;
    private short blockSize = 1;
    private short flags = 0;
    private byte rate = 0;
    private byte offset = -128;
    private boolean enabled = false;
    private byte[] header = new byte[3];
    private byte[] trailer = new byte[3];
    private byte[] payload = new byte[9];
    private boolean dirty = false;
    private byte status;
    private IOException lastError = null;

    protected ConfigBlock() {
    }

    /**
     * Listeners run in HashSet iteration order, which is unspecified; adding the same listener
     * twice has no effect.
     */
    public void notifyListeners() {
        for (Listener l : listeners) {
            l.update();
        }
    }

    public void setOffset(byte offset) {
        this.offset = offset;
    }

    /**
     * Clamps both values to 50,000,000..2,200,000,000; for example 10,000,000 becomes 50,000,000.
     */
    public void setFrequencies(double frequency, double altfrequency) {
        this.frequency = frequency;
        this.altFrequency = altfrequency;

        if( this.frequency < 50000000 ) {
            this.frequency = 50000000;
        } else if( this.frequency > 2200000000L ) {
            this.frequency = 2200000000L;
        }

        if( this.altFrequency < 50000000 ) {
            this.altFrequency = 50000000;
        } else if( this.altFrequency > 2200000000L ) {
            this.altFrequency = 2200000000L;
        }
    }

    protected interface Listener {
        void update();
    }

    /**
     * Consumes input two bytes at a time until the 0x0A 0xA0 marker, then reads fields in
     * writeTo's order. Errors, including end of stream without a marker, are stored in lastError
     * instead of thrown; the end of the stream gives an EOFException there.
     */
    public void readFrom(DataInputStream in) {
        byte[] buf = new byte[2];
        try {
            while (true) {
                // readFully: a stream may hand over fewer bytes than asked for
                in.readFully(buf);
                if (buf[0] == 0x0A && buf[1] == (byte) 0xA0) {
                    frequency = in.readDouble();
                    channelCount = in.readShort();
                    blockSize = in.readShort();
                    flags = in.readShort();
                    rate = in.readByte();
                    offset = in.readByte();
                    enabled = in.readByte() == 1;
                    in.readFully(header, 0, 3);
                    in.readFully(trailer, 0, 3);
                    in.readFully(payload, 0, 9);
                    // Covers the 255 zero bytes and the 0x55 byte that writeTo writes before
                    // status; the dirty byte ends the record, so the next one starts aligned.
                    in.readFully(new byte[256]); //padding
                    status = in.readByte();
                    dirty = in.readByte() == 1;
                    return;
                }
            }
        } catch (IOException e) {
            lastError = e;
        }
    }



    /**
     * Writes a 292-byte record. When ready, altFrequency is sent in place of frequency, and
     * readFrom stores it as frequency.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(0x0A);
        out.writeByte(0xA0);
        out.writeDouble( (isReady()) ? this.altFrequency : this.frequency );
        out.writeShort(channelCount);
        out.writeShort(blockSize);
        out.writeShort(flags);
        out.writeByte(rate);
        out.writeByte(offset);
        out.writeByte((enabled) ? 1 : 0);
        out.write(header, 0, 3);
        out.write(trailer, 0, 3);
        out.write(payload, 0, 9);
        //Padding
        for (int k = 0; k < 255; k++) {
            out.writeByte(0);
        }
        out.writeByte(0x55);
        out.writeByte(status);
        out.writeByte((dirty) ? 1 : 0 );
    }

    protected void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setChannelCount(short cnt) {
        channelCount = cnt;
    }

    public void setReady(boolean ready) {
        status = (ready) ? (byte) 1 : (byte) 0;
    }


    protected IOException getLastError() {
        return lastError;
    }
    public void setStatus(byte v) {
        status = v;

    }

    public void setBlockSize(short size) {
        blockSize = size;
    }

    /**
     * Only status exactly 1 counts as ready; setStatus can store other values.
     */
    public boolean isReady() {
        return status == 1;
    }


}
