package com.cyvavia.media.core.network.messagequeue;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.track.TrackFormat;
import com.cyvavia.media.core.track.TrackList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * StandardMessageQueueHandler implements MessageQueueHandler interface, and provides
 * a limited number of key frame messages in the pipeline on a per stream per track basis.
 *
 */
public class StandardMessageQueueHandler implements MessageQueueHandler {

	private static final int DEFAULT_AUDIO_KEY_SIZE = 30;
	private static final int DEFAULT_VIDEO_KEY_SIZE = 2;
	private static final int DEFAULT_UNKNOWN_KEY_SIZE = 5;
	
	private static final Logger logger = Logger.getLogger(StandardMessageQueueHandler.class.getName());
	
	/**
	 * Keyed by stream id, then by track index. The inner keys are positions 0 to size-1 in the
	 * stream's TrackList, so StreamData track ids must be those indexes.
	 */
	protected final Map<Long, Map<Long, TrackInfo>> map;
	
	protected long logNotAdded;
	protected long logAddNotInMap;
	protected long logRemoveNotInMap;
	
	public StandardMessageQueueHandler() {
		
		this.map = new ConcurrentHashMap<Long, Map<Long, TrackInfo>>();
		logNotAdded = 0;
		logAddNotInMap = 0;
		logRemoveNotInMap = 0;
	}

	/* (non-Javadoc)
	 * @see com.cyvavia.media.core.network.messagequeue.MessageQueueHandler#addStream(com.cyvavia.media.core.pojo.stream.Stream)
	 */
	@Override
	public synchronized void addStream(Stream stream) {
		
		// Adding a stream id that is already present replaces its entry, so its key frame counts
		// start over at zero.
		Map<Long,TrackInfo> trackInfos = createTrackInfos(stream);
		long streamId = stream.getId();
		
		this.map.put(streamId, trackInfos);
	}
	
	/**
	 * Create the TrackInfo map for a stream based on the number of tracks in the TrackList
	 * 
	 * 
	 * @param stream Stream to initialize map for
	 * @return Map containing the trackId's as the keys, and TrackInfo structs for each of the trackId's as the value.
	 */
	protected Map<Long, TrackInfo> createTrackInfos(Stream stream) {
		
		Map<Long, TrackInfo> trackInfos = new ConcurrentHashMap<Long, TrackInfo>();

		TrackList trackList = stream.getTrackList();
		if(trackList.isEmpty())
			logger.info("Adding stream to StandardMessageQueueHandler with an empty trackList");
		// An empty TrackList gives an empty inner map, so every StreamData for that stream is
		// rejected.
		for(int i = 0; i < trackList.size(); i++) {
			
			TrackInfo trackInfo;
			
			String mimeType = trackList.getTrackFormat(i).getString(TrackFormat.KEY_MIME);
			
			// Audio, video and other tracks differ only in how many key frames may be queued at
			// once.
			switch(mimeType) {
			case TrackFormat.MIMETYPE_AUDIO_AAC:
				trackInfo = new TrackInfo(DEFAULT_AUDIO_KEY_SIZE);
				break;
					
			case TrackFormat.MIMETYPE_VIDEO_AVC:
			case TrackFormat.MIMETYPE_VIDEO_MJPEG:
				trackInfo = new TrackInfo(DEFAULT_VIDEO_KEY_SIZE);
				break;
			
			default:
				trackInfo = new TrackInfo(DEFAULT_UNKNOWN_KEY_SIZE);
				break;
			}
			
			Long trackIndex = new Long(i);
			trackInfos.put(trackIndex, trackInfo);
		}
		
		return trackInfos;
	}

	/* (non-Javadoc)
	 * @see com.cyvavia.media.core.network.messagequeue.MessageQueueHandler#onAddMessage(com.cyvavia.media.core.message.Message)
	 */
	@Override
	public synchronized boolean onAddMessage(Message message) {
		
		// Only STREAM_DATA is filtered. Every other message type is always accepted.
		boolean returnValue = true;

		switch(message.getMessageType()) {

		case STREAM_DATA:
			
			StreamData streamData = (StreamData) message;
			returnValue = onAddStreamData(streamData);
			
			if(!returnValue) {
				// This counts consecutive rejections and resets on any accepted StreamData. A log
				// line is written at every 250th rejection, e.g. at 250 and at 500.
				logNotAdded++;
				final long logFreeze = 250;
				if((logNotAdded % logFreeze) == 0)
					logger.info(logNotAdded + " StreamData messages did not pass message filter");
			}
			else {
				logNotAdded = 0;
			}
			
			break;
			
			default:
				break;

		}
		
		return returnValue;
	}
	
