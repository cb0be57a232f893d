/*
 * Holds a stream's profile: its stream id, description, track list, telemetry, and the camera
 * address and login credentials. Unlike Stream it is mutable, and every field has a public getter
 * and setter. The setters replace values without any checks. The track list and telemetry are
 * stored as passed.
 */
package com.cyvavia.media.core.pojo.streamprofile;

import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;

/**
 * POJO representing a Stream Profile
 */
public class StreamProfile {
    protected long streamId;
    protected String description = "N/A";
    protected TrackList trackList = null;
    protected Telemetry telemetry = null;
    /**
     * These initial values, like the description and null defaults above, are overwritten by the
     * only constructor, which assigns every field from its arguments. None of them survives
     * construction.
     */
    protected String cameraUrl = "http://localhost/8080/some-camera";
    protected String cameraUsername = "admin";
    protected String cameraPassword = "password";

    /**
     * Passing null for the description or a camera field stores null, because the field defaults
     * are not used as fallbacks.
     */
    public StreamProfile(long streamId,
                             String description,
                             TrackList trackList,
                             Telemetry telemetry,
                             String cameraUrl,
                             String cameraUsername,
                             String cameraPassword) {
        this.streamId = streamId;
        this.description = description;
        this.trackList = trackList;
        this.telemetry = telemetry;
        this.cameraUrl = cameraUrl;
        this.cameraUsername = cameraUsername;
        this.cameraPassword = cameraPassword;
    }

    public String getCameraPassword() {
        return cameraPassword;
    }

    public String getCameraUrl() {
        return cameraUrl;
    }

    public String getCameraUsername() {
        return cameraUsername;
    }

    public String getDescription() {
        return description;
    }

    public long getStreamId() {
        return streamId;
    }

    public Telemetry getTelemetry() {
        return telemetry;
    }

    public TrackList getTrackList() {
        return trackList;
    }

    /**
     * The password is held and returned as a plain String.
     */
    public void setCameraPassword(String cameraPassword) {
        this.cameraPassword = cameraPassword;
    }

    public void setCameraUrl(String cameraUrl) {
        this.cameraUrl = cameraUrl;
    }

    public void setCameraUsername(String cameraUsername) {
        this.cameraUsername = cameraUsername;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStreamId(long streamId) {
        this.streamId = streamId;
    }

    public void setTelemetry(Telemetry telemetry) {
        this.telemetry = telemetry;
    }

    public void setTrackList(TrackList trackList) {
        this.trackList = trackList;
    }

}
