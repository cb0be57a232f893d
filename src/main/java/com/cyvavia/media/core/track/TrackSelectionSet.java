/*
 * Holds the set of selected track ids. selectTrack and deselectTrack return whether membership
 * changed, so selecting a track twice returns false the second time.
 */
package com.cyvavia.media.core.track;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TrackSelectionSet
{
    protected Set<Integer> set;

    public TrackSelectionSet()
    {
        // A copy-on-write set copies its contents on every change but reads without locking, which
        // suits frequent checks and rare selection changes.
        set = new CopyOnWriteArraySet<Integer>();
    }

    public void clear()
    {
        set.clear();
    }

    public int countSelectedTracks()
    {
        return set.size();
    }

    public boolean deselectTrack(int trackId)
    {
        return set.remove(trackId);
    }

    public boolean isTrackSelected(int trackId)
    {
        return set.contains(trackId);
    }

    public boolean selectTrack(int trackId)
    {
        return set.add(trackId);
    }
}
