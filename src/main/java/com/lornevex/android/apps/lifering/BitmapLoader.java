package com.lornevex.android.apps.lifering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Decodes image files at about the size they are shown, to spare memory. */
public final class BitmapLoader {
	private BitmapLoader() {
	}

	/**
	 * Decodes the file subsampled by the largest power of two that keeps it at least width x height;
	 * null when the file is not an image.
	 */
	public static Bitmap decodeScaledBitmap(File file, int width, int height, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		options.inPreferredConfig = config;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
