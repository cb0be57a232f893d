/*
 * Keeps a per-track cursor over sample ids, keyed by int track id. A track must be registered with
 * putTrackSampleInfo first, because every getter and setter dereferences the map entry and throws
 * NullPointerException for an unknown or cleared id.
 */
package com.cyvavia.media.core.model.archive;

import java.util.HashMap;
import java.util.Map;

public class TrackSampleInfoMap {
    Map<Integer,TrackSampleInfo> map = new HashMap<>();

    public void clear() {
        map.clear();
    }

    public long getCurrentTrackSampleId(int trackId) {
        return map.get(trackId).getCurrentTrackSampleId();
    }

    public long getLastTrackSampleId(int trackId) {
        return map.get(trackId).getLastTrackSampleId();
    }

    /**
     * Returns the current id and advances it, or returns the invalid id without advancing once
     * current is no longer below last. For example, with current 3 and last 5, calls yield 3, then
     * 4, then the invalid id on every later call.
     */
    public long getNextTrackSampleId(int trackId) {
        TrackSampleInfo info = map.get(trackId);
        long current = info.getCurrentTrackSampleId();
        if (current < info.getLastTrackSampleId()) {
            info.setCurrentTrackSampleId(current + 1);
        } else {
            current = ArchiveModel.INVALID_TRACK_SAMPLE_ID;
        }
        return current;
    }

    /**
     * Replaces any entry for the track and returns the previous one, or null if there was none.
     */
    public TrackSampleInfo putTrackSampleInfo(int trackId, long currentTrackSampleId, long lastTrackSampleId) {
        TrackSampleInfo info = new TrackSampleInfo(currentTrackSampleId,lastTrackSampleId);
        return map.put(trackId,info);
    }

    public boolean setCurrentTrackSampleId(int trackId, int currentTrackSampleId) {
        TrackSampleInfo info = map.get(trackId);
        info.setCurrentTrackSampleId(currentTrackSampleId);
        return true;
    }

    public boolean setLastTrackSampleId(int trackId, int lastTrackSampleId) {
        TrackSampleInfo info = map.get(trackId);
        info.setLastTrackSampleId(lastTrackSampleId);
        return true;
    }
}
