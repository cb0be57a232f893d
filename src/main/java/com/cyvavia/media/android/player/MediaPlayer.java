/*
 * Plays a media source by feeding demuxed samples to audio and video decoders, driven by a small
 * state machine. setMediaExtractor or setTrackList loads the track list into the StreamDemuxer and
 * moves IDLE to INITIALIZED. selectAudioTrack and selectVideoTrack create decoders,
 * configureAudioTrack, configureVideoTrack and setAudioOutput prepare them, and start runs them
 * and moves to STARTED. With an extractor, a MediaExtractorTask pulls the samples; without one,
 * the caller pushes them through writeSample. stop moves to STOPPED, from which start may run
 * again, reset tears everything down back to IDLE, and release ends in RELEASED.
 */
package com.cyvavia.media.android.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.cyvavia.media.android.audio.format.AudioFormatHelper;
import com.cyvavia.media.android.audio.track.AudioTrackHelper;
import com.cyvavia.media.android.codec.audio.decoder.AudioDecoder;
import com.cyvavia.media.android.codec.mjpeg.decoder.MjpegDecoder;
import com.cyvavia.media.android.codec.video.decoder.VideoDecoder;
import com.cyvavia.media.android.extractor.MediaExtractorHelper;
import com.cyvavia.media.android.extractor.MediaExtractorTask;
import com.cyvavia.media.android.format.MediaFormatConverter;
import com.cyvavia.media.android.player.callback.AudioDecoderCallback;
import com.cyvavia.media.android.player.callback.MjpegDecoderCallback;
import com.cyvavia.media.android.player.callback.StreamDemuxerCallback;
import com.cyvavia.media.android.player.callback.VideoDecoderCallback;
import com.cyvavia.media.core.muxer.StreamDemuxer;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.time.ReferenceTime;
import com.cyvavia.media.core.track.TrackFormat;
import com.cyvavia.media.core.track.TrackList;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class MediaPlayer {
    /**
     * No method here leaves RELEASED: reset throws in that state and every loading or starting
     * method needs another state.
     */
    public enum State {
        IDLE,
        INITIALIZED,
        STARTED,
        STOPPED,
        RELEASED
    }

    private static final Logger logger = Logger.getLogger(MediaPlayer.class.getName());

    // Callbacks are created before the demuxer, which needs its callback on construction
    protected final AudioDecoder.Callback audioDecoderCallback = new AudioDecoderCallback(this);
    protected final MjpegDecoder.Callback mjpegDecoderCallback = new MjpegDecoderCallback(this);
    protected final VideoDecoder.Callback videoDecoderCallback = new VideoDecoderCallback(this);
    protected final StreamDemuxer.Callback streamDemuxerCallback = new StreamDemuxerCallback(this);
    /**
     * Passed only to MjpegDecoder.create; the other decoders do not receive it here.
     */
    protected final Handler handler;
    protected Callback callback;
    protected State state = State.IDLE;

    /**
     * Created by setAudioOutput and used by start whenever an audio decoder exists.
     */
    protected AudioTrack audioTrack = null;
    protected AudioDecoder audioDecoder = null;
    /**
     * -1 means no audio track is selected; videoTrackId follows the same convention.
     */
    protected int audioTrackId = -1;

    /**
     * selectVideoTrack creates at most one of mjpegDecoder and videoDecoder, chosen by the track's
     * mime type.
     */
    protected MjpegDecoder mjpegDecoder = null;
    protected VideoDecoder videoDecoder = null;
    protected int videoTrackId = -1;

    protected final ReferenceTime referenceTime = new ReferenceTime();
    protected MediaExtractor mediaExtractor = null;
    /**
     * Holds the current TrackList; every track lookup in this class goes through it, and the
     * verify methods treat a null list as no source loaded.
     */
    protected final StreamDemuxer demuxer = new StreamDemuxer(streamDemuxerCallback);
    /**
     * Only stored and returned; no method of this class applies it to a decoder.
     */
    protected int videoScalingMode;

    /**
     * Created once per player; start and stop run it only when a MediaExtractor is set.
     */
    protected MediaExtractorTask task;

    public MediaPlayer(Callback callback, Handler handler) {
        this.videoScalingMode= MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;

        this.task= new MediaExtractorTask(this);

        this.callback=callback;
        this.handler=handler;
    }

    private void verifyIsAudioTrack(int trackId) {
        TrackList trackList = this.demuxer.getTrackList();
        if (trackList == null) {
            throw new IllegalStateException("TrackList not set, e.g. configure() or setMediaExtractor()");
        } else if (!trackList.isAudioTrack(trackId)) {
            throw new IllegalArgumentException("Track is not an audio track: " + trackId);
        }
    }

    private void verifyIsStateInitializedOrStopped() {
        if(this.state != State.INITIALIZED && this.state != State.STOPPED) {
            throw new IllegalStateException("Invalid state: " + this.state);
        }
    }

    /**
     * Checks run in order: a missing track list gives IllegalStateException, and a track the list
     * does not mark as video gives IllegalArgumentException.
     */
    private void verifyIsVideoTrack(int trackId) {
        TrackList trackList = this.demuxer.getTrackList();
        if(trackList == null) {
            throw new IllegalStateException("TrackList not set, e.g. configure() or setMediaExtractor()");
        } else if(!trackList.isVideoTrack(trackId)) {
            throw new IllegalArgumentException("Track is not a video track: " + trackId);
        } else if (trackId == -1) {
            throw new IllegalArgumentException("Track is not a valid trackId.  TrackId = " + trackId);
        }
    }

    /**
     * Fits the surface to the movie's aspect ratio by recomputing only the surface dimension that
     * differs more from the movie's matching dimension. For a 1920x1080 movie and a 1280x1000
     * surface, the width is off by 640 and the height by 80, so the width becomes (int)(1000 *
     * 1.777...) = 1777, giving 1777x1000. When both differences are equal, the surface size is
     * returned unchanged.
     */
    public Size calculateSurfaceSize(Size surfaceSize) {
        if (this.videoTrackId == -1) {
            throw new IllegalStateException("VideoTrack is not set, i.e. selectVideoTrack()");
        }

        TrackFormat trackFormat = this.demuxer.getTrackList().getTrackFormat(this.videoTrackId);

        if(trackFormat.containsKey("rotation-degrees")) {
            // Rotation is read but not applied to the size calculation
            trackFormat.getInteger("rotation-degrees").intValue();
        }
        int movieWidth = trackFormat.getInteger("width");
        int movieHeight = trackFormat.getInteger("height");
        int width = surfaceSize.getWidth();
        int height = surfaceSize.getHeight();

        float movieRatio = (float)movieWidth / movieHeight;
        int widthDifference = Math.abs(width - movieWidth);
        int heightDifference = Math.abs(height - movieHeight);

        // Adjust the dimension that differs more from the movie size
        if (widthDifference > heightDifference) {
            width = (int)(height * movieRatio);
        } else if (heightDifference > widthDifference) {
            height = (int)(width / movieRatio);
        }

        return new Size(width, height);
    }

    /**
     * Configures the audio decoder from the selected track's format converted to a MediaFormat; it
     * must follow selectAudioTrack.
     */
    public void configureAudioTrack() {
        if (this.audioDecoder == null) {
            throw new IllegalStateException("AudioTrack is not selected, i.e. selectAudioTrack()");
        }

        MediaFormat audioFormat = MediaFormatConverter.toMediaFormat(this.demuxer.getTrackList().getTrackFormat(this.audioTrackId));
        this.audioDecoder.configure(audioFormat, null);
    }

    /**
     * Configures whichever video decoder selectVideoTrack created to render onto the given
     * surface. A track with an unhandled mime type leaves both decoders null, so this then throws.
     */
    public void configureVideoTrack(Surface surface) {
        if(this.videoDecoder == null && this.mjpegDecoder == null) {
            throw new IllegalStateException("VideoTrack is not set, i.e. selectVideoTrack()");
        }

        MediaFormat videoFormat = MediaFormatConverter.toMediaFormat(this.demuxer.getTrackList().getTrackFormat(this.videoTrackId));

        if(this.videoDecoder != null) {
            this.videoDecoder.configure(videoFormat, surface, null);
        }

        if(this.mjpegDecoder != null) {
            this.mjpegDecoder.configure(videoFormat, surface);
        }
    }

    /**
     * Counts the non-null decoders among audio, video and MJPEG; since selectVideoTrack creates at
     * most one video decoder, the result is at most 2.
     */
    protected int countDecoders() {
        int count = 0;

        if(this.audioDecoder != null) {
            count++;
        }

        if(this.videoDecoder != null) {
            count++;
        }

        if(this.mjpegDecoder != null) {
            count++;
        }

        return count;
    }

    public AudioTrack getAudioTrack() {
        return this.audioTrack;
    }

    public int getAudioTrackId() {
        return this.audioTrackId;
    }

    public MediaExtractor getMediaExtractor() {
        return mediaExtractor;
    }

    public ReferenceTime getReferenceTime() {
        return referenceTime;
    }

    public State getState() {
        return this.state;
    }

    public StreamDemuxer getStreamDemuxer() {
        return demuxer;
    }

    public TrackList getTrackList() {
        return this.demuxer.getTrackList();
    }

    public int getVideoScalingMode() {
        return videoScalingMode;
    }

    public int getVideoTrackId() {
        return this.videoTrackId;
    }

    public boolean isInitialized() {
        return this.state == State.INITIALIZED;
    }

    public boolean isReleased() {
        return this.state == State.RELEASED;
    }

    public boolean isStarted() {
        return this.state == State.STARTED;
    }

    public boolean isStopped() {
        return this.state == State.STOPPED;
    }

    /**
     * Tears down through reset first, so releasing a started player also stops it, and then
     * releases the demuxer. A second release throws from reset because the state is already
     * RELEASED.
     */
    public void release() {
        reset();

        this.demuxer.release();

        this.state = State.RELEASED;
        this.callback.onReleased(this);
    }

    /**
     * Allowed in every state but RELEASED; a STARTED player is stopped first and then falls
     * through to the teardown below.
     */
    public void reset() {
        switch(this.state) {
            case RELEASED:
                throw new IllegalStateException("MediaPlayer has already been released, i.e. release()");
            case STARTED:
                stop();
            default:
        }

        // The AudioTrack is released before the decoders and the extractor last; each field is
        // nulled so that a later reset or release skips it.
        if(this.audioTrack != null) {
            this.audioTrack.release();
            this.audioTrack = null;
        }

        if(this.audioDecoder != null) {
            this.audioDecoder.release();
            this.audioDecoder = null;
        }

        if(this.videoDecoder != null) {
            this.videoDecoder.release();
            this.videoDecoder = null;
        }

        if(this.mjpegDecoder != null) {
            this.mjpegDecoder.release();
            this.mjpegDecoder = null;
        }

        if(this.mediaExtractor != null) {
            this.mediaExtractor.release();
            this.mediaExtractor = null;
        }

        // Back in IDLE, a new source can be loaded, since setMediaExtractor and setTrackList
        // accept only IDLE.
        this.demuxer.reset();
        this.audioTrackId = -1;
        this.videoTrackId = -1;
        this.state = State.IDLE;
        this.callback.onReset(this);
    }

    /**
     * Rejects a second audio selection until unselectAudioTrack runs. It then selects the track in
     * the demuxer and, when present, in the MediaExtractor, and creates the decoder from the
     * track's format.
     */
    public void selectAudioTrack(int trackId) {
        if (this.audioDecoder != null) {
            throw new IllegalStateException("AudioTrack is already selected, i.e. selectAudioTrack(), call unselectAudioTrack()");
        }

        verifyIsAudioTrack(trackId);

        this.demuxer.selectTrack(trackId);
        if(this.mediaExtractor != null) {
            this.mediaExtractor.selectTrack(trackId);
        }

        TrackFormat audioFormat = this.demuxer.getTrackList().getTrackFormat(trackId);
        this.audioDecoder = AudioDecoder.create(MediaFormatConverter.toMediaFormat(audioFormat), this.audioDecoderCallback);
        this.audioTrackId = trackId;
    }

    /**
     * Works like selectAudioTrack, but the decoder depends on the mime type: video/avc gets a
     * VideoDecoder built from the format, video/x-motion-jpeg gets an MjpegDecoder built with the
     * handler instead of the format, and any other mime type gets no decoder, though videoTrackId
     * is still set.
     */
    public void selectVideoTrack(int trackId) {
        if (this.videoDecoder != null || this.mjpegDecoder != null) {
            throw new IllegalStateException("VideoTrack is already selected, i.e. selectVideoTrack(), call unselectVideoTrack()");
        }

        verifyIsVideoTrack(trackId);

        this.demuxer.selectTrack(trackId);
        if(this.mediaExtractor != null) {
            this.mediaExtractor.selectTrack(trackId);
        }

        TrackFormat videoFormat = this.demuxer.getTrackList().getTrackFormat(trackId);
        MediaFormat format = MediaFormatConverter.toMediaFormat(videoFormat);

        // The frame-rate key is cleared from the decoder's format only on API level 21.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            format.setString(MediaFormat.KEY_FRAME_RATE, null);
        }

        String mime = videoFormat.getString("mime");
        switch(mime) {
            case "video/avc":
                this.videoDecoder = VideoDecoder.create(format, this.videoDecoderCallback);
                break;
            case "video/x-motion-jpeg":
                this.mjpegDecoder = MjpegDecoder.create(this.mjpegDecoderCallback, this.handler);
            default:
                break;
        }

        this.videoTrackId = trackId;
    }

    /**
     * Builds a streaming AudioTrack for the selected audio format with a newly generated audio
     * session and a buffer three times the helper's minimum; a minimum of 4096 bytes, for example,
     * gives 12288.
     */
    public void setAudioOutput() {
        if(this.audioDecoder == null) {
            throw new IllegalStateException("AudioTrack is not selected, i.e. selectAudioTrack()");
        }

        MediaFormat format = MediaFormatConverter.toMediaFormat(this.demuxer.getTrackList().getTrackFormat(this.audioTrackId));
        AudioFormat audioFormat = AudioFormatHelper.createAudioFormatOut(format, 2);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .build();

        int bufferSize = AudioTrackHelper.getMinBufferSize(audioFormat) * 3;
        this.audioTrack = new AudioTrack(audioAttributes, audioFormat, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    }

    /**
     * Valid only in IDLE. A missing file only prints a message and does not stop the method. The
     * track list read from the extractor configures the demuxer, and the player becomes
     * INITIALIZED.
     */
    public void setMediaExtractor(String filename) throws IOException {
        verifyIsState(State.IDLE);
        File file= new File(filename);
        if(!file.exists()){
            System.out.println("Movie File doesnt exist");
        }
        this.mediaExtractor = new MediaExtractor();
        this.mediaExtractor.setDataSource(filename);

        TrackList trackList = MediaExtractorHelper.getTrackList(this.mediaExtractor);

        this.demuxer.configure(trackList);

        this.state = State.INITIALIZED;
    }

    /**
     * Loads tracks without an extractor, so start will not run the extraction task and samples
     * must arrive through writeSample.
     */
    public void setTrackList(TrackList trackList) {
        verifyIsState(State.IDLE);

        this.demuxer.configure(trackList);

        this.state = State.INITIALIZED;
    }

    public void setVideoScalingMode(int mode) {
        this.videoScalingMode = mode;
    }

    /**
     * Runs from INITIALIZED or STOPPED. The AudioTrack starts playing before the audio decoder, so
     * setAudioOutput must have been called whenever an audio track is selected. The decoders and
     * the demuxer start before the state becomes STARTED and onStarted fires, and only after that
     * does the extraction task start.
     */
    public void start() {
        verifyIsStateInitializedOrStopped();

        if(this.audioDecoder != null) {
            this.audioTrack.play();
            this.audioDecoder.start();
        }

        if(this.videoDecoder != null) {
            this.videoDecoder.start();
        }

        if(this.mjpegDecoder != null) {
            this.mjpegDecoder.start();
        }

        this.demuxer.start();
        this.state = State.STARTED;
        this.callback.onStarted(this);

        if(this.mediaExtractor!= null){
            // An interrupt while starting the task is reported through onError, but the player
            // stays STARTED.
            try {
                this.task.start();
            } catch (InterruptedException e) {
                e.printStackTrace();
                this.callback.onError(this);
            }
        }
    }

    /**
     * Valid only in STARTED. The extraction task stops before the demuxer, and an interrupt in
     * either is printed while the player still becomes STOPPED. Decoders and the AudioTrack are
     * not stopped here; reset or the unselect methods release them.
     */
    public void stop() {
        verifyIsState(State.STARTED);
        try {
            if(this.mediaExtractor!= null) {
                this.task.stop();
                logger.info("task.stop()");
            }
            this.demuxer.stop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.state = State.STOPPED;
        this.callback.onStopped(this);
    }

    /**
     * Stops and then releases the audio decoder before deselecting its track in the demuxer. It
     * expects a selected audio track, since the decoder is used without a null check.
     */
    public void unselectAudioTrack() {
        this.audioDecoder.stop();
        this.audioDecoder.release();
        this.audioDecoder = null;

        this.demuxer.deselectTrack(this.audioTrackId);
        this.audioTrackId = -1;
    }

    /**
     * Each video decoder that exists is stopped and released; the track is then deselected in the
     * demuxer and the id cleared to -1.
     */
    public void unselectVideoTrack() {
        if (this.videoDecoder != null) {
            this.videoDecoder.stop();
            this.videoDecoder.release();
            this.videoDecoder = null;
        }

        if (this.mjpegDecoder != null) {
            this.mjpegDecoder.stop();
            this.mjpegDecoder.release();
            this.mjpegDecoder = null;
        }

        this.demuxer.deselectTrack(this.videoTrackId);
        this.videoTrackId = -1;
    }

    protected void verifyIsState(MediaPlayer.State state) {
        if (this.state != state) {
            throw new IllegalStateException("Unverified state: " + state + " - Actual state: " + this.state);
        }
    }

    /**
     * Accepted only while STARTED, and forwarded unchanged, depth included, to the demuxer.
     */
    public void writeSample(int depth, Sample sample) throws InterruptedException {
        verifyIsState(State.STARTED);
        this.demuxer.writeSample(depth, sample);
    }


    /**
     * No-op defaults. onStarted, onStopped, onReset and onReleased fire after each matching
     * transition, and onError fires when the extraction task is interrupted while starting.
     */
    public static class Callback {
        public void onCompleted(MediaPlayer player) {}
        public void onError(MediaPlayer player) {}

        public void onReleased(MediaPlayer player) {}

        public void onReset(MediaPlayer player) {}

        public void onStarted(MediaPlayer player) {}
        public void onStopped(MediaPlayer player) {}

    }

}
