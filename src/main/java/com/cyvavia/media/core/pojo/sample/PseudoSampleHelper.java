/*
 * Wraps a serialized PseudoFrame in a key-frame Sample and later parses it back to check the
 * payload. The default payload size is 100 to 1000 random bytes. The current microsecond time
 * serves as the frame's timestamp and seed, and as the sample's timestamp.
 */
package com.cyvavia.media.core.pojo.sample;

import com.cyvavia.media.util.system.SystemHelper;

public class PseudoSampleHelper {

  public static Sample createPseudoSample() {
    return createPseudoSample(100, 1000);
  }

  public static Sample createPseudoSample(int minSize, int maxSize) {
    long id = PseudoFrame.INVALID_ID;
    long timestamp = SystemHelper.microTime();
    // The id is INVALID_ID for both the frame and the sample, and the timestamp is reused as the
    // seed.
    return createPseudoSample(id, timestamp, PseudoFrame.createPseudoFrame(id, timestamp, timestamp, minSize, maxSize));
  }

  public static Sample createPseudoSample(long id, long timestamp, PseudoFrame pseudoFrame) {
    byte[] bytes = pseudoFrame.toBytes();
    // The sample's bytes are the full frame layout, including the 24-byte header.
    return new Sample(id, timestamp, Sample.FLAG_KEY_FRAME, bytes);
  }

  public static boolean verifyPseudoSample(Sample sample) {
    // The sample's bytes must follow the PseudoFrame layout, or parsing fails or verify returns
    // false.
    PseudoFrame pseudoFrame = PseudoFrame.fromBytes(sample.getBytes());
    return pseudoFrame.verify();
  }
}
