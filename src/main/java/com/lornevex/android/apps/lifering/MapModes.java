package com.lornevex.android.apps.lifering;

/**
 * Map rotation and follow mode helpers.
 */
public final class MapModes
{
	public static int sanitizeRotationMode(int rotationSetting)
	{
		// Only fixed north-up (0) and compass-map-rotate (2) are kept;
		// any other value becomes 0.
		return !isValidRotationMode(rotationSetting) ? 0 : rotationSetting;
	}

	public static boolean isValidRotationMode(int rotationSetting)
	{
		return (rotationSetting == 0) || (rotationSetting == 2);
	}

	public static int compassOnlyRotation(int rotationSetting)
	{
		// Keeps compass-map-rotate, everything else maps to fixed north-up.
		return (rotationSetting == 2) ? 2 : 0;
	}

	public static boolean isTrackingMode(int rotationSetting)
	{
		// Values 1 and 2 both count as tracking.
		return (rotationSetting == 1) || (rotationSetting == 2);
	}

	public static String rotationModeName(int rotationSetting)
	{
		// Invalid values are sanitized first, so they name "north-up".
		return (sanitizeRotationMode(rotationSetting) == 2) ? "compass-map-rotate" : "north-up";
	}

	public static String normalizeFollowMode(String followMode)
	{
		// Any value other than "drive", null included, becomes "centered".
		return "drive".equals(followMode) ? "drive" : "centered";
	}

	public static String followModeName(int trackingSetting)
	{
		// Only setting 4 means drive.
		return (trackingSetting == 4) ? "drive" : "centered";
	}
}
