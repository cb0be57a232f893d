package app.net;

import app.checksum.Crc8;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PacketStream {

    private DataInputStream input;
    private DataOutputStream output;
    private int remainingBytes = 0;
    private byte[] pendingBuffer = null;
    private boolean continued = false;
    private Crc8 checksum = null;

    public PacketStream(DataInputStream input,
                        DataOutputStream output,
                        Connection2 connection) {
        this.input = input;
        this.output = output;
        this.pendingBuffer = new byte[34];
        this.checksum = new Crc8();
        connection.setReadTimeout(2000);
    }

     /*the buffer must hold at least 34 bytes. Each received frame is 36 bytes:
     a length byte, up to 34 data bytes and a checksum byte. Data that does not
     fit into the buffer is kept and returned by the next call.
     */

    public class PacketException extends Exception {
        public PacketException(String message) {
            super();
            // The message is only printed to stderr; getMessage returns null because super is
            // called without it.
            System.err.println(message);
        }
    }

    public int readPacket (byte[] buffer) throws PacketException{
        byte[] recBuffer = new byte[36];
        ByteBuffer buf = ByteBuffer.wrap(buffer);
        byte recBufLength = 0;
        int len = 0;
        if (buffer.length < 34) {
            throw new PacketException("Error: Buffer size should be greater than 35.");
        }

        //in case a previous packet was split
        if (remainingBytes > 0) {
            // Leftover bytes from a split frame are copied first; if that frame ended its packet,
            // they are returned alone without reading.
            buf.put(pendingBuffer, 0, remainingBytes);
            len += remainingBytes;
            remainingBytes = 0;
            if (continued) {
                continued = false;
                return len;
            }
        }

        try {
            while (true) {
                input.readFully(recBuffer, 0, recBuffer.length);
                // A frame whose checksum over the first 35 bytes does not match is skipped and the
                // next 36 bytes are read.
                if (checksum.checksum(recBuffer, 0, 35) == recBuffer[35]) {
                    //Packet Length Field
                    recBufLength = recBuffer[0];
                    if (recBufLength == 0x00) {
                        return 0;
                    }
                    // The length byte is signed: 1..34 is a data count, and -1 (0xFF) marks a
                    // final frame carrying a full 34 bytes.
                    if ((recBufLength <= 34) && (recBufLength >= -1)) {
                        boolean lastFrame = (recBufLength != 34);
                        if (recBufLength == -1) {
                            recBufLength = 34;
                        }
                        continued = lastFrame;
                            //keep the part that does not fit for the next call
                            if (recBufLength > buf.remaining()) {
                                // Example: with a 40-byte buffer already holding 34 bytes, a
                                // 34-byte frame puts 6 bytes here and saves 28 for the next call.
                                remainingBytes = (recBufLength - buf.remaining());
                                ByteBuffer pending = ByteBuffer.wrap(pendingBuffer);
                                pending.put(recBuffer, (buf.remaining() + 1), remainingBytes);
                                buf.put(recBuffer, 1, buf.remaining());
                                return buffer.length;
                            }
                            len += recBufLength;
                            buf.put(recBuffer, 1, (recBufLength));
                            // A frame with length byte 34 means more frames follow; any shorter or
                            // 0xFF-marked frame ends the packet.
                            if (lastFrame) {
                                return len;
                            }

                    } else {
                        System.err.println("Packet length not in range of valid values " +
                                "(probably length field got flipped) length = " + recBufLength);
                        return len;
                    }
                } else {
                    System.out.println("CRC failed for the packet...");
                }
            }
        } catch (IOException f) {
            // A read error, including a timeout, returns the bytes gathered so far.
            return len;
        }
    }



    /*
    Splits the data into 36-byte frames (length byte, up to 34 data bytes, checksum byte),
    writes them followed by a single zero byte and then waits.
     */
    public void writePacket (byte[] buffer, int length) {
        byte[] referenceBuffer = new byte[1];
        byte[] sendBuffer = new byte[36];
        ByteBuffer sendBuf = ByteBuffer.wrap(sendBuffer);
        int sendBufLength = 0;
        int bytesRead = 0;

        //one frame per 34 bytes of data, plus one for a remainder
        int remainder = length % 34;
        // Example: 70 bytes need 3 frames (108 bytes), the last carrying 2; 68 bytes need 2, the
        // last marked 0xFF.
        int bufferSizeModifier = length / 34;
        if (remainder > 0 || bufferSizeModifier == 0) {
            bufferSizeModifier++;
        }
        byte [] stream = new byte[bufferSizeModifier * 36];
        ByteBuffer streamBuf = ByteBuffer.wrap(stream);

        do {
            bytesRead += 34;
            ((Buffer) sendBuf).clear();
            if (bytesRead >= length) {
                sendBufLength = length - (bytesRead - 34);
                if (sendBufLength == 34) {
                    sendBuf.put((byte) 0xFF);
                } else {
                    sendBuf.put((byte) sendBufLength);
                }
            }  else {
                sendBufLength = 34;
                sendBuf.put((byte) sendBufLength);
            }
            // clear only resets the position, so the unused tail of a short last frame still holds
            // earlier data, and the checksum covers it.
            sendBuf.put(buffer, bytesRead - 34, sendBufLength);

            sendBuffer[35] = checksum.checksum(sendBuffer, 0, 35);

            streamBuf.put(sendBuffer, 0, sendBuffer.length);
        } while (bytesRead < length);
        //delay after sending, scaled by the number of frames

        int time = (((stream.length / 36) + 1) * 180) + 90;
        try {
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~Sending " + stream.length);
            output.write(stream, 0, stream.length);
            System.out.println("Sending footer");
            output.write(referenceBuffer, 0, 1);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                System.out.println("Error on sleep in write");
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Total wait after the first 1000 ms sleep: 3 frames give (3 + 1) * 180 + 90 + 1000 = 1810
        // ms.
        time += 1000;
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
