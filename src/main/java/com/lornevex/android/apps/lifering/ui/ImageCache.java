package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-level cache for loaded images: a memory LRU sized as a share of the VM heap, and a folder
 * of JPEG files under the app's cache dir. New entries reach the disk on flush() or close().
 */
public class ImageCache {

	public static class ImageCacheParams {
		final File diskCacheDir;
		int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/** Memory cache size as a share (0.01 to 0.8) of the VM's maximum heap. */
		public void setMemoryPercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemoryPercent - percent must be between 0.01 and 0.8 (inclusive)");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private final LruCache<String, BitmapDrawable> memoryCache;
	private final File diskDir;
	private final Map<String, Bitmap> pendingWrites = new LinkedHashMap<>();

	public ImageCache(ImageCacheParams params) {
		diskDir = params.diskCacheDir;
		memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				if (oldValue instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue).setInUse(false);
				}
			}

			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				int kb = bitmap == null ? 0 : bitmap.getByteCount() / 1024;
				return kb == 0 ? 1 : kb;
			}
		};
	}

	public void addBitmapToCache(String key, BitmapDrawable value) {
		if (key == null || value == null) {
			return;
		}
		if (value instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) value).setInUse(true);
		}
		memoryCache.put(key, value);
		synchronized (pendingWrites) {
			if (!diskFile(key).exists()) {
				pendingWrites.put(key, value.getBitmap());
			}
		}
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return key == null ? null : memoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		File file = diskFile(key);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void clearCache() {
		memoryCache.evictAll();
		synchronized (pendingWrites) {
			pendingWrites.clear();
		}
		File[] files = diskDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/** Writes the entries added since the last flush to the disk folder. */
	public void flush() {
		Map<String, Bitmap> batch;
		synchronized (pendingWrites) {
			batch = new LinkedHashMap<>(pendingWrites);
			pendingWrites.clear();
		}
		if (batch.isEmpty()) {
			return;
		}
		diskDir.mkdirs();
		for (Map.Entry<String, Bitmap> e : batch.entrySet()) {
			Bitmap bitmap = e.getValue();
			if (bitmap == null || bitmap.isRecycled()) {
				continue;
			}
			try (OutputStream out = new FileOutputStream(diskFile(e.getKey()))) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} catch (IOException ignored) {
			}
		}
	}

	public void close() {
		flush();
		memoryCache.evictAll();
	}

	private File diskFile(String key) {
		return new File(diskDir, Integer.toHexString(key.hashCode()) + "_" + key.length() + ".jpg");
	}
}
