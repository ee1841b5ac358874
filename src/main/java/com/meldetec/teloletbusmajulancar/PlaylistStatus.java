/*
 * Lists a playlist manager's load, expand and save stages, along with their finished, failed and
 * cancelled outcomes.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Where a playlist manager stands with loading, expanding and saving; stored by name in its
 * preferences under "STATUS".
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
