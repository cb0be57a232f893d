/*
 * Carries the fields for changing a stream, with no stream id of its own. StreamUpdateBuilder
 * builds it and passes null for every field the caller never set. All fields are final and are
 * exposed only through getters.
 */
package com.cyvavia.media.core.pojo.stream;

import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;

/**
 * Data for updating a Stream
 */
public class StreamUpdate {
    protected final TrackList trackList;
    protected final StreamStatus status;
    /**
     * This is a boxed Long, unlike the primitive in Stream, so an unset producer id can be held as
     * null. getProducerId can therefore return null, and unboxing that result would throw.
     */
    protected final Long producerId;
    protected final String description;
    private final Telemetry telemetry;

    public StreamUpdate(Long producerId,
                        String description,
                        StreamStatus status,
                        TrackList trackList,
                        Telemetry telemetry) {

        this.producerId = producerId;
        this.description = description;
        this.status = status;
        this.trackList = trackList;
        this.telemetry = telemetry;
    }

    public String getDescription() {
        return description;
    }

    public Long getProducerId() {
        return producerId;
    }

    public StreamStatus getStatus() {
        return status;
    }

    public Telemetry getTelemetry() {
        return telemetry;
    }

    public TrackList getTrackList() {
        return trackList;
    }

}
