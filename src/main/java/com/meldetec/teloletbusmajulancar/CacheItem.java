/*
 * Mutable record of one audio cache entry, filled in by the cache index. Its fields start empty
 * and NONE, so an entry that was never set reads as not cached.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * One entry of the audio cache: a source URI, its local cache file, whether that file is
 * complete, and the entry's download or playback state.
 */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * uri and path start as "" instead of null, so they can be compared or tested without a null
	 * check.
	 */
	public String uri = "";
	public String path = "";
	public boolean cached;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * The shared item returned for URIs that have no entry. It is never changed.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
