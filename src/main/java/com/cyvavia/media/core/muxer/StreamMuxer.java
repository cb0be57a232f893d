/*
 * Checks samples written for the tracks of one outgoing stream and forwards them, moving between
 * STOPPED, STARTED and RELEASED. Tracks are added only while STOPPED; each gets an id from the
 * track list and a timestamp slot holding INVALID_PRESENTATION_TIMESTAMP. writeSample() needs
 * STARTED, rejects per-track timestamps that go backwards and passes samples of LIVE tracks to
 * onSampleWritten(). stop() clears tracks, timestamps and the active count, so tracks must be
 * added again before the next start().
 */
package com.cyvavia.media.core.muxer;

import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.track.Track;
import com.cyvavia.media.core.track.TrackFormat;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.core.track.TrackStatus;

import java.util.ArrayList;

/**
 * This class hold the logic of an individual stream multiplexing.
 */
public class StreamMuxer {

    public enum State {
        RELEASED, STARTED, STOPPED
    }

    public static class Callback {
        public void onReleased(StreamMuxer streamMuxer) {
        }
        public void onSampleWritten(StreamMuxer streamMuxer, int trackId, Sample sample) {
        }
        public void onStarted(StreamMuxer streamMuxer) {
        }
        public void onStopped(StreamMuxer streamMuxer) {
        }
        public void onTrackAdded(StreamMuxer streamMuxer, TrackFormat format, int trackId) {
        }
        public void onTrackEnded(StreamMuxer streamMuxer, int trackId) {
        }
        public void onTrackPaused(StreamMuxer streamMuxer, int trackId) {
        }
        public void onTrackResumed(StreamMuxer streamMuxer, int trackId) {
        }
    }
    
    /**
     * Marks a track slot that has seen no sample yet.
     */
    public static final Long INVALID_PRESENTATION_TIMESTAMP = -1L;

    protected final Callback callback;
    protected int activeTrackCount = 0;
    protected State state = State.STOPPED;
    protected final TrackList trackList = new TrackList();
    /**
     * One entry per addTrack() call, read and updated by track id in verifySample().
     */
    protected ArrayList<Long> previousTimestamps = new ArrayList<>();

    public StreamMuxer(Callback callback) {
        this.callback = callback;
    }

    /**
     * Only while STOPPED; the new track counts as active and starts with no previous timestamp.
     */
    public synchronized int addTrack(TrackFormat trackFormat) {
        verifyState(State.STOPPED);
        Track track = new Track(trackFormat);
        int trackId = trackList.addTrack(track);
        ++activeTrackCount;
        previousTimestamps.add(INVALID_PRESENTATION_TIMESTAMP);
        callback.onTrackAdded(this, trackFormat, trackId);
        return trackId;
    }

    /**
     * Returns the count before decrementing: with 2 active tracks it returns 2 and leaves 1.
     */
    public synchronized int endTrack(int trackId) {
        int count = activeTrackCount--;
        callback.onTrackEnded(this, trackId);
        return count;
    }

    public synchronized int getActiveTrackCount() {
        return activeTrackCount;
    }

    public State getState() {
        return state;
    }

    public TrackList getTrackList() {
        return trackList;
    }

    public boolean isTrackPaused(int trackId) {
        return trackList.isTrackPaused(trackId);
    }

    public void pauseTrack(int trackId) {
        trackList.pauseTrack(trackId);
        callback.onTrackPaused(this, trackId);
    }

    public void release() {
        state = State.RELEASED;
        callback.onReleased(this);
    }

    public void resumeTrack(int trackId) {
        trackList.resumeTrack(trackId);
        callback.onTrackResumed(this, trackId);
    }

    public void start() {
        verifyState(State.STOPPED);
        state = State.STARTED;
        callback.onStarted(this);
    }

    public void stop() {
        verifyState(State.STARTED);
        // Every track is dropped, so the next session begins with no tracks.
        activeTrackCount = 0;
        state = State.STOPPED;
        previousTimestamps.clear();
        trackList.clear();
        callback.onStopped(this);
    }

    /**
     * Per track, timestamps must not decrease, and equal values pass. With the slot at -1, a first
     * sample at 500 is stored; a next sample at 400 is below 500 and throws, while 500 or more is
     * stored.
     */
    protected void verifySample(int trackId, Sample sample) {
        long lastTimestampUs = previousTimestamps.get(trackId);
        long timestampUs = sample.getTimestampUs();

        if (lastTimestampUs == INVALID_PRESENTATION_TIMESTAMP) {
            previousTimestamps.set(trackId, timestampUs);
        }

        if (timestampUs < lastTimestampUs) {
            throw new IllegalStateException("timestampUs < lastTimestampUs for track" + trackId);
        }
        previousTimestamps.set(trackId, timestampUs);
    }

    protected void verifyState(State expected) {
        if (state != expected) {
            throw new IllegalStateException("StreamMuxer state: " + state.toString());
        }
    }

    public void writeSample(int trackId, Sample sample) {
        verifyState(State.STARTED);
        verifySample(trackId, sample);
        TrackStatus trackStatus = trackList.getTrack(trackId).getStatus();
        // A status other than LIVE or ENDED drops the sample without a callback, though its
        // timestamp was already recorded above.
        switch (trackStatus) {
            case ENDED:
                throw new IllegalStateException("Sample written after Track was ended, trackId = " + trackId);
            case LIVE:
                callback.onSampleWritten(this, trackId, sample);
                break;
            default:
                break;
        }
    }
}
