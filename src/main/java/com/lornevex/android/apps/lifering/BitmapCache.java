/*
 * Keeps bitmaps under string keys as soft references in a synchronized map, so the collector can
 * reclaim them, and evict drops one entry.
 */
package com.lornevex.android.apps.lifering;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
	
	private Map<String, SoftReference<Bitmap>> cache;

	
	public BitmapCache() {
		
		cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	}
	
	public void evict(String key) {
		
		if (!cache.containsKey(key))
            return;
		
		// if in cache, remove the existing value
		cache.remove(key);
	}
}
