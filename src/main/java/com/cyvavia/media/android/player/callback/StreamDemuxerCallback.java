/*
 * Logs the two demuxer events it receives, the start of demuxing and the end of a track given by
 * its id; neither event changes player state.
 */
package com.cyvavia.media.android.player.callback;

import com.cyvavia.media.android.player.MediaPlayer;
import com.cyvavia.media.core.muxer.StreamDemuxer;

import java.util.logging.Logger;

/**
 * The StreamDemuxerCallback
 */
public class StreamDemuxerCallback extends StreamDemuxer.Callback {

    private static final Logger logger = Logger.getLogger(StreamDemuxerCallback.class.getName());

    protected final MediaPlayer mediaPlayer;

    public StreamDemuxerCallback(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onStarted(StreamDemuxer demuxer) {
        logger.info("onStarted()");
    }

    @Override
    public void onTrackEnded(StreamDemuxer demuxer, int trackId) {
        logger.info("onTrackEnded(" + trackId + ")");
    }
}
