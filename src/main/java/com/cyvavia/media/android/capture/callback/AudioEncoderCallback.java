/*
 * Drives the audio encoder for a capture session. Each free input buffer is filled from the
 * capture's audio input and stamped with a wall-clock microsecond time, and each encoded output
 * buffer goes to the container muxer, the stream muxer, or both, whichever the capture holds. A
 * format change adds the audio track to each muxer, keeps the indices for later writes and
 * end-of-track calls, then blocks on the capture's shared start barrier. End of output or a
 * non-transient codec error ends the track on each muxer.
 */
package com.cyvavia.media.android.capture.callback;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cyvavia.media.android.audio.input.AudioInput;
import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.android.codec.audio.encoder.AudioEncoder;
import com.cyvavia.media.android.format.MediaFormatConverter;
import com.cyvavia.media.android.muxer.ContainerMuxer;
import com.cyvavia.media.android.system.SystemClockHelper;
import com.cyvavia.media.core.muxer.StreamMuxer;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.track.TrackFormat;
import com.cyvavia.media.util.system.SystemHelper;

import java.nio.ByteBuffer;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioEncoderCallback extends AudioEncoder.Callback {

    private static final Logger logger = Logger.getLogger(AudioEncoderCallback.class.getName());

    /**
     * Shared capture that supplies the audio input, both muxers, the start barrier and the last
     * video frame time; either muxer is null-checked at every use.
     */
    protected final MediaCapture mediaCapture;

    /**
     * Last presentation time passed on, used to keep output times strictly increasing; reset to 0
     * on each output format change.
     */
    protected long previousPresentationTimeUs = 0;
    /**
     * Indices returned by addTrack; they stay -1 until onOutputFormatChanged runs, so endTrack
     * receives -1 if output ends before any format change.
     */
    protected int containerMuxerTrackIndex = -1;
    protected int streamMuxerTrackIndex = -1;

    protected int count = 0;
    /**
     * Largest gap allowed between the audio read time and the last video frame time before an
     * error is logged: 5 seconds, or 5,000,000 microseconds.
     */
    protected final long acceptableAVDifference = TimeUnit.SECONDS.toMicros(5);

    public AudioEncoderCallback(MediaCapture mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    @Override
    public void onEndOfOutput(AudioEncoder audioEncoder) {
        logger.info("AudioEncoderCallback.onEndOfOutput()");

        audioEncoder.stop();
        // The muxer callbacks in this package stop a muxer once its active track count drops to 0,
        // so ending the track here can finish the recording.
        endTracks();
    }

    /** Ends this track on each muxer that is there. */
    private void endTracks() {
        // verify container muxer
        ContainerMuxer containerMuxer = mediaCapture.getContainerMuxer();
        if (containerMuxer != null) {
            containerMuxer.endTrack(containerMuxerTrackIndex);
        }

        // verify stream muxer
        StreamMuxer streamMuxer = mediaCapture.getStreamMuxer();
        if (streamMuxer != null) {
            streamMuxer.endTrack(streamMuxerTrackIndex);
        }
    }

    @Override
    public void onError(AudioEncoder audioEncoder, MediaCodec.CodecException e) {
        logger.log(Level.SEVERE, "AudioEncoderCallback.onError(): " + e.getDiagnosticInfo(), e);
        // Only a transient error lets the codec go on. The codec is not stopped here: after a
        // fatal error stop() throws; reset() releases it.
        if (!e.isTransient()) {
            endTracks();
        }
    }

    @Override
    public void onInputBufferAvailable(AudioEncoder audioEncoder, int index) {

        ByteBuffer inputBuffer = audioEncoder.getInputBuffer(index);

        AudioInput audioInput = mediaCapture.getAudioInput();
        // Any recording state other than RECORDSTATE_STOPPED counts as recording.
        boolean audioRecording = (audioInput.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED);
        boolean endOfStream = audioEncoder.isEndOfStream();

        if (audioRecording && !endOfStream) {

            // provide actual audio data from audioInput.
            int inputBufferSize = audioInput.getReadBufferSizeInBytes();

            // The time of the read becomes the buffer's presentation time, so audio timestamps
            // follow the clock at reading rather than the number of samples read.
            long currentFrameElapasedTime = SystemHelper.microTime();
            long lastVideoFrameElapasedTimeUs = mediaCapture.getLastVideoFrameTimestampUs();
            long timeDifferenceMicros = Math.abs(currentFrameElapasedTime - lastVideoFrameElapasedTimeUs);

            // A last video time of 0 skips the check. Otherwise a gap over 5 s, e.g. audio at
            // 12,000,000 and video at 6,000,000, is only logged and reading goes on.
            if (
                (lastVideoFrameElapasedTimeUs != 0) &&
                (timeDifferenceMicros > acceptableAVDifference)
            ) {
                String error =
                    "Audio and Video encoders are out of sync." + "\n" +
                    "Last processed video frame timestamp: " + lastVideoFrameElapasedTimeUs + "\n" +
                    "AudioEncoderCallback current frame presentation time: " + currentFrameElapasedTime + " SystemClockHelper.uptimeMicros()" + "\n" +
                    "AudioEncoderCallback extra info SystemHelper.microTime() = " + SystemClockHelper.uptimeMicros() + "\n";
                logger.severe(error);
            }

            // A negative count falls through to the end-of-stream path below, the same as a
            // stopped input or an encoder already at end of stream.
            int bytesRead = audioInput.read(inputBuffer, inputBufferSize);

            // Zero bytes still queues an empty buffer without the end-of-stream flag, so the
            // stream does not end.
            if (bytesRead >= 0) {
                audioEncoder.queueInputBuffer(
                    index,
                    0,
                    bytesRead,
                    currentFrameElapasedTime,
                    0
                );
                return;
            }
        }

        // no more data: queue an empty buffer flagged as end of stream.
        audioEncoder.queueInputBuffer(
            index,
            0,
            0,
            0,
            MediaCodec.BUFFER_FLAG_END_OF_STREAM
        );
    }

    @Override
    public void onOutputBufferAvailable(AudioEncoder audioEncoder, int index, MediaCodec.BufferInfo info) {

        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // verify we are not passing configuration information (e.g. CSD-0 or CSD-1 buffers to the muxer.  muxer will handle that.)

            ByteBuffer outputBuffer = audioEncoder.getOutputBuffer(index);

            // Example: a first output at 0 with previous 0 becomes 1; a later 5000 after 5000
            // becomes 5001. The change is made in info itself, so both muxers see it.
            if (previousPresentationTimeUs >= info.presentationTimeUs) {
                // keep presentation times strictly increasing
                info.presentationTimeUs =  previousPresentationTimeUs + 1;
            }

            // While muted nothing is written, yet the time is still recorded below, so times keep
            // rising after unmuting.
            if (mediaCapture.getAudioInput().getStatus() == AudioInput.Status.UNMUTED) {
                // signal to the muxer.

                // verify container muxer.
                ContainerMuxer containerMuxer = mediaCapture.getContainerMuxer();
                if (containerMuxer != null) {
                    containerMuxer.writeSampleData(
                            containerMuxerTrackIndex,
                            outputBuffer,
                            info
                    );
                }

                // verify stream muxer.
                StreamMuxer streamMuxer = mediaCapture.getStreamMuxer();
                if (streamMuxer != null) {
                    // The stream muxer takes a byte array, so the remaining bytes are copied out
                    // before the codec buffer is released.
                    byte[] data = new byte[outputBuffer.remaining()];
                    outputBuffer.get(data);

                    Sample sample =
                        new Sample(
                            info.presentationTimeUs,
                            info.flags,
                            data
                        );

                    streamMuxer.writeSample(
                        streamMuxerTrackIndex,
                        sample
                    );

                    // Post-increment: the first sample logs a count of 1, then 101, 201 and so on.
                    if ((count++ % 100) == 0) {
                        logger.info(count + " audio samples have been provided to the muxer.");
                    }
                }
            }

            previousPresentationTimeUs = info.presentationTimeUs;
        }

        // Every output buffer, config or not, goes back to the codec, which can reuse it only
        // after release.
        audioEncoder.releaseOutputBuffer(index, false);
    }

    @Override
    public void onOutputFormatChanged(AudioEncoder audioEncoder, MediaFormat format) {
        logger.info("AudioEncoderCallback.onOutputFormatChanged()");

        // track
        previousPresentationTimeUs = 0;

        // verify container muxer.
        ContainerMuxer containerMuxer = mediaCapture.getContainerMuxer();
        if (containerMuxer != null) {
            containerMuxerTrackIndex = containerMuxer.addTrack(format);
        }

        // verify stream muxer.
        StreamMuxer streamMuxer = mediaCapture.getStreamMuxer();
        if (streamMuxer != null) {
            TrackFormat trackFormat = MediaFormatConverter.toTrackFormat(format);
            streamMuxerTrackIndex = streamMuxer.addTrack(trackFormat);
        }

        // wait at the muxer start barrier.
        try {
            // Blocks this codec callback until all parties of the shared barrier arrive; an
            // interrupt or broken barrier is only logged and the method returns.
            mediaCapture.getMuxerStartBarrier().await();
        }
        catch (InterruptedException | BrokenBarrierException e) {
            // thrown if interrupted or the barrier is broken while we are waiting for it.
            e.getMessage();
            logger.info("AudioEncoderCallback.onOutputFormatChanged(): CyclicBarrier exception");
        }
    }

    @Override
    public void onStarted(AudioEncoder audioEncoder)  { }

    @Override
    public void onStopped(AudioEncoder audioEncoder) { }

    /**
     * Throws IllegalStateException when the input's read size exceeds the room left in the codec
     * buffer, e.g. a read size of 4096 against 2048 remaining.
     */
    protected void verifyBufferSize(AudioInput audioInput, ByteBuffer inputBuffer) {
        int audioInputReadBufferSize = audioInput.getReadBufferSizeInBytes();
        int inputBufferRemaining = inputBuffer.remaining();
        if (audioInputReadBufferSize > inputBufferRemaining) {
            // inadequate buffer size.
            String error = "audioInput.readBufferSizeInBytes is too small, i.e. " +
                    "audioInput.readBufferSizeInBytes() = " +
                    audioInputReadBufferSize + ", " +
                    "inputBuffer.remaining() = " + inputBufferRemaining;
            throw new IllegalStateException(error);
        }
    }
}
