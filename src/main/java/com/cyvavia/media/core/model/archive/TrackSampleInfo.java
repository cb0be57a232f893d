/*
 * Mutable holder for one track's current sample id and last sample id, which TrackSampleInfoMap
 * steps through.
 */
package com.cyvavia.media.core.model.archive;

public class TrackSampleInfo {

    /**
     * The only constructor overwrites both initializers, so every instance starts with the ids it
     * was given.
     */
    protected long currentTrackSampleId = 0;
    protected long lastTrackSampleId = ArchiveModel.INVALID_TRACK_SAMPLE_ID;

    public TrackSampleInfo(long currentTrackSampleId, long lastTrackSampleId) {
        this.currentTrackSampleId = currentTrackSampleId;
        this.lastTrackSampleId = lastTrackSampleId;
    }

    public long getCurrentTrackSampleId() {
        return currentTrackSampleId;
    }

    public long getLastTrackSampleId() {
        return lastTrackSampleId;
    }

    public void setCurrentTrackSampleId(long currentTrackSampleId) {
        this.currentTrackSampleId = currentTrackSampleId;
    }

    public void setLastTrackSampleId(long lastTrackSampleId) {
        this.lastTrackSampleId = lastTrackSampleId;
    }
}
