package com.cyvavia.media.android.video.helper;

import android.hardware.camera2.CameraMetadata;

import com.cyvavia.media.util.orientation.Orientation;

import java.util.logging.Logger;

public class OrientationHelper {
	private final static Logger logger = Logger.getLogger(OrientationHelper.class.getName());

	/**
	 * The front lens negates device orientation, giving (sensor + device) % 360; the back lens
	 * gives sensor − device. Inputs are not checked.
	 */
	public static int calculateRelativeOrientationUnmirrored(final int deviceOrientation, final int sensorOrientation,
			final int lensFacing) {
		final int multiplier = (lensFacing == CameraMetadata.LENS_FACING_FRONT) ? -1 : 1;
		final int result = (sensorOrientation - (deviceOrientation * multiplier) + 360) % 360;
		return (result);
	}

	/**
	 * The front result is mirrored: sensor 270 and device 0 give 90. It matches calculateRelativeOrientation with
	 * horizontallyFlipped true.
	 */
	public static int calculateRelativeOrientationMirrored(final int deviceOrientation, final int sensorOrientation,
			final int lensFacing) {
		int result;
		if (lensFacing == CameraMetadata.LENS_FACING_FRONT) {
			result = (360 - ((sensorOrientation + deviceOrientation) % 360)) % 360;
		} else {
			result = (sensorOrientation - deviceOrientation + 360) % 360;
		}
		return (result);
	}

	/**
	 * The unmirrored variant when not flipped, the mirrored one when flipped. This one validates both inputs and
	 * returns 0 for lenses that are neither front nor back.
	 */
	public static int calculateRelativeOrientation(final int deviceOrientation, final int sensorOrientation,
			final int lensFacing, final boolean horizontallyFlipped) {
		Orientation.verifyIsOrientation(deviceOrientation);
		Orientation.verifyIsOrientation(sensorOrientation);
		int result;
		switch (lensFacing) {
		case CameraMetadata.LENS_FACING_FRONT:
			result = (sensorOrientation + deviceOrientation) % 360;
			if (horizontallyFlipped) {
				result = (360 - result) % 360;
			}
			break;
		case CameraMetadata.LENS_FACING_BACK:
			result = (sensorOrientation - deviceOrientation + 360) % 360;
			break;
		default:
			result = 0;
		}
		return (result);
	}
}
