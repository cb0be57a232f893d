package com.cyvavia.media.core.cryptography;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * This class is used to encrypt and decrypt a SSL data stream.
 * 
 */
public class SslCryptoEngine {
    private static final Logger logger = Logger.getLogger(SslCryptoEngine.class.getName());

    protected final SSLEngine sslEngine;

    protected SslCryptoEngine(SSLEngine sslEngine) {
        this.sslEngine = sslEngine;
    }

    private ByteBuffer enlargeApplicationBuffer(ByteBuffer buffer) {
        return enlargeBuffer(buffer, sslEngine.getSession().getApplicationBufferSize());
    }

    /**
     * Handles {@link SSLEngineResult} of type {@link SSLEngineResult.Status#BUFFER_UNDERFLOW}.
     * 
     * @param buffer that must be enlarged.
     * @return a {@link ByteBuffer} that may be bigger.
     */
    private ByteBuffer handleBufferUnderflow(ByteBuffer buffer) {
        if (sslEngine.getSession().getPacketBufferSize() < buffer.limit()) {
            return buffer;
        }

        // The unread bytes of the old buffer are copied, and the result is flipped so that they
        // are ready to be read again.
        final ByteBuffer enlargedBuffer = enlargePacketBuffer(buffer);
        enlargedBuffer.put(buffer);
        ((Buffer) enlargedBuffer).flip();
        return enlargedBuffer;
    }

    /**
     * Closes the outbound stream.
     */
    public void closeOutBound() {
        sslEngine.closeOutbound();
    }

    /**
     * Decrypts a block of data.
     * 
     * @param data to be decrypted.
     * @return the decrypted data.
     */
    public ByteBuffer decrypt(ByteBuffer data) throws SSLException {
        final SSLSession session = sslEngine.getSession();
        // Sizes the output as whole packets plus one. With a 2500-byte data capacity and 1000-byte
        // packets the factor is 2, so room for 3 application-sized blocks is allocated.
        final int bufferFactor = data.capacity() / session.getPacketBufferSize();
        final int maxApplicationBufferSize = (bufferFactor + 1) * session.getApplicationBufferSize();
        ByteBuffer buffer = ByteBuffer.allocate(maxApplicationBufferSize);

        SSLEngineResult result = null;
        // unwrap advances the position of data, so the loop runs until every input byte has been
        // consumed or only a partial record remains.
        while (data.hasRemaining() && (result == null || result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
            result = sslEngine.unwrap(data, buffer);
            switch (result.getStatus()) {
                case OK:
                    break;
                case BUFFER_OVERFLOW:
                    // buffer not large enough
                    final ByteBuffer enlargedApplicationBuffer = enlargeApplicationBuffer(buffer);
                    ((Buffer) buffer).flip();
                    buffer = enlargedApplicationBuffer.put(buffer);
                    logger.info("decrypt buffer overflow occurred, enlargeApplicationBuffer()");
                    break;
                case BUFFER_UNDERFLOW:
                    // need more data
                    data = handleBufferUnderflow(data);
                    logger.info("decrypt buffer underflow occurred");
                    break;
                case CLOSED:
                    throw new IllegalStateException("SSLEngineResult result: Closed");
                default:
                    throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
            }
        }

        ((Buffer) buffer).flip();
        // The buffer was flipped above, so the caller reads from position 0 up to the bytes
        // produced.
        return buffer;
    }

    /**
     * Encrypts a block of data.
     * 
     * @param data to be encrypted.
     * @return the encrypted data.
     */
    public ByteBuffer encrypt(ByteBuffer data) throws SSLException {
        final SSLSession session = sslEngine.getSession();
        // This is the decrypt sizing in the other direction: one packet-sized block per whole
        // application block in the data, plus one.
        final int bufferFactor = data.capacity() / session.getApplicationBufferSize();
        final int maxPacketBufferSize = (bufferFactor + 1) * session.getPacketBufferSize();
        ByteBuffer buffer = ByteBuffer.allocate(maxPacketBufferSize);

        SSLEngineResult result = null;
        // Each wrap consumes input from data, and the loop ends only when none remains.
        while (data.hasRemaining()) {
            result = sslEngine.wrap(data, buffer);
            switch (result.getStatus()) {
                case OK:
                    break;
                case BUFFER_OVERFLOW:
                    final ByteBuffer enlargedPacketBuffer = enlargePacketBuffer(buffer);
                    ((Buffer) buffer).flip();
                    buffer = enlargedPacketBuffer.put(buffer);
                    logger.info("encrypt buffer overflow occurred: enlargePacketBuffer()");
                    break;
                case BUFFER_UNDERFLOW:
                    logger.info("encrypt buffer underflow occurred");
                    throw new SSLException("Buffer underflow occurred after a wrap.");
                case CLOSED:
                    throw new IllegalStateException("SSLEngineResult result: Closed");
                default:
                    throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
            }
        }

        ((Buffer) buffer).flip();
        return buffer;
    }

    /**
     * Enlarges the {@link ByteBuffer} if the specified size is bigger than the current buffer's size.
     * Otherwise, double the size.
     * 
     * @param buffer that must be enlarged.
     * @param size of the buffer that may be enlarged.
     * @return a {@link ByteBuffer} that may be bigger.
     */
    protected ByteBuffer enlargeBuffer(ByteBuffer buffer, int size) {
        // Returns a new empty buffer, and the old contents are not copied. With capacity 1000 and
        // size 4000 the result holds 4000 bytes; with capacity 5000 it holds 10000.
        return size > buffer.capacity() ? ByteBuffer.allocate(size) : ByteBuffer.allocate(buffer.capacity() * 2);
    }

    protected ByteBuffer enlargePacketBuffer(ByteBuffer buffer) {
        return enlargeBuffer(buffer, sslEngine.getSession().getPacketBufferSize());
    }

    /**
     * @return the sslEngine
     */
    public SSLEngine getSslEngine() {
        return sslEngine;
    }
}
