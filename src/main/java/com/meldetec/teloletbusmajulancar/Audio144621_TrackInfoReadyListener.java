/*
 * Fills the Audio144621 track-info fields from one AudioItem and its read tags, then opens dialog
 * 2. The pending task and item are cleared first, so the request counts as finished whatever the
 * result, and the Shoutcast field is always blanked on this path.
 */
package com.meldetec.teloletbusmajulancar;

final class Audio144621_TrackInfoReadyListener implements TrackInfoListener {

	final Audio144621 audio;
	final AudioItem item;

	Audio144621_TrackInfoReadyListener(Audio144621 player, AudioItem item) {
		this.audio = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.pendingTrackItem = null;

		audio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		// Each new track's dialog starts from a scroll offset of 0.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
