/*
 * Remembers, for each registered track index, whether a key frame has been seen, so that samples
 * before the first key frame can be rejected. configure registers every track of one MIME type as
 * not found yet. process lets samples of unregistered tracks through, rejects registered tracks'
 * samples until a key frame arrives, and then records the track as found. The reset methods set
 * tracks back to not found, and the map is a ConcurrentHashMap.
 */
package com.cyvavia.media.core.track;

import com.cyvavia.media.core.pojo.sample.Sample;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyFrameFinder
{
    private static final Logger logger = Logger.getLogger(KeyFrameFinder.class.getName());

    protected Map<Integer, Boolean> map;

    public KeyFrameFinder()
    {
        map = new ConcurrentHashMap<Integer, Boolean>();
    }

    public void clear()
    {
        map.clear();
    }

    public void configure(TrackList trackList, String mimetype)
    {
        // These ids are zero-based positions in the TrackList, not the track-id format key.
        List<Integer> trackIds = trackList.findTrackIdsByMimeType(mimetype);

        // Clearing first means tracks from an earlier configure call are no longer filtered.
        map.clear();

        for (Integer trackId : trackIds)
        {
            // set the initial value of 'foundKeyFrame' as false.
            map.put(trackId, Boolean.FALSE);
        }
    }

    public boolean foundKeyFrame(int trackId)
    {
        boolean foundKeyFrame = false;

        Boolean value = map.get(trackId);
        if (value != null)
        {
            foundKeyFrame = value.booleanValue();
        }

        return foundKeyFrame;
    }

    public boolean process(int trackId, Sample sample)
    {
        boolean ok;

        // For registered track 0: a delta frame returns false, a key frame returns true and
        // records it, and every later sample, key frame or not, returns true.
        Boolean value = map.get(trackId);
        if (value != null)
        {
            ok = value.booleanValue();

            // if we haven't found a KeyFrame, then process further. 
            if (!ok)
            {
                ok = sample.isKeyFrame();

                // if a KeyFrame was found, then save as found for this track. 
                if (ok)
                {
                    map.put(trackId, ok);
                }
            }
        }
        else
        {
            // default to pass-thru untouched
            ok = true;
        }

        return ok;
    }

    public void reset()
    {
        for (Map.Entry<Integer, Boolean> entry : map.entrySet())
        {
            logger.log(Level.FINE, "Reset KeyFrameFinder");
            // ConcurrentHashMap entries write setValue through to the map, so every registered
            // track goes back to not found, and the message is logged once per track.
            entry.setValue(Boolean.FALSE);
        }
    }

    public void reset(int trackId)
    {
        // Only registered tracks are reset. An unknown id is not added, so its samples keep
        // passing through.
        if (map.containsKey(trackId))
        {
            logger.log(Level.FINE, "Reset KeyFrameFinder trackId = {0}", trackId);
            map.put(trackId, Boolean.FALSE);
        }
    }
}
