/*
 * Process-wide LRU memory cache of thumbnails, sized in bytes. The first getInstance creates it; a
 * lookup that misses hands control to the load task, and the task fills the cache through put.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The app's memory cache of decoded thumbnails, keyed by asset path. A miss starts the given load
 * task, which puts the thumbnail here when it is decoded.
 */
public class BitmapCache {

	private static BitmapCache instance;

	private final LruCache<String, BitmapDrawable> cache;

	private BitmapCache() {
		// The budget is one eighth of the heap limit, in bytes. Example: a 256 MB limit allows 32
		// MB of bitmaps before the least recently used ones are evicted.
		cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Entries are measured in bytes to match the byte budget.
				return value.getBitmap().getByteCount();
			}
		};
	}

	/**
	 * The context is not used. synchronized keeps two threads from each creating a cache.
	 */
	public static synchronized BitmapCache getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/** Returns the cached thumbnail, or starts the task and returns null. */
	public BitmapDrawable getBitmap(String key, ThumbnailLoadTask task) {
		BitmapDrawable drawable = cache.get(key);
		if (drawable == null) {
			// Every miss starts the task, even when an earlier load of the same key has not
			// finished.
			task.start(this);
		}
		return drawable;
	}

	void put(String key, BitmapDrawable drawable) {
		cache.put(key, drawable);
	}
}
