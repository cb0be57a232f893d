package com.cyvavia.media.core.cryptography;

import java.nio.ByteBuffer;

/**
 * The CryptoEngine controls the encryption and decryption of data.
 * 
 */
public abstract class CryptoEngine {
    /**
     * Decrypts a block of data.
     * 
     * @param data to be decrypted.
     * @return the decrypted data.
     */
    public abstract ByteBuffer decrypt(ByteBuffer data);

    /**
     * Encrypts a block of data.
     * 
     * @param data to be encrypted.
     * @return the encrypted data.
     */
    public abstract ByteBuffer encrypt(ByteBuffer data);
}
