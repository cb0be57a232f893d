/*
 * Buffers samples for each track of one stream between a writer and per-track readers, moving
 * through IDLE, INITIALIZED, STARTED, STOPPED and RELEASED. configure() builds one bounded queue
 * per track index, selectTrack() picks tracks, and start() sizes a latch by the selected tracks
 * not yet ended. writeSample() queues samples that pass the key frame finder without blocking, and
 * readSample() takes them from the track's queue. stop() empties every queue, puts one
 * end-of-stream sample in each, and waits until endTrack() has counted the latch down once per
 * counted track.
 */
package com.cyvavia.media.core.muxer;

import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.track.KeyFrameFinder;
import com.cyvavia.media.core.track.Track;
import com.cyvavia.media.core.track.TrackFormat;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.core.track.TrackSelectionSet;
import com.cyvavia.media.core.track.TrackStatus;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * This class hold the logic of an individual stream deMultiplexing.
 */
public class StreamDemuxer {

    private static final Logger logger = java.util.logging.Logger.getLogger(StreamDemuxer.class.getName());

    public enum State {
        IDLE, INITIALIZED, STARTED, STOPPED, RELEASED
    }

    /**
     * Every hook is an empty method, so a subclass overrides only the events it needs.
     */
    public static class Callback {
        
        public void onInitialized(StreamDemuxer streamDemuxer) {
        }

        public void onReleased(StreamDemuxer streamDemuxer) {
        }

        public void onSampleRead(StreamDemuxer streamDemuxer, int trackId, Sample sample) {
        }

        public void onSampleWritten(StreamDemuxer streamDemuxer, int trackId, Sample sample) {
        }

        public void onStarted(StreamDemuxer streamDemuxer) {
        }

        public void onStopped(StreamDemuxer streamDemuxer) {
        }

        public void onTrackEnded(StreamDemuxer streamDemuxer, int trackId) {
        }
    }

    /**
     * Per-track queue size; once 30 samples wait unread, writeSample() drops new ones rather than
     * block.
     */
    private static final int CAPACITY = 30;

    protected final Callback callback;
    protected TrackList trackList;
    protected final KeyFrameFinder keyFrameFinder = new KeyFrameFinder();
    protected State state = State.IDLE;
    /**
     * Created by start() with one count per selected, not-ended track; endTrack() and stop() rely
     * on start() having run first.
     */
    protected CountDownLatch stopLatch = null;
    protected final TrackSelectionSet trackSelectionSet = new TrackSelectionSet();
    /**
     * Keyed by track index from 0 to size-1; the queues are shared by writeSample(), readSample()
     * and stop().
     */
    protected final Map<Integer, BlockingQueue<Sample>> trackQueues = new ConcurrentHashMap<>();

    public StreamDemuxer(Callback callback) {
        this.callback = callback;
    }

    /**
     * Only from IDLE. The key frame finder is set up for AVC video on this track list before any
     * queue is created.
     */
    public void configure(TrackList trackList) {
        verifyState(State.IDLE);
        keyFrameFinder.configure(trackList, TrackFormat.MIMETYPE_VIDEO_AVC);
        this.trackList = trackList;

        int trackCount = trackList.size();
        // Old queues are not removed here: ids 0 to size-1 get fresh queues, but entries with
        // higher ids stay in the map.
        if (!trackQueues.isEmpty()) {
            logger.warning("StreamDemuxer.configure() called when the old trackQueues map has not been cleared.");
        }
        for (int trackId = 0; trackId < trackCount; ++trackId) {
            BlockingQueue<Sample> blockingQueue = new ArrayBlockingQueue<>(CAPACITY);
            trackQueues.put(trackId, blockingQueue);
        }

        state = State.INITIALIZED;
        callback.onInitialized(this);
    }

    /**
     * Counts tracks that are both selected and not ended; four tracks with 0, 1 and 3 selected and
     * track 1 ended give 2. Needs INITIALIZED or STARTED, because isTrackSelected() checks the
     * state.
     */
    protected int countSelectedTracksNotEnded() {
        int trackCount = trackList.size();
        int count = 0;
        for (int trackId = 0; trackId < trackCount; ++trackId) {
            TrackStatus trackStatus = trackList.getTrackStatus(trackId);
            if (!isTrackSelected(trackId) || trackStatus.isEnded()) {
                // No need to include an ended or not selected track in our stopLatch count;
                continue;
            }
            ++count;
        }
        return count;
    }

    /**
     * Empty payload, timestamp 0 and only the end-of-stream flag; a new sample is built for each
     * queue.
     */
    protected Sample createEndOfStreamSample() {
        byte[] data = new byte[0];
        return new Sample(0L, Sample.FLAG_END_OF_STREAM, data);
    }

    public void deselectTrack(int trackId) {
        verifyStateInitializedOrStarted();
        trackSelectionSet.deselectTrack(trackId);
    }

    /**
     * Each call counts the stop latch down once, and stop() stays blocked until the calls match
     * the count start() took. It throws if the track list already marks the track ended.
     */
    public void endTrack(int trackId) {
        verifyIsNotTrackEnded(trackId);
        callback.onTrackEnded(this, trackId);
        logger.info("counting down on demuxer latch, trackId = " + trackId);
        stopLatch.countDown();
    }

    public State getState() {
        return state;
    }

    public TrackList getTrackList() {
        return trackList;
    }

    public boolean isTrackSelected(int trackId) {
        verifyStateInitializedOrStarted();
        return trackSelectionSet.isTrackSelected(trackId);
    }

