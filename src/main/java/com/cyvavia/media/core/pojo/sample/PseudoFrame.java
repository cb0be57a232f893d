/*
 * Builds test payloads whose content can be checked by regenerating it from a stored seed. The
 * serialized layout is three longs, id, timestamp and seed (24 bytes), followed by the random
 * bytes. createPseudoFrame fills the bytes from a Random seeded with the seed, and toBytes writes
 * the layout. fromBytes reads it back, and verify regenerates bytes of the same length from the
 * seed and compares them. toBytes reuses one output stream per instance, so calls on one frame
 * must not overlap.
 */
package com.cyvavia.media.core.pojo.sample;

import com.cyvavia.media.util.io.DataArrayOutputStream;
import com.cyvavia.media.util.nio.BigEndianByteBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PseudoFrame {

  public static final long INVALID_ID = -1L;
  private static final Logger logger = Logger.getLogger(PseudoFrame.class.getName());

  /**
   * Length comes from an unseeded Random and varies between calls, but content depends only on the
   * seed. For example, minSize 100 and maxSize 1000 give nextInt(901), so a length from 100 to
   * 1000. If maxSize is below minSize, nextInt throws IllegalArgumentException.
   */
  public static PseudoFrame createPseudoFrame(
    long id, long timestamp, long seed, int minSize, int maxSize) {
    // Create a random length buffer
    int len = minSize + new Random().nextInt((maxSize - minSize) + 1);

    // The same seed always yields the same byte sequence for a given length, which is what verify
    // relies on.
    Random random = new Random();
    random.setSeed(seed);
    byte[] randomBytes = new byte[len];
    random.nextBytes(randomBytes);
    return new PseudoFrame(id, timestamp, seed, randomBytes);
  }

  /**
   * Reads fields in the order toBytes writes them. Input shorter than 24 bytes makes getLong throw
   * BufferUnderflowException.
   */
  public static PseudoFrame fromBytes(byte[] bytes) {
    ByteBuffer bb = BigEndianByteBuffer.wrap(bytes);

    long id = bb.getLong();
    long timestamp = bb.getLong();
    long randomSeed = bb.getLong();
    // Everything after the 24-byte header becomes the payload; for example, a 524-byte input gives
    // 500 random bytes.
    byte[] randomBytes = new byte[bb.remaining()];
    bb.get(randomBytes);

    return new PseudoFrame(id, timestamp, randomSeed, randomBytes);
  }

  /**
   * Shared by every toBytes call on this frame and emptied after each one.
   */
  protected final DataArrayOutputStream daos = new DataArrayOutputStream();

  protected final long id;
  protected long timestampUs;
  protected long seed;
  protected byte[] randomBytes;

  public PseudoFrame(long id, long timestampUs, long seed, byte[] randomBytes) {
    this.id = id;
    this.timestampUs = timestampUs;
    this.seed = seed;
    this.randomBytes = randomBytes;
  }

  public long getId() {
    return id;
  }

  public byte[] getRandomBytes() {
    return randomBytes;
  }

  public long getSeed() {
    return seed;
  }

  public long getTimestampUs() {
    return timestampUs;
  }

  /**
   * Returns null if writing throws IOException; the error is logged instead of propagated.
   */
  public byte[] toBytes() {
    byte[] bytes = null;
    try {
      try {

        daos.writeLong(id);
        daos.writeLong(timestampUs);
        daos.writeLong(seed);
        daos.write(randomBytes);

        bytes = daos.toByteArray();
      } catch (IOException e) {
        logger.log(Level.SEVERE, null, e);
      }
    } finally {
      // Runs even after a failure, so the next call starts from an empty stream instead of
      // appending to old bytes.
      daos.reset();
    }
    return bytes;
  }

  /**
   * Regenerates as many bytes as are stored, from the stored seed. Any changed byte, or a seed
   * that doesn't match, makes the arrays differ and returns false.
   */
  public boolean verify() {
    Random random = new Random();
    random.setSeed(seed);
    byte[] pseudoRandom = new byte[this.randomBytes.length];
    random.nextBytes(pseudoRandom);
    return Arrays.equals(randomBytes, pseudoRandom);
  }
}
