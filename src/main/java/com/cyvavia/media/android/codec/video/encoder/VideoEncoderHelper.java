/*
 * Picks a base bit rate from the frame's pixel count in seven size bands, then scales it by a
 * quality level.
 */
package com.cyvavia.media.android.codec.video.encoder;

import android.util.Size;

public class VideoEncoderHelper {

    public enum BitrateLevel {LOW, MEDIUM, HIGH}

    public static int getRecommendedBitRate(Size frameSize, double frameRate, BitrateLevel qualityLevel) {

        long numberOfPixels = (long)(frameSize.getWidth() * frameSize.getHeight());

        // Kept when the pixel count exceeds every band.
        int bitRate = 1000000;

        if (numberOfPixels <= 19200)
            bitRate = 300000;
        else if (numberOfPixels <= 76800)
            bitRate = 500000;
        else if (numberOfPixels <= 480000)
            bitRate = 1000000;
        else if (numberOfPixels <= 921600)
            bitRate = 1250000;
        else if (numberOfPixels <= 2073600)
            bitRate = 1750000;
        else if (numberOfPixels <= 8294400)
            bitRate = 15000000;
        else if (numberOfPixels <= 33177600)
            bitRate = 75000000;

        // A null level returns the unscaled base. For 1280x720, 921600 pixels fall in the 1250000
        // band, and MEDIUM gives 1250000*0.80 = 1000000.
        if (qualityLevel == null)
            return bitRate;

        Double rate = 0.0;

        switch (qualityLevel) {
            case LOW: rate = bitRate * 0.60; break;
            case MEDIUM: rate = bitRate * 0.80; break;
            case HIGH: rate = bitRate * 1.00; break;
        }

        return rate.intValue();
    }
}
