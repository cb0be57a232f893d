/*
 * Compares two track lists position by position and records what changed. For each index, create
 * keeps the new format only if it is not equal to the old one and the new status only if it
 * differs. It adds a TrackUpdate when either survives, so a null field in an update means that
 * part did not change. The contains queries then scan the collected updates for a non-null format
 * or status.
 */
package com.cyvavia.media.core.track;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class TrackUpdateList {
    
    protected List<TrackUpdate> trackUpdates = new ArrayList<>();

    public static TrackUpdateList create(TrackList oldList, TrackList newList) {
        final TrackUpdateList result = new TrackUpdateList();
        // Lists of different lengths cannot be paired by index, so null is returned rather than an
        // empty update list.
        if (oldList.size() != newList.size()) {
            return null;
        }
        final int trackCount = oldList.size();        
        for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
            final Track oldTrack = oldList.getTrack(trackIndex);
            final Track newTrack = newList.getTrack(trackIndex);
            final AbstractMap oldFormat = oldTrack.getFormat();
            TrackFormat newFormat = newTrack.getFormat();
            // Nulling an unchanged value lets the check at the end skip tracks where neither
            // format nor status moved.
            if (oldFormat.equals(newFormat)) {
                newFormat = null;
            }
            final TrackStatus oldStatus = oldTrack.getStatus();
            TrackStatus newStatus = newTrack.getStatus();
            if (oldStatus == newStatus) {
                newStatus = null;
            }
            if (newFormat != null || newStatus != null) {
                result.addTrackUpdate(new TrackUpdate(trackIndex, newFormat, newStatus));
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
     * The argument is a position in the update list, not a track number; if only track 3 changed,
     * its update sits at position 0.
     */
    public TrackUpdate getTrackUpdate(int trackIndex) {
        return trackUpdates.get(trackIndex);
    }
}
