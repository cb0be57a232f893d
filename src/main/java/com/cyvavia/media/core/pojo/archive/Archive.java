package com.cyvavia.media.core.pojo.archive;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.track.TrackList;

import java.util.concurrent.TimeUnit;

/**
 * Immutable snapshot of one archive; every field is set once in the constructor.
 */
public class Archive {

  public enum RetainState {
    TIMED,
    NEVER,
    FOREVER
  }

  /**
   * Retention values: 0 keeps nothing, -1 keeps forever, and positive values are a duration in
   * milliseconds.
   */
  public static final long NO_RENTENTION = 0;
  public static final long RETAIN_FOREVER = -1;
  /**
   * Three days, i.e. 3 × 86,400,000 = 259,200,000 ms.
   */
  public static final long DEFAULT_RETENTION_TIME = TimeUnit.DAYS.toMillis(3);
  public static final long INVALID_ID = -1;
  public static final long INVALID_START_TIME = -1;
  /**
   * Shares -1 with the recording marker, so an archive built with INVALID_END_TIME reports
   * isArchiving() as true.
   */
  public static final long INVALID_END_TIME = -1;

  private final long id;
  private final long streamId;
  private final String description;
  private final PlatformType platformType;
  protected final TrackList trackList;
  private final long startTimeMs;
  private final long endTimeMs;
  private final long retentionTimeMs;

  /**
   * Constructor for an Archive
   *
   * @param id The ID of the archive
   * @param streamId The ID of the parent stream
   * @param description The archive description
   * @param platformType The playback platform type
   * @param trackList The list of available track types for playback
   * @param startTimeMs The start playback time
   * @param endTimeMs The end playback time
   * @param retentionTimeMs The time to retain the archive
   */
  public Archive(
      long id,
      long streamId,
      String description,
      PlatformType platformType,
      TrackList trackList,
      long startTimeMs,
      long endTimeMs,
      long retentionTimeMs) {
    this.id = id;
    this.streamId = streamId;
    this.description = description;
    this.platformType = platformType;
    this.trackList = trackList;
    this.startTimeMs = startTimeMs;
    this.endTimeMs = endTimeMs;
    this.retentionTimeMs = retentionTimeMs;
  }

  /**
   * The archive's description.
   *
   * @return A descriptive string.
   */
  public String getDescription() {
    return description;
  }

  /**
   * The time the Archive ended.
   *
   * @return The time in milliseconds.
   */
  public long getEndTimeMs() {
    return endTimeMs;
  }

  /**
   * The archive ID.
   *
   * @return The ID of the Archive.
   */
  public long getId() {
    return id;
  }

  /**
   * The platform type where archive originated
   *
   * @return The platform type where archive originated
   */
  public PlatformType getPlatformType() {
    return platformType;
  }

  /**
   * Gets the record retention time in milliseconds.
   *
   * @return The retention time in milliseconds.
   */
  public long getRetentionTimeMs() {
    return retentionTimeMs;
  }

  /**
   * The time the Archive started.
   *
   * @return The time in milliseconds.
   */
  public long getStartTimeMs() {
    return startTimeMs;
  }

  /**
   * The stream ID.
   *
   * @return The ID of the owning Stream.
   */
  public long getStreamId() {
    return streamId;
  }

  /**
   * The track list for this archive.
   *
   * @return The available track list.
   */
  public TrackList getTrackList() {
    return trackList;
  }

  /**
   * An end time of exactly 0 makes both isArchived() and isArchiving() false.
   */
  public boolean isArchived() {
    // An end time greater than 0 means the archive has been completed.
    return endTimeMs > 0;
  }

  public boolean isArchiving() {
    // An end time of -1 means the archive is still being recorded.
    return endTimeMs == -1;
  }

  public boolean isRetainedForever() {
    return retentionTimeMs == RETAIN_FOREVER;
  }
}
