/*
 * Fixed settings with no stored values behind them: caching is always on and automatic download is
 * always off.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * The audio cache settings the players' cache tasks read: keep cached files, download queued ones.
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
