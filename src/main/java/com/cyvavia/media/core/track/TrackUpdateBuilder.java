package com.cyvavia.media.core.track;

/**
 * Used to create immutable {@link TrackUpdate} objects.
 */
public class TrackUpdateBuilder
{
    /**
     * Both fields start null, and build() passes them as they are. The index is given at build
     * time, so one builder can produce updates for several tracks.
     */
    protected TrackFormat format;
    protected TrackStatus status;

    public TrackUpdateBuilder()
    {
        this.format = null;
        this.status = null;
    }

    /**
     * Returns a new track update built from the current state of this builder.
     * 
     * @param index the zero-based index of the track.
     * @return a new track update built from the current state of this builder.
     */
    public TrackUpdate build(int index)
    {
        // Updates built from the same state share the same format reference.
        return new TrackUpdate(index, format, status);
    }

    /**
     * @return the format.
     */
    public TrackFormat getFormat()
    {
        return format;
    }

    /**
     * @return the status.
     */
    public TrackStatus getStatus()
    {
        return status;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(TrackFormat format)
    {
        this.format = format;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(TrackStatus status)
    {
        this.status = status;
    }
}
