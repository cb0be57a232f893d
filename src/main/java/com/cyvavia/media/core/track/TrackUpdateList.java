package com.cyvavia.media.core.track;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class TrackUpdateList {
    
    protected List<TrackUpdate> trackUpdates = new ArrayList<>();

    /**
     * Pairs tracks by position and records an update only for tracks whose format or status
     * changed; a null field in an update means that part is unchanged. Returns null when the
     * counts differ, and an empty list when both lists are empty.
     */
    public static TrackUpdateList create(TrackList list1, TrackList list2) {
        final TrackUpdateList result = new TrackUpdateList();
        if (list1.size() != list2.size()) {
            return null;
        }
        final int trackCount = list1.size();        
        for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
            final Track track1 = list1.getTrack(trackIndex);
            final Track track2 = list2.getTrack(trackIndex);
            final AbstractMap map1 = track1.getFormat();
            TrackFormat format2 = track2.getFormat();
            if (map1.equals(format2)) {
                format2 = null;
            }
            final TrackStatus status1 = track1.getStatus();
            TrackStatus status2 = track2.getStatus();
            // Statuses are compared by identity, not equals().
            if (status1 == status2) {
                status2 = null;
            }
            if (format2 != null || status2 != null) {
                result.addTrackUpdate(new TrackUpdate(trackIndex, format2, status2));
            }
        }
        return result;
    }    
    
    public boolean addTrackUpdate(TrackUpdate trackUpdate) {
        return trackUpdates.add(trackUpdate);
    }
    
    public boolean containsFormatUpdate() {
        for (TrackUpdate trackUpdate : trackUpdates) {
            if (trackUpdate.getFormat() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean containsStatusUpdate() {
        for (TrackUpdate trackUpdate : trackUpdates) {
            if (trackUpdate.getStatus() != null) {
                return true;
            }
        }
        return false;
    }
   
    /**
     * The argument is a position in this list, not a track index. Updates exist only for changed
     * tracks, in ascending track order.
     */
    public TrackUpdate getTrackUpdate(int trackIndex) {
        return trackUpdates.get(trackIndex);
    }
}
