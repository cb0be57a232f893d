/*
 * Collects optional stream fields through chainable setters that each return this, then build
 * turns them into an immutable StreamUpdate. Every field starts null, so anything not set reaches
 * StreamUpdate as null. The getters let callers inspect what has been set so far.
 */
package com.cyvavia.media.core.pojo.stream;

import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;

/**
 * Builder for StreamUpdate objects
 */
public class StreamUpdateBuilder {
    protected String description = null;
    protected Long producerId = null;
    protected StreamStatus status = null;
    protected TrackList trackList = null;
    protected Telemetry telemetry = null;

    /**
     * Can be called repeatedly; each call makes a new StreamUpdate from the current values. Later
     * setter calls do not change updates already built, though those updates share the same
     * TrackList and Telemetry references.
     */
    public StreamUpdate build() {
        return new StreamUpdate(producerId, description, status, trackList, telemetry);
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

    public StreamUpdateBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Takes a primitive long that is boxed on assignment, so once this is called the builder
     * cannot set producerId back to null.
     */
    public StreamUpdateBuilder setProducerId(long producerId) {
        this.producerId = producerId;
        return this;
    }

    public StreamUpdateBuilder setStatus(StreamStatus status) {
        this.status = status;
        return this;
    }

    public StreamUpdateBuilder setTelemetry(Telemetry telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    public StreamUpdateBuilder setTrackList(TrackList trackList) {
        this.trackList = trackList;
        return this;
    }

}
