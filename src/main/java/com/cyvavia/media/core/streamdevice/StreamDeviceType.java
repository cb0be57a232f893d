/*
 * Declares four stream device types, DEFAULT plus three camera kinds, with no fields or methods.
 */
package com.cyvavia.media.core.streamdevice;

public enum StreamDeviceType {
	DEFAULT, ANDROID_CAMERA, MJPEG_IP_CAMERA, H264_IP_CAMERA
}
