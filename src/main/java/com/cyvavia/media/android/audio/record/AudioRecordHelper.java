package com.cyvavia.media.android.audio.record;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class AudioRecordHelper {

    /**
     * Minimum AudioRecord buffer size for the sample rate, channel mask and encoding of the given AudioFormat.
     */
    public static int getMinBufferSize(AudioFormat format) {

        int channelMask = format.getChannelMask();
        int encoding = format.getEncoding();

        // Returns the platform value unchanged, which is a negative error code rather than a size
        // when the rate, mask or encoding is unsupported.
        return  AudioRecord.getMinBufferSize(
                format.getSampleRate(),
                channelMask,
                encoding
        );
    }
}
