/*
 * Answers the players' podcast settings; the context is not read, and the only answer is the
 * stream type.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;

/**
 * The players' podcast settings: the player type they play with.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** No setting chooses another type, so it is always STREAM. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
