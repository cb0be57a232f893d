/*
 * Runs a loop on its own thread that reads each sample from the player's MediaExtractor, copies
 * its bytes into a Sample with its time and flags, and passes it to the player under the sample's
 * track index before advancing. When no sample can be read, an empty end-of-stream sample goes to
 * every track index and the loop ends. Interruption, whether seen at the top of the loop or raised
 * inside it, also ends the loop.
 */
package com.cyvavia.media.android.extractor;

import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.cyvavia.media.android.player.MediaPlayer;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.util.concurrent.task.thread.ThreadTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class MediaExtractorTask extends ThreadTask {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(MediaExtractorTask.class.getName());

	protected final MediaPlayer mediaPlayer;

	public MediaExtractorTask(MediaPlayer mediaPlayer) {
		super(MediaExtractorTask.class.getSimpleName());
		this.mediaPlayer = mediaPlayer;
	}

	@Override
	protected void handleRun() {
		final MediaExtractor mediaExtractor = mediaPlayer.getMediaExtractor();
		// 4096 * 2160 * 4 is 35,389,440 bytes, allocated once and reused for every sample; clear()
		// after each copy readies it for the next read.
		final ByteBuffer buffer = ByteBuffer.allocate(4096 * 2160 * 4);
		while (!thread.isInterrupted()) {
			try {
				// Index, time and flags are read before readSampleData so that they describe the
				// same sample that gets copied.
				final int trackIndex = mediaExtractor.getSampleTrackIndex();
				final long presentationTimeUs = mediaExtractor.getSampleTime();
				final int flags = mediaExtractor.getSampleFlags();
				if (mediaExtractor.readSampleData(buffer, 0) >= 0) {
					byte[] array = new byte[buffer.remaining()];
					buffer.get(array);
					((Buffer) buffer).clear();
					// The partial-frame flag has the value of the codec's end-of-stream flag, so it is
					// not passed on to the decoders.
					final Sample sample = new Sample(presentationTimeUs, flags & ~MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME, array);
					mediaPlayer.writeSample(trackIndex, sample);
					// Advancing only after writeSample returns keeps the extractor on this sample
					// if writing is interrupted.
					mediaExtractor.advance();
				}
				else {
					// End of stream: signal it on every track
					final int n = mediaExtractor.getTrackCount();
					for (int i = 0; i < n; i++) {
						byte[] array = new byte[0];
						final Sample sample = new Sample(presentationTimeUs, flags | MediaCodec.BUFFER_FLAG_END_OF_STREAM, array);
						mediaPlayer.writeSample(i, sample);
					}
					break;
				}
			}
			catch (InterruptedException exception) {
				thread.interrupt();
				break;
			}
		}
	}

	@Override
	public void start() throws InterruptedException {
		super.start(MediaExtractorTask.class.getSimpleName());
	}

}
