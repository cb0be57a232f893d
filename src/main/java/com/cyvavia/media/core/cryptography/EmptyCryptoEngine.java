package com.cyvavia.media.core.cryptography;

import java.nio.ByteBuffer;

/**
 * The EmptyCryptoEngine does not encrypt or decrypt the data provided.
 * 
 */
public class EmptyCryptoEngine extends CryptoEngine {
    /**
     * Returns the data stream unchanged.
     */
    @Override
    public ByteBuffer decrypt(ByteBuffer buffer) {
        // The caller gets back the same buffer object, so position and limit stay shared.
        return buffer;
    }

    /**
     * Returns the data stream unchanged.
     */
    @Override
    public ByteBuffer encrypt(ByteBuffer buffer) {
        return buffer;
    }
}
