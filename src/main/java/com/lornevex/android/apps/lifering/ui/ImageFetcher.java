package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photos and video thumbnails into ImageViews off the main thread, scaled to about
 * imageSize pixels, through an ImageCache. Loading can be paused (while the screen is paused or a
 * list flings) and is dropped for a view that was given another file meanwhile.
 */
public class ImageFetcher {

	private final Context context;
	private final int imageSize;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Object pauseLock = new Object();
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private ImageCache imageCache;
	private boolean pauseWork;
	private boolean exitTasksEarly;

	public ImageFetcher(Context context, int imageSize) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.imageSize = imageSize;
	}

	public void init(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		imageCache = new ImageCache(params);
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			if (!pause) {
				pauseLock.notifyAll();
			}
		}
	}

	/** Shows the image of file in view, from the cache at once or else once it is loaded. */
	public void loadInto(final File file, final ImageView view, final boolean video) {
		if (file == null || view == null) {
			return;
		}
		final String key = (video ? "video:" : "image:") + file.getPath();
		BitmapDrawable cached = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
		view.setTag(key);
		if (cached != null) {
			view.setImageDrawable(cached);
			return;
		}
		view.setImageDrawable(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (pauseLock) {
					while (pauseWork && !exitTasksEarly) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (exitTasksEarly && pauseWork) {
					return;
				}
				Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromDiskCache(key) : null;
				if (bitmap == null) {
					bitmap = video ? ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND)
							: decodeSampled(file.getPath(), imageSize);
				}
				if (bitmap == null) {
					return;
				}
				final BitmapDrawable drawable = new RecyclingBitmapDrawable(context.getResources(), bitmap);
				if (imageCache != null) {
					imageCache.addBitmapToCache(key, drawable);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(view.getTag())) {
							view.setImageDrawable(drawable);
						}
					}
				});
			}
		});
	}

	static Bitmap decodeSampled(String path, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (reqSize > 0) {
			while (options.outWidth / (sample * 2) >= reqSize && options.outHeight / (sample * 2) >= reqSize) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	public void flush() {
		if (imageCache != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					imageCache.flush();
				}
			});
		}
	}

	public void close() {
		setExitTasksEarly(true);
		setPauseWork(true);
		final ImageCache cache = imageCache;
		if (cache != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					cache.close();
				}
			});
		}
		executor.shutdown();
	}
}
