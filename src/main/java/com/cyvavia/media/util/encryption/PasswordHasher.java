/*
 * Derives password hashes with PBKDF2 and a random salt: a caller draws a salt with getNextSalt(),
 * stores it beside the output of hashPassword(), and later passes both to verifyPasswordHash(),
 * which re-derives the hash and compares it byte by byte.
 */
package com.cyvavia.media.util.encryption;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Password hasher using PBKDF2. */
public class PasswordHasher {

  // Cryptographically strong random source for salts
  private static final Random RANDOM = new SecureRandom();

  // Salt Length in bytes
  private static final int SALT_LENGTH = 16;
  // Iterations of PBKDF2
  private static final int ITERATIONS = 10000;
  // Key Length in bits
  private static final int KEY_LENGTH = 256;
  // Algorithm for password hashing
  private static final String PBKDF2WithHmacSHA1 = "PBKDF2WithHmacSHA1";
  private static final String PBKDF2WithHmacSHA512 = "PBKDF2WithHmacSHA512";

  public static byte[] getNextSalt() {
    byte[] salt = new byte[SALT_LENGTH];
    RANDOM.nextBytes(salt);
    return salt;
  }

  public static byte[] hashPassword(final char[] password, final byte[] salt) {
    // PBEKeySpec clones the password, so the caller's array is zeroed right away and holds no
    // password after this call, while the spec's copy is cleared in the finally block.
    PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH);
    Arrays.fill(password, Character.MIN_VALUE);
    try {
      SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2WithHmacSHA512);
      // With KEY_LENGTH of 256 bits the encoded result is 32 bytes.
      return skf.generateSecret(spec).getEncoded();
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      throw new AssertionError("Error while hashing a password: " + e.getMessage(), e);
    } finally {
      spec.clearPassword();
    }
  }

  public static boolean verifyPasswordHash(final char[] password, final byte[] salt,
                                           final byte[] expectedHash) {
    byte[] computedHash = hashPassword(password, salt);
    Arrays.fill(password, Character.MIN_VALUE);
    // Differing lengths return false before the loop, so a shorter expectedHash is never indexed
    // past its end.
    if (computedHash.length != expectedHash.length)
      return false;
    for (int i = 0; i < computedHash.length; i++) {
      if (computedHash[i] != expectedHash[i])
        return false;
    }
    return true;
  }
}