    /**
     * Blocks until a sample is queued for the track; after stop() begins, that is the
     * end-of-stream sample.
     */
    public Sample readSample(int trackId) throws InterruptedException {
        verifyStateNot(State.RELEASED);
        Sample sample = trackQueues.get(trackId).take();
        callback.onSampleRead(this, trackId, sample);
        return sample;
    }

    /**
     * Waits at most timeoutMs; on timeout poll() returns null, and that null is passed to
     * onSampleRead() and returned to the caller.
     */
    public Sample readSample(int trackId, long timeoutMs) throws InterruptedException {
        verifyStateNot(State.RELEASED);
        Sample sample = trackQueues.get(trackId).poll(timeoutMs, TimeUnit.MILLISECONDS);
        callback.onSampleRead(this, trackId, sample);
        return sample;
    }

    /**
     * Drops selection, queues and track list and enters RELEASED; unlike reset(), the key frame
     * finder is not cleared.
     */
    public void release() {
        trackSelectionSet.clear();
        trackQueues.clear();
        trackList = null;
        state = State.RELEASED;
        callback.onReleased(this);
    }

    /**
     * Returns to IDLE so configure() can run again; unlike release(), it clears the key frame
     * finder and fires no callback.
     */
    public void reset() {
        keyFrameFinder.clear();
        trackSelectionSet.clear();
        trackQueues.clear();
        trackList = null;
        state = State.IDLE;
    }

    public void selectTrack(int trackId) {
        verifyStateInitializedOrStarted();
        verifyTrackId(trackId);
        trackSelectionSet.selectTrack(trackId);
    }

    /**
     * Only from INITIALIZED. The latch count is fixed here, so tracks selected later while STARTED
     * are not counted.
     */
    public void start() {
        verifyState(State.INITIALIZED);
        int trackCount = countSelectedTracksNotEnded();
        stopLatch = new CountDownLatch(trackCount);
        state = State.STARTED;
        callback.onStarted(this);
    }

    /**
     * Does nothing unless STARTED.
     */
    public void stop() {
        if (state == State.STARTED) {
            try {
                // Queued samples are discarded so the next sample readers take is the
                // end-of-stream one.
                for (Map.Entry<Integer, BlockingQueue<Sample>> entry : trackQueues.entrySet()) {
                    BlockingQueue<Sample> queue = entry.getValue();
                    queue.clear();
                }
                writeAllTracksEndOfStream();
                logger.info("streamDemuxer.stop() latch has been initiated");
                // Blocks until endTrack() has counted down once for each track start() counted;
                // with a count of zero it returns at once.
                stopLatch.await();
                keyFrameFinder.reset();
                logger.info("streamDemuxer.stop() latch has been released");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            state = State.STOPPED;
            callback.onStopped(this);
        }
    }

    public void verifyIsNotTrackEnded(int trackId) {
        if (trackList.isTrackEnded(trackId)) {
            throw new IllegalArgumentException("Track is already ended, trackId: " + trackId);
        }
    }

    protected void verifyIsTrackSelected(int trackId) {
        if (!isTrackSelected(trackId)) {
            throw new IllegalArgumentException("Track not selected, trackId: " + trackId);
        }
    }

    protected void verifyState(State expected) {
        if (state != expected) {
            throw new IllegalStateException("StreamDemuxer current state: " + state + ", expected state is: " + expected);
        }
    }

    protected void verifyStateInitializedOrStarted() {
        if (state != State.INITIALIZED && state != State.STARTED) {
            throw new IllegalStateException("StreamDemuxer state: " + state + " is not " + State.INITIALIZED + " or" + State.STARTED);
        }
    }

    protected void verifyStateNot(State invalid) {
        if (state == invalid) {
            throw new IllegalStateException("StreamDemuxer state: " + state + " is not " + invalid);
        }
    }

    /**
     * Only the INVALID_TRACK_ID value is rejected; every other id passes.
     */
    protected void verifyTrackId(int trackId) {
        if (trackId == Track.INVALID_TRACK_ID) {
            throw new IllegalArgumentException("Invalid trackId: " + trackId);
        }
    }

    /**
     * Clearing before put() frees room in each bounded queue, so put() waits for space only if a
     * writer refills the queue in between.
     */
    protected void writeAllTracksEndOfStream() throws InterruptedException {
        for (Map.Entry<Integer, BlockingQueue<Sample>> entry : trackQueues.entrySet()) {
            Integer trackId = entry.getKey();
            BlockingQueue<Sample> queue = entry.getValue();
            Sample sample = createEndOfStreamSample();
            queue.clear();
            queue.put(sample);
        }
    }

    /**
     * Accepts a sample only in STARTED, only for a selected track, and only when the key frame
     * finder's process() returns true. offer() never blocks: with 30 samples already queued, the
     * sample is dropped and false is returned. onSampleWritten() fires only for queued samples.
     */
    public boolean writeSample(int trackId, Sample sample) {
        verifyState(State.STARTED);
        if (isTrackSelected(trackId) && keyFrameFinder.process(trackId, sample)) {
            BlockingQueue<Sample> queue = trackQueues.get(trackId);
            boolean success = queue.offer(sample);
            if (!success) {
                if (sample.isKeyFrame()) {
                    // A key frame was dropped, so the finder starts over for this track.
                    keyFrameFinder.reset(trackId);
                }
            }
            if (success) {
                callback.onSampleWritten(this, trackId, sample);
                return true;
            }
            return false;
        }
        return false;
    }
}
