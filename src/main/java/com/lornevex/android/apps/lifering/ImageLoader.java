package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;
import java.lang.ref.WeakReference;

import androidx.collection.LruCache;

import app.messages.TrackFile;

/**
 * Loads bitmaps for message list rows. The memory cache is keyed by absolute file path, or by
 * the owner id of a TrackFile item. A miss starts a background load.
 */
public class ImageLoader {

    BitmapCache diskCache;

    private LruCache<String, Bitmap> mMemoryCache;

    public ImageLoader(Context context) {

        diskCache = new BitmapCache();

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // With a 256 MB heap the limit is 262144 KB, giving a 32768 KB cache. sizeOf below must
        // use the same kilobyte unit as this capacity.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // Integer division: a 100x100 ARGB_8888 bitmap is 40000 bytes and counts as 39.
            // Bitmaps under 1024 bytes count as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Renders any drawable into a bitmap. A BitmapDrawable that holds a bitmap is returned as is,
     * not redrawn, so the result is shared with the drawable.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            if (bmpDrawable.getBitmap() != null) {
                return bmpDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // createBitmap throws on a zero or negative size, and some drawables report -1 (a
        // ColorDrawable, for one).
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas, or the drawable draws at whatever bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public Bitmap getCachedBitmap(String url) {
        return mMemoryCache.get(url);
    }

    public void loadImage(Object source, ImageView iView, MessageListAdapter aListener) {

        loadImageOrIcon(source, iView, aListener, false);

    }

    /**
     * addIcon ignores source and shows the conference icon, and a null source shows the default
     * icon; both are set at once. Otherwise the bitmap comes from the memory cache, or the view
     * keeps its current image until the background load finishes.
     */
    public void loadImageOrIcon(Object source, ImageView iView, MessageListAdapter aListener, boolean addIcon) {

        Drawable d;

        if (addIcon) {
            d = LifeRingApplication.getInstance().getResources().getDrawable(R.drawable.conferenceicon);
        } else {

            String fName = null;

            if (source != null) {

                // This key must be derived exactly as in LoadImageTask, which caches under it, or
                // lookups never hit.
                if (source instanceof TrackFile) {
                    TrackFile item = ((TrackFile) source);
                    fName = item.getOwner().getId();
                } else if (source instanceof File) {
                    File file = (File) source;
                    fName = file.getAbsolutePath();

                }

                Bitmap bmap = getCachedBitmap(fName);

                if (bmap != null) {
                    iView.setImageBitmap(bmap);
                    return;
                } else {
                    // Each miss starts its own task, so repeated calls for one uncached source
                    // load it more than once.
                    LoadImageTask loadTask = new LoadImageTask(iView, aListener);
                    loadTask.execute(source);
                    return;
                }
            } else {
                d = LifeRingApplication.getInstance().getIconDrawable(0, (TrackFile) null);
            }
        }

        Bitmap b = ImageLoader.toBitmap(d);

        iView.setImageBitmap(b);

    }

    /**
     * The first bitmap stored for a key wins; later ones for the same key are dropped.
     */
    public void cacheBitmap(String fName, Bitmap b) {

        Bitmap bmap = getCachedBitmap(fName);
        if (bmap == null)
            mMemoryCache.put(fName, b);

    }

    public void evict(String url) {

        diskCache.evict(url);
        mMemoryCache.remove(url);
    }

    /**
     * Holds the view and adapter weakly so a pending load does not keep a closed list alive. If
     * the view is gone the result is still cached but not shown.
     */
    class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {

        private final WeakReference<ImageView> viewRef;
        private final WeakReference<MessageListAdapter> adapterRef;
        private Object source;

        public LoadImageTask(ImageView image, MessageListAdapter adapter) {
            viewRef = new WeakReference<ImageView>(image);
            adapterRef = new WeakReference<MessageListAdapter>(adapter);

        }

        /**
         * Runs off the main thread. A TrackFile source becomes its icon drawable rendered to a bitmap. A
         * File is decoded from disk; decodeFile returns null for an unreadable file, so nothing is
         * cached.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            this.source = params[0];

            String fName = null;
            if (source != null) {

                if (source instanceof TrackFile) {
                    TrackFile item = ((TrackFile) source);
                    fName = item.getOwner().getId();

                    Drawable d = LifeRingApplication.getInstance().getIconDrawable(0, (TrackFile) source);
                    bitmap = ImageLoader.toBitmap(d);

                } else if (source instanceof File) {
                    File file = (File) source;
                    fName = file.getAbsolutePath();

                    bitmap = BitmapFactory.decodeFile(fName);
                }
            }
            if (source != null && bitmap != null) {
                cacheBitmap(fName, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread. A null bitmap leaves the view as it was; otherwise the
            // adapter is notified so the list redraws.
            if (viewRef != null && bitmap != null && adapterRef != null) {
                final ImageView imageView = viewRef.get();
                final ArrayAdapter adapter = adapterRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
