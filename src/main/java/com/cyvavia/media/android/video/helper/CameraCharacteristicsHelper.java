/*
 * Static and instance helpers that read camera2 CameraCharacteristics: output sizes per target
 * type, lens facing, sensor orientation, hardware level and auto-exposure modes. Size lists can be
 * narrowed with filterOutputSizes and then reduced to one size with findLargestOutputSize. The
 * size getters return an empty array when the stream configuration map is absent, so they can be
 * passed straight into these two methods. calculateRelativeOrientation combines the sensor angle
 * with the device angle according to lens facing.
 */
package com.cyvavia.media.android.video.helper;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.util.Size;

import com.cyvavia.media.util.aspectratio.AspectRatio;
import com.cyvavia.media.util.orientation.Orientation;

import java.util.ArrayList;
import java.util.logging.Logger;

public class CameraCharacteristicsHelper {
	private final static Logger logger = Logger.getLogger(CameraCharacteristicsHelper.class.getName());

	public final static Size LEGACY_MAXIMUM_PREVIEW_SIZE = new Size(1920, 1080);

	/**
	 * Width is widened to long before the multiply, so large sizes cannot overflow int; 1920 by
	 * 1080 gives 2073600.
	 */
	public static long calculateArea(final Size size) {
		return ((long) size.getWidth() * size.getHeight());
	}

	/**
	 * Example: front lens, sensor 270, device 0 gives 270, or 90 when flipped. Back lens, sensor
	 * 90, device 270 gives (90 - 270 + 360) % 360 = 180. Any other lens facing gives 0. Only
	 * deviceOrientation goes through verifyIsOrientation.
	 */
	public static int calculateRelativeOrientation(final CameraCharacteristics characteristics,
			final int deviceOrientation, final boolean horizontallyFlipped) {
		Orientation.verifyIsOrientation(deviceOrientation);
		int result;
		final int sensorOrientation = getSensorOrientation(characteristics);
		switch (getLensFacing(characteristics)) {
		case CameraCharacteristics.LENS_FACING_FRONT:
			result = (sensorOrientation + deviceOrientation) % 360;
			if (horizontallyFlipped) {
				// The outer % 360 turns a result of 0 into 0 rather than 360.
				result = (360 - result) % 360;
			}
			break;
		case CameraCharacteristics.LENS_FACING_BACK:
			// Adding 360 keeps the operand of % non-negative, since Java's % takes the sign of the
			// dividend.
			result = (sensorOrientation - deviceOrientation + 360) % 360;
			break;
		default:
			result = 0;
		}
		return (result);
	}

	/**
	 * A size is kept only when both dimensions fit, in input order. A 1080 by 1920 size fails a
	 * 1920 by 1080 bound. An empty input gives an empty array.
	 */
	public static Size[] filterOutputSizes(final Size[] sizes, final Size maximumSize) {
		final ArrayList<Size> filteredSizes = new ArrayList<>();
		for (final Size size : sizes) {
			if (size.getWidth() <= maximumSize.getWidth() && size.getHeight() <= maximumSize.getHeight()) {
				filteredSizes.add(size);
			}
		}
		final Size[] filteredArray = new Size[filteredSizes.size()];
		filteredSizes.toArray(filteredArray);
		return(filteredArray);
	}

	/**
	 * Returns null when no size has the given aspect ratio. Because the area test is strict, the
	 * first of two equal-area matches wins.
	 */
	public static Size findLargestOutputSize(final Size[] sizes, final AspectRatio aspectRatio) {
		Size selectedSize = null;
		for (final Size size : sizes) {
			if (aspectRatio.equals(AspectRatio.create(size.getWidth(), size.getHeight()))
			    && ((selectedSize == null) || (calculateArea(size) > calculateArea(selectedSize)))) {
				selectedSize = size;
			}
		}
		return (selectedSize);
	}

	/**
	 * May return null when the key is absent, since the array is returned without a check.
	 */
	public static int[] getAutoExposureModes(final CameraCharacteristics cameraCharacteristics) {
		return(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES));
	}

	/**
	 * Starts as an empty array, so a missing configuration map yields no sizes rather than null.
	 */
	public static Size[] getJpegOutputSizes(final CameraCharacteristics cameraCharacteristics) {
		Size[] outputSizes = new Size[] { };
		final StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(
		    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (streamConfigurationMap != null) {
			outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
		}
		return (outputSizes);
	}

	public static int getLensFacing(final CameraCharacteristics characteristics) {
		// The Integer result is unboxed, so a missing key throws NullPointerException; the same
		// holds for the sensor orientation and hardware level getters.
		return (characteristics.get(CameraCharacteristics.LENS_FACING));
	}

	public static Size[] getMediaCodecOutputSizes(final CameraCharacteristics characteristics) {
		Size[] outputSizes = new Size[] { };
		final StreamConfigurationMap streamConfigurationMap = characteristics.get(
		    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (streamConfigurationMap != null) {
			outputSizes = streamConfigurationMap.getOutputSizes(MediaCodec.class);
		}
		return (outputSizes);
	}

	public static int getSensorOrientation(final CameraCharacteristics characteristics) {
		return(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
	}

	public static int getSupportedHardwareLevel(final CameraCharacteristics cameraCharacteristics) {
		return(cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
	}

	public static Size[] getSurfaceTextureOutputSizes(final CameraCharacteristics characteristics) {
		Size[] outputSizes = new Size[] { };
		final StreamConfigurationMap streamConfigurationMap = characteristics.get(
				CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (streamConfigurationMap != null) {
			outputSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
		}
		return (outputSizes);
	}

	public static Size[] getYuvOutputSizes(final CameraCharacteristics characteristics) {
		Size[] outputSizes = new Size[] { };
		final StreamConfigurationMap streamConfigurationMap = characteristics.get(
		    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (streamConfigurationMap != null) {
			outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888);
		}
		return (outputSizes);
	}

	/**
	 * The level constants' numeric values are not in capability order, so the code walks this list
	 * instead of comparing numbers. It returns true if the required level is reached before the
	 * device level. Required LIMITED on a FULL device hits LIMITED first and gives true. Required
	 * FULL on a LIMITED device hits LIMITED first and gives false. A level outside the list gives
	 * false unless the two levels are equal.
	 */
	boolean isHardwareLevelSupported(final CameraCharacteristics cameraCharacteristics, final int requiredLevel) {
		boolean result;
		// Hardware levels from lowest to highest capability
		final int[] sortedHwLevels = {
												          CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
												          CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
												          CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
												          CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 };
		final int deviceLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
		if (requiredLevel == deviceLevel) {
			result = true;
		} else {
			result = false;
			for (final int sortedLevel : sortedHwLevels) {
				if (sortedLevel == requiredLevel) {
					result = true;
					break;
				} else if (sortedLevel == deviceLevel) {
					result = false;
					break;
				}
			}
		}
		return (result);
	}

	/**
	 * A level outside the four cases leaves logMessage null, and the log then reads "null".
	 */
	protected void logCameraHardwareLevel(final CameraCharacteristics characteristics, final String cameraId) {
		String logMessage = null;
		final int level = getSupportedHardwareLevel(characteristics);
		switch (level) {
		case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
			logMessage = "LEVEL_3";
			break;
		case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
			logMessage = "LEVEL_FULL";
			break;
		case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
			logMessage = "LEVEL_LEGACY";
			break;
		case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
			logMessage = "LEVEL_LIMITED";
			break;
		}
		logger.info("Camera Hardware Level = " + logMessage);
	}
}
