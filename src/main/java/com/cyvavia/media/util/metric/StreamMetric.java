package com.cyvavia.media.util.metric;

import com.cyvavia.media.core.track.TrackList;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-track sample rate and bandwidth of a stream, averaged over the last few seconds.
 */
public class StreamMetric {

	public static final long WINDOW_MILLIS = 5000;

	protected final TrackList trackList;

	/** trackId -> (time millis, bytes) of the samples inside the window */
	protected final Map<Integer, Deque<long[]>> samples = new HashMap<>();

	protected final long startMillis;

	public StreamMetric(TrackList trackList) {
		this.trackList = trackList;
		this.startMillis = System.currentTimeMillis();
	}

	public synchronized void calculate(int trackId, int bytes) {
		long now = System.currentTimeMillis();
		Deque<long[]> deque = samples.computeIfAbsent(trackId, id -> new ArrayDeque<>());
		deque.addLast(new long[] { now, bytes });
		expire(deque, now);
	}

	protected static void expire(Deque<long[]> deque, long now) {
		while (!deque.isEmpty() && now - deque.peekFirst()[0] > WINDOW_MILLIS) {
			deque.removeFirst();
		}
	}

	/**
	 * The span the averages are taken over, in seconds: the window, or less while the metric is
	 * younger than the window.
	 */
	protected double windowSeconds(long now) {
		long span = Math.min(WINDOW_MILLIS, now - startMillis);
		return Math.max(span, 1000) / 1000.0;
	}

	public synchronized long getAverageFps(int trackId) {
		long now = System.currentTimeMillis();
		Deque<long[]> deque = samples.get(trackId);
		if (deque == null) {
			return 0;
		}
		expire(deque, now);
		return Math.round(deque.size() / windowSeconds(now));
	}

	/**
	 * Bits per second of one track.
	 */
	public synchronized long getAverageBandwidth(int trackId) {
		long now = System.currentTimeMillis();
		Deque<long[]> deque = samples.get(trackId);
		if (deque == null) {
			return 0;
		}
		expire(deque, now);
		long bytes = 0;
		for (long[] sample : deque) {
			bytes += sample[1];
		}
		return Math.round(bytes * 8 / windowSeconds(now));
	}

	/**
	 * Bits per second of all tracks together.
	 */
	public synchronized long getAverageBandwidth() {
		long total = 0;
		for (int trackId : samples.keySet()) {
			total += getAverageBandwidth(trackId);
		}
		return total;
	}

	public TrackList getTrackList() {
		return trackList;
	}
}
