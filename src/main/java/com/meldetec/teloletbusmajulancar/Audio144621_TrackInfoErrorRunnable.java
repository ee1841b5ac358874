/*
 * Failure path for a track-info lookup on Audio144621. It changes only the dialog and the toast,
 * and leaves every trackInfo field, trackInfoTask, pendingTrackItem and showingTrackInfo as they
 * were.
 */
package com.meldetec.teloletbusmajulancar;

import android.widget.Toast;

final class Audio144621_TrackInfoErrorRunnable implements Runnable {

	final Audio144621 audio;

	Audio144621_TrackInfoErrorRunnable(Audio144621 player) {
		this.audio = player;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user that track info is unavailable.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
