/*
 * Holds the stored preference key names and a few default values as shared constants, so code that
 * reads and writes settings uses the same strings. The camera type has two allowed values, and
 * both the default constant and the current-value constant resolve to the USB one.
 */
package com.cyvavia.media.util.prefs;

public class MediaPreferences {

	public static final String AUDIO_DEVICE_SOURCE_KEY = "AudioDeviceSource";
	public static final String AUTOMATIC_LOGIN_KEY = "AutomaticLogin";
	public static final String AUTOMATIC_PREVIEW_KEY = "AutomaticPreview";
	public static final String BASIC_AUTH_PASSWORD_KEY = "BasicAuthPassword";
	public static final String BASIC_AUTH_USERNAME_KEY = "BasicAuthUsername";
	public static final String CAMERA_TYPE_KEY = "CameraType";
	public static final String CAMERA_TYPE_IP = "IP";
	public static final String CAMERA_TYPE_USB = "USB";
	public static final String CAMERA_TYPE_DEFAULT_VALUE = CAMERA_TYPE_USB;
	public static final String CAMERA_TYPE_VALUE = CAMERA_TYPE_USB;
	public static final String ENABLE_TIMELINE_KEY = "EnableTimeline";
	/**
	 * Stream URL to fall back on for an IP camera when no address has been stored.
	 */
	public static final String IP_CAMERA_ADDRESS_DEFAULT_VALUE = "http://192.168.1.20/img/video.mjpeg";
	public static final String IP_CAMERA_ADDRESS_KEY = "IpCameraAddress";
	public static final String LOGIN_PASSWORD_KEY = "LoginPassword";
	public static final String LOGIN_USERNAME_KEY = "LoginUsername";
	public static final String PERSIST_STREAM_PROFILE_KEY = "PersistStreamProfiles";
	public static final String REMEMBER_USER_KEY = "RememberUser";
	public static final String SERVER_ADDRESS_KEY = "ServerAddress";
	public static final String SERVER_PORT_KEY = "ServerPort";
	public static final String USE_BASIC_AUTH_KEY = "UseBasicAuthentication";
	/**
	 * Basic authentication stays off unless a stored value turns it on.
	 */
	public static final boolean USE_BASIC_AUTH_DEFAULT_VALUE = false;
	public static final String VIDEO_DEVICE_SOURCE_KEY = "VideoDeviceSource";
	public static final String VIDEO_STREAM_TYPE_KEY = "VideoStreamType";

}
