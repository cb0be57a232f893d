package com.cyvavia.media.core.track;

public enum TrackStatus
{
    /**
     * fromOrdinal depends on this order (ENDED 0, LIVE 1, PAUSED 2); reordering changes what
     * stored ordinals mean.
     */
    ENDED, LIVE, PAUSED;

    public static TrackStatus fromOrdinal(int ordinal)
    {
        // Ordinals outside 0..2 throw ArrayIndexOutOfBoundsException.
        return values()[ordinal];
    }

    /**
     * Returns whether or not the track is ended.
     * 
     * @return true if the track is ended, false otherwise.
     */
    public boolean isEnded()
    {
        return this == ENDED;
    }

    /**
     * Returns whether or not the track is live.
     * 
     * @return true if the track is live, false otherwise.
     */
    public boolean isLive()
    {
        return this == LIVE;
    }

    /**
     * Returns whether or not the track is paused.
     * 
     * @return true if the track is paused, false otherwise.
     */
    public boolean isPaused()
    {
        return this == PAUSED;
    }
}
