/*
 * Contract of the audio cache index, keyed by source URI. Lookups never return null, and each
 * setter changes one field of one entry. setListener registers the Callback that hears about state
 * changes.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * The audio cache index as its users see it: one CacheItem per source URI, with its cache path,
 * cached flag, progress and state. AudioCacheMap holds it; AudioCacheService forwards to it.
 */
public interface CacheSyncListener {

	/**
	 * Told of every state change of an item.
	 */
	interface Callback {
		/**
		 * The callback receives the source URI and its new state, not the CacheItem itself.
		 */
		void onStatusChanged(String fileUri, CacheItem.CacheState status);
	}

	/** The item, or CacheItem.empty() when the URI has none; never null. */
	CacheItem getItem(String fileUri);

	/** The directory that holds the cached files. */
	String getCachePath();

	void setListener(Callback l);

	void setProgress(String fileUri, int progress);

	void setItemStatus(String fileUri, int progress, CacheItem.CacheState s);

	void setStatus(String fileUri, CacheItem.CacheState s);

	void setPath(String fileUri, String newPath);

	void setCached(String fileUri, boolean cached);

	boolean hasItem(String fileUri);

	boolean isCached(String fileUri);

	/** The item's state, or NONE when the URI has no item. */
	CacheItem.CacheState getStatus(String fileUri);

	/** The stored cache path, or "" when there is none. */
	String getPath(String fileUri);

	/** The path a download writes to before it is complete, or "" when there is no path. */
	String getTempPath(String fileUri);

	/** A new path under getCachePath() for the URI; it is not stored. */
	String createPath(String fileUri);
}
