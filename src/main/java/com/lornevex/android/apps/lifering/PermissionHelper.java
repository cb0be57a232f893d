/*
 * Static checks and requests for the app's runtime permissions, in two groups: capture (camera,
 * fine and coarse location, audio) and storage.
 */
package com.lornevex.android.apps.lifering;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

	public static boolean hasCapturePermissions(Activity owner) {
		// All four capture permissions must be granted; if any is missing, the result is false.
		return ContextCompat
				.checkSelfPermission(owner, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat
					.checkSelfPermission(owner, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat
					.checkSelfPermission(owner, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat
					.checkSelfPermission(owner, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasStoragePermissions(Activity owner ) {
		// On Android 11 (R) and later, storage access means all-files access, not the read and
		// write permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return Environment.isExternalStorageManager();
		} else {
			return ContextCompat
					.checkSelfPermission(owner, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat
						.checkSelfPermission(owner, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}
	

	public static void requestCapturePermissions(Activity owner) {
        // The request code comes back to the activity's onRequestPermissionsResult. Storage
        // requests on older versions use the same code, so the code alone does not tell the two
        // groups apart.
        ActivityCompat
		.requestPermissions(owner, new String[]{
						Manifest.permission.CAMERA,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.RECORD_AUDIO
				},
				9222);
	}

	public static void requestStoragePermissions(Activity owner) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Opens the system settings screen for this package. Its result arrives in
			// onActivityResult with code 150, and hasStoragePermissions must be called again to
			// learn whether access was granted.
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			intent.setData(Uri.parse("package:" + owner.getPackageName()));
			owner.startActivityForResult(intent, 150);
		} else {
			ActivityCompat
			.requestPermissions(owner, new String[]{
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					9222);
		}
	}
}
