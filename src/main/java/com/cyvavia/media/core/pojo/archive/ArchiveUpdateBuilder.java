/*
 * Collects archive changes one at a time through chained setters, then build() passes the current
 * values to a new ArchiveUpdate. Every field starts as null until its setter runs. The builder
 * keeps its state after build(), so later calls see earlier settings and each call returns a fresh
 * update.
 */
package com.cyvavia.media.core.pojo.archive;

import com.cyvavia.media.core.track.TrackList;

public class ArchiveUpdateBuilder {
  /**
   * Null here is passed to ArchiveUpdate unchanged.
   */
  protected TrackList trackList = null;
  private String description = null;
  protected Long startTimeMs = null;
  protected Long endTimeMs = null;
  protected Long retentionTimeMs = null;

  public ArchiveUpdate build() {
    return new ArchiveUpdate(
        trackList,
        description,
        startTimeMs,
        endTimeMs,
        retentionTimeMs);
  }

  public String getDescription() {
    return description;
  }

  public Long getEndTimeMs() {
    return endTimeMs;
  }

  public Long getRetentionTimeMs() {
    return retentionTimeMs;
  }

  public Long getStartTimeMs() {
    return startTimeMs;
  }

  public TrackList getTrackList() {
    return trackList;
  }

  public ArchiveUpdateBuilder setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * The primitive parameter is boxed on assignment, so once set the end time can't be set back to
   * null through this builder. setStartTimeMs works the same way.
   */
  public ArchiveUpdateBuilder setEndTimeMs(long endTimeMs) {
    this.endTimeMs = endTimeMs;
    return this;
  }

  /**
   * Takes a boxed Long, so unlike the start and end setters it can put null back.
   */
  public ArchiveUpdateBuilder setRetentionTimeMs(Long retentionTimeMs) {
    this.retentionTimeMs = retentionTimeMs;
    return this;
  }

  public ArchiveUpdateBuilder setStartTimeMs(long startTimeMs) {
    this.startTimeMs = startTimeMs;
    return this;
  }

  public ArchiveUpdateBuilder setTrackList(TrackList trackList) {
    this.trackList = trackList;
    return this;
  }
}
