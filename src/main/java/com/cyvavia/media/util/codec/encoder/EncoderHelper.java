package com.cyvavia.media.util.codec.encoder;

/**
 * EncoderHelper
 * <p> Provides a set of public static methods to assist encoding media.
 * </p>
 * <br/>
 */
public class EncoderHelper
{

	/**
	 * Calculates an H.264 encoder bit rate in bits per second from the width and height of a frame,
	 * the number of frames per second and a bits per second over pixels per second ratio given in hundredths.
	 * 
	 * @param width The width of a frame.
	 * @param height The height of a frame.
	 * @param fps The number of frames per second of a frame.
	 * @param bpsOverPps The ratio of bits per second over pixels per second, in hundredths.
	 * @return The H.264 encoder bit rate in bits per second or -1 if the bit rate is not less than 2147483647
	 * bits per second.
	 */
	public static int calculateH264BitRate (final int width, final int height, final int fps, int bpsOverPps)
	{
		// With 1280 x 720 at 30 fps and a ratio of 10: 921600 * 10 * 30 / 100 = 2764800. An fps of zero
		// gives a bit rate of zero.
		final long bitRate = (long) (width * height) * bpsOverPps * fps / 100;
		// A result equal to Integer.MAX_VALUE also returns -1.
		if (bitRate < Integer.MAX_VALUE)
		{
			return (int) bitRate;
		}
		else
		{
			return -1;
		}
	}

}
