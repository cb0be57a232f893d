/*
 * Holds one media sample: an ID, a timestamp in microseconds, bit flags, the payload bytes and an
 * optional timeline. The shorter constructors chain to the five-argument one, with INVALID_ID as
 * the default ID and null as the default timeline. Flags are independent bits combined with OR and
 * tested with masks by the is* methods. Timestamp and flags can change after construction, through
 * zeroOffsetTimestamp and setFlags. The byte array and the timeline reference are fixed.
 */
package com.cyvavia.media.core.pojo.sample;

public class Sample {

  /**
   * Long.MIN_VALUE serves as a sentinel because it is far outside any real time or duration.
   */
  public static final long INVALID_DURATION = Long.MIN_VALUE;
  public static final long INVALID_ID = -1L;
  public static final long INVALID_TIMESTAMP = Long.MIN_VALUE;

  /**
   * Bits combine with OR; for example, FLAG_KEY_FRAME | FLAG_CODEC_CONFIG is 3, and both
   * isKeyFrame and isConfig then return true.
   */
  public static final int FLAG_KEY_FRAME = 1;
  public static final int FLAG_CODEC_CONFIG = 1 << 1; // 0x2
  public static final int FLAG_END_OF_STREAM = 1 << 2; // 0x4
  public static final int FLAG_PARTIAL_FRAME = 1 << 3; // 0x8

  private final long id;
  private long timestampUs;
  private int flags;
  private final byte[] bytes;
  private final SampleTimeline timeline;

  public Sample(long timestampUs, int flags, byte[] bytes) {
    this(INVALID_ID, timestampUs, flags, bytes, null);
  }

  public Sample(long timestampUs, int flags, byte[] bytes, SampleTimeline timeline) {
    this(INVALID_ID, timestampUs, flags, bytes, timeline);
  }

  public Sample(long id, long timestampUs, int flags, byte[] bytes) {
    this(id, timestampUs, flags, bytes, null);
  }

  public Sample(long id, long timestampUs, int flags, byte[] bytes, SampleTimeline timeline) {
    this.id = id;
    this.timestampUs = timestampUs;
    this.flags = flags;
    this.bytes = bytes;
    this.timeline = timeline;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public int getFlags() {
    return flags;
  }

  public long getId() {
    return id;
  }

  public SampleTimeline getTimeline() {
    return timeline;
  }

  public long getTimestampUs() {
    return timestampUs;
  }

  public boolean isConfig() {
    return (flags & FLAG_CODEC_CONFIG) != 0;
  }

  public boolean isEndOfStream() {
    return (flags & FLAG_END_OF_STREAM) != 0;
  }

  public boolean isKeyFrame() {
    return (flags & FLAG_KEY_FRAME) != 0;
  }

  public boolean isPartialFrame() {
    return (flags & FLAG_PARTIAL_FRAME) != 0;
  }

  /**
   * Replaces every bit at once; to add one flag, pass getFlags() OR'd with it.
   */
  public void setFlags(int flags) {
    this.flags = flags;
  }

  /**
   * Shifts the timestamp back by offsetUs and clamps at zero. With timestamp 5000, offset 2000
   * gives 3000, and offset 7000 gives 0.
   */
  public void zeroOffsetTimestamp(long offsetUs) {
    timestampUs = Math.max(0, timestampUs - offsetUs);
  }
}
