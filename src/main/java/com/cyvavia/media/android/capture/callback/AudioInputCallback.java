/*
 * Logs audio input read errors as readable text. The read notification is ignored; the audio
 * encoder callback reads the input itself.
 */
package com.cyvavia.media.android.capture.callback;

import com.cyvavia.media.android.audio.input.AudioInput;
import com.cyvavia.media.android.capture.MediaCapture;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class AudioInputCallback extends AudioInput.Callback {

    private static final Logger logger = Logger.getLogger(AudioInputCallback.class.getName());

    protected final MediaCapture mediaCapture;

    public AudioInputCallback(MediaCapture mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    @Override
    public void onError(AudioInput audioInput, int errorCode) {
        logger.info("AudioInputCallback.onError()");
        // The AudioRecord read error code is turned into a message before it is logged.
        String error = AudioInput.convertAudioRecordReadErrorToString(errorCode);
        logger.severe(error);
    }

    @Override
    public void onRead(AudioInput audioInput, ByteBuffer sample, int size) { }
}
