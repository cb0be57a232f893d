/*
 * Creates Sample instances whose payload is random bytes seeded by the current time in
 * microseconds. Every sample is flagged as a key frame. The payload carries no header, so the
 * sample's own timestamp is the only record of the seed.
 */
package com.cyvavia.media.core.pojo.sample;

import com.cyvavia.media.util.system.SystemHelper;

import java.util.Random;

public class PseudoSample extends Sample {

  protected PseudoSample(long timestampUs, int flags, byte[] bytes) {
    super(timestampUs, flags, bytes);
  }

  protected PseudoSample(long id, long timestampUs, int flags, byte[] bytes) {
    super(id, timestampUs, flags, bytes);
  }

  public static PseudoSample create(int minSize, int maxSize) {
    return create(Sample.INVALID_ID, minSize, maxSize);
  }

  /**
   * The two-argument overload passes Sample.INVALID_ID here. For minSize 10 and maxSize 20,
   * nextInt(11) adds 0..10, giving a length of 10..20.
   */
  public static PseudoSample create(long id, int minSize, int maxSize) {
    // Create a random length buffer
    int len = minSize + new Random().nextInt((maxSize - minSize) + 1);

    // Use the current time to seed the random buffer
    Random random = new Random();
    // This one value is both the timestamp and the seed, so the bytes can be rebuilt from the
    // timestamp as long as zeroOffsetTimestamp has not changed it.
    long timestamp = SystemHelper.microTime();
    random.setSeed(timestamp);

    // Populate the buffer
    byte[] randomBytes = new byte[len];
    random.nextBytes(randomBytes);

    // Always flagged as a key frame, whatever the content.
    return new PseudoSample(id, timestamp, Sample.FLAG_KEY_FRAME, randomBytes);
  }
}