	/**
	 * Processes StreamData messages prior to adding them to the Queue
	 * 
	 * 
	 * @param streamData StreamData Message
	 * @return True if the StreamData message should be added to the queue, false if not
	 */
	protected boolean onAddStreamData(StreamData streamData) {
		
		long streamId = streamData.getStreamId();
		// Messages for a stream that was never added, or was removed or reset, are rejected.
		if(!this.map.containsKey(streamId)) {
			logAddNotInMap++;
			final long logFreeze = 250;
			if((logAddNotInMap % logFreeze) == 0) {
				logger.log(Level.INFO, "warning: streamId: {0} not in map", streamId);
				logAddNotInMap = 0;
			}
			
			return false;
		}
		
		Map<Long, TrackInfo> trackInfos = this.map.get(streamId);
		
		Sample sample = streamData.getSample();
		long trackId = streamData.getTrackId();
		
		TrackInfo trackInfo = trackInfos.get(trackId);
		if(trackInfo == null) {
			logger.log(Level.INFO, "onAddStreamData called with trackId: {0} for streamId{1} that doesnt exist with the specified stream in the map...", new Object[]{trackId, streamId});
			return false;
		}

		boolean returnValue = true;
		
		boolean isKeyFrame = sample.isKeyFrame();
		// The count check and the increment run under this handler's lock, because the public
		// callers are synchronized. So adds and removes on different threads see one count.
		boolean isKeyFrameCountExceeded = trackInfo.isKeyFrameCountExceeded();
		boolean isKeyFrameExpired = trackInfo.isKeyFrameExpired();

		// A key frame is admitted while fewer than the track's maximum are queued. Example with a
		// maximum of 2: a third key frame is rejected and sets expired, and the non-key frames
		// after it are rejected too. This lasts until one key frame leaves the queue and the next
		// key frame is admitted.
		if(isKeyFrame) {
			
			if(!isKeyFrameCountExceeded) {
				
				// Admitting a key frame ends any earlier expiry.
				trackInfo.setKeyFrameExpired(false);
				trackInfo.incrementKeyFrameCount();	
				
			}
			else {
				
				// too many key frames queued: block this one and the frames that depend on it
				trackInfo.setKeyFrameExpired(true);
				returnValue = false;
			}
		}
		else {
			
			if(isKeyFrameExpired) {
				
				returnValue = false;
				
			}
		}
		
		return returnValue;
	}

	/* (non-Javadoc)
	 * @see com.cyvavia.media.core.network.messagequeue.MessageQueueHandler#onRemoveMessage(com.cyvavia.media.core.message.Message)
	 */
	@Override
	public synchronized void onRemoveMessage(Message message) {
		
		switch(message.getMessageType()) {

		case STREAM_DATA:
			
			StreamData streamData = (StreamData) message;
			onRemoveStreamData(streamData);
			
			break;

			
		default:
			break;

		}
	}
	
	/**
	 * Process StreamData message after being removed from the Queue
	 * 
	 * @param streamData StreamData message that has been removed from the Queue
	 */
	protected void onRemoveStreamData(StreamData streamData) {

		long streamId = streamData.getStreamId();
		if(!this.map.containsKey(streamId)) {
			logRemoveNotInMap++;
			
			final long logFreeze = 250;
			if((logRemoveNotInMap % logFreeze) == 0)
				logger.log(Level.INFO, "warning: streamId: {0} not in map", streamId);
			return;
		}
		else{
			logRemoveNotInMap = 0;
		}
		
		Map<Long, TrackInfo> trackInfos = this.map.get(streamId);

		Sample sample = streamData.getSample();
		long trackId = streamData.getTrackId();

		TrackInfo trackInfo = trackInfos.get(trackId);
		if(trackInfo == null) {
			logger.log(Level.INFO, "onRemoveStreamData called with trackId: {0} for streamId{1} that doesnt exist with the specified stream in the map...", new Object[]{trackId, streamId});
			return;
		}

		boolean isKeyFrame = sample.isKeyFrame();
		
		// Only key frames change the count, matching the increment at admission. This must run
		// once per removed message for the count to match the key frames still queued.
		if(isKeyFrame) {

			trackInfo.decrementKeyFrameCount();
		}
	}

	/* (non-Javadoc)
	 * @see com.cyvavia.media.core.network.messagequeue.MessageQueueHandler#removeStream(long)
	 */
	@Override
	public synchronized void removeStream(long streamId) {
		this.map.remove(streamId);
	}

	/* (non-Javadoc)
	 * @see com.cyvavia.media.core.network.messagequeue.MessageQueueHandler#reset()
	 */
	@Override
	public synchronized void reset() {
		// All streams are dropped, so every StreamData is rejected until streams are added again.
		// Other message types still pass.
		this.map.clear();
		
		logNotAdded = 0;
		logAddNotInMap = 0;
		logRemoveNotInMap = 0;

	}
}
