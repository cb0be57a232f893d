package com.cyvavia.media.core.track;

/**
 * Pairs a fixed format with a status that can change.
 */
public class Track
{
    /**
     * -1 can never be a zero-based index, so TrackList lookups return it when nothing matches.
     */
    public static final int INVALID_TRACK_ID = -1;

    protected final TrackFormat format;

    protected TrackStatus status;

    /**
     * Creates a new track with the specified track format, with a default track status, {@link TrackStatus#LIVE}.
     * 
     * @param format the specified track format to create a new track.
     */
    public Track(TrackFormat format)
    {
        this(format, TrackStatus.LIVE);
    }

    /**
     * Creates a new track with the specified track format and a specified track status.
     * 
     * @param format the specified track format to create a new track.
     * @param status the specified track status.
     */
    public Track(TrackFormat format, TrackStatus status)
    {
        this.format = format;
        this.status = status;
    }

    /**
     * Returns the track format for this track.
     * 
     * @return the track format for this track.
     */
    public TrackFormat getFormat()
    {
        return format;
    }

    /**
     * Returns the track status for this track.
     * 
     * @return the track status for this track.
     */
    public TrackStatus getStatus()
    {
        return status;
    }

    /**
     * Sets track status. Sets the track status for this track with the specified value.
     * 
     * @param status the specified track status.
     */
    public void setStatus(TrackStatus status)
    {
        this.status = status;
    }
}
