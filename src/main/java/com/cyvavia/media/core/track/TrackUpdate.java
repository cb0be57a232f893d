package com.cyvavia.media.core.track;

/**
 * The information stored for a track.
 */
public class TrackUpdate
{
    /**
     * Fixed snapshot of one track. The index is not updated when the list later shifts.
     */
    protected final TrackFormat format;
    protected final int index;
    protected final TrackStatus status;

    /**
     * Creates a new track update for a track.
     * 
     * @param index the zero-based index of the track.
     * @param format the format of the track.
     * @param status the current status of the track.
     */
    public TrackUpdate(int index, TrackFormat format, TrackStatus status)
    {
        this.index = index;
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
     * Returns the zero-based index of this track.
     * 
     * @return the zero-based index of this track.
     */
    public int getIndex()
    {
        return index;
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
}
