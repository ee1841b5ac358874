/*
 * Gives the same result as the ready listener receiving null TrackInfo. It clears the pending task
 * and item and resets the scroll offset before the dialog opens.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Shows dialog 2 with only the item's title and description; all fetched fields are blanked.
 */
final class Audio144621_TrackInfoFallback implements Runnable {

	final Audio144621 audio;
	final AudioItem item;

	Audio144621_TrackInfoFallback(Audio144621 player, AudioItem item) {
		this.audio = player;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.pendingTrackItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		// Set before showDialog, which creates and prepares the dialog at once, so the flag is
		// already true by then.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
