/*
 * Carries a set of archive changes in final fields that are fixed once the constructor runs. The
 * three time values are boxed Long, so each may hold null when it was never set.
 * ArchiveUpdateBuilder.build() fills all five fields, and the getters hand back the stored
 * references unchanged.
 */
package com.cyvavia.media.core.pojo.archive;

import com.cyvavia.media.core.track.TrackList;

public class ArchiveUpdate {

  protected final TrackList trackList;
  private final String description;
  protected final Long startTime;
  protected final Long endTime;
  /**
   * The builder names the time fields in milliseconds (startTimeMs, endTimeMs, retentionTimeMs)
   * and passes them here in that unit.
   */
  protected final Long retentionTime;

  public ArchiveUpdate(
      TrackList trackList,
      String description,
      Long startTime,
      Long endTime,
      Long retentionTime) {
    this.trackList = trackList;
    this.description = description;
    this.startTime = startTime;
    this.endTime = endTime;
    this.retentionTime = retentionTime;
  }

  public String getDescription() {
    return description;
  }

  public Long getEndTime() {
    return endTime;
  }

  public Long getRetentionTime() {
    return retentionTime;
  }

  public Long getStartTime() {
    return startTime;
  }

  public TrackList getTrackList() {
    return trackList;
  }
}
