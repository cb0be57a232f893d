// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): loads tiles on a few worker threads from a bounded queue of requests, newest
// first. Subclasses give the loader. Written from the callers in this project.
package org.velrolor.osm.tileprovider;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class OpenStreetMapAsyncTileProvider {
	private final int mThreadPoolSize;
	private final int mPendingQueueSize;
	private final ThreadGroup mThreadPool;
	private final LinkedHashMap<OpenStreetMapTile, Object> mPending = new LinkedHashMap<OpenStreetMapTile, Object>();
	private final LinkedHashMap<OpenStreetMapTile, Object> mWorking = new LinkedHashMap<OpenStreetMapTile, Object>();
	protected final IOpenStreetMapTileProviderCallback mCallback;

	public OpenStreetMapAsyncTileProvider(final IOpenStreetMapTileProviderCallback callback,
			final int threadPoolSize, final int pendingQueueSize) {
		mCallback = callback;
		mThreadPoolSize = threadPoolSize;
		mPendingQueueSize = pendingQueueSize;
		mThreadPool = new ThreadGroup(threadGroupName());
	}

	/** Queues a tile; the oldest request is dropped when the queue is full. */
	public void loadMapTileAsync(final OpenStreetMapTile tile) {
		final int activeCount;
		synchronized (mPending) {
			if (mWorking.containsKey(tile)) return;
			mPending.remove(tile);
			mPending.put(tile, tile);
			while (mPending.size() > mPendingQueueSize) {
				mPending.remove(mPending.keySet().iterator().next());
			}
			activeCount = mThreadPool.activeCount();
		}
		if (activeCount < mThreadPoolSize) {
			new Thread(mThreadPool, getTileLoader()).start();
		}
	}

	/** Drops the queued requests; running loads finish. */
	public void stopWorkers() {
		synchronized (mPending) {
			mPending.clear();
		}
		mThreadPool.interrupt();
	}

	protected abstract String threadGroupName();

	protected abstract Runnable getTileLoader();

	public class CantContinueException extends Exception {
		private static final long serialVersionUID = 1L;

		public CantContinueException(final String message) {
			super(message);
		}
	}

	protected abstract class TileLoader implements Runnable {
		public abstract void loadTile(OpenStreetMapTile tile) throws CantContinueException;

		private OpenStreetMapTile nextTile() {
			synchronized (mPending) {
				OpenStreetMapTile result = null;
				for (final Map.Entry<OpenStreetMapTile, Object> e : mPending.entrySet()) {
					result = e.getKey();
				}
				if (result != null) {
					mPending.remove(result);
					mWorking.put(result, result);
				}
				return result;
			}
		}

		/** Ends the request; on success the callback gets the file's path. */
		protected void tileLoaded(final OpenStreetMapTile tile, final String path, final boolean success) {
			synchronized (mPending) {
				mWorking.remove(tile);
			}
			if (success && path != null && mCallback != null) {
				mCallback.mapTileRequestCompleted(tile, path);
			}
		}

		@Override
		public final void run() {
			OpenStreetMapTile tile;
			while ((tile = nextTile()) != null) {
				try {
					loadTile(tile);
				} catch (final CantContinueException e) {
					synchronized (mPending) {
						mPending.clear();
						mWorking.remove(tile);
					}
				} catch (final Throwable e) {
					tileLoaded(tile, null, false);
				}
			}
		}
	}
}
