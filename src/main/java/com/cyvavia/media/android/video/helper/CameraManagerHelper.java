/*
 * Gets the camera2 CameraManager by casting the Context's camera system service.
 */
package com.cyvavia.media.android.video.helper;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public class CameraManagerHelper {
	public static CameraManager getCameraManager(final Context context) {
		return((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
	}
}
