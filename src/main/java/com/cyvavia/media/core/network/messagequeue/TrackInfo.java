package com.cyvavia.media.core.network.messagequeue;

/**
 * TrackInfo regulates the number of key frames in the message pipeline on a track by track basis
 *
 */
public class TrackInfo {
	
	/**
	 * Starts at 0 and is not synchronized. The callers shown hold the StandardMessageQueueHandler
	 * lock.
	 */
	protected int keyFrameCount;
	protected boolean keyFrameExpired;
	
	protected final int maximumKeyFrames;
	
	public TrackInfo(int maximumKeyFrames) {
		
		this.keyFrameExpired = false;
		
		this.maximumKeyFrames = maximumKeyFrames;
	}

	public void decrementKeyFrameCount() {
		this.keyFrameCount--;
	}

	public int getKeyFrameCount() {
		return keyFrameCount;
	}

	public void incrementKeyFrameCount() {
		this.keyFrameCount++;
	}

	/**
	 * With a maximum of 2, counts of 0 and 1 admit a key frame and a count of 2 blocks it.
	 */
	public boolean isKeyFrameCountExceeded() {
		return this.keyFrameCount >= this.maximumKeyFrames;
	}

	public boolean isKeyFrameExpired() {
		return keyFrameExpired;
	}

	public void setKeyFrameExpired(boolean keyFrameExpired) {
		this.keyFrameExpired = keyFrameExpired;
	}

}
