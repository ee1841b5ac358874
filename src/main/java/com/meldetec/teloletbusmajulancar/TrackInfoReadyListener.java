package com.meldetec.teloletbusmajulancar;

/**
 * Mediate the signal that track info is ready to
 * be used and do the necessary UI update.
 *
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	/**
	 * The parent activity.
	 */
	private final Audio144626 activity;
	/**
	 * A reference to the track currently playing.
	 */
	private final AudioItem item;
	/**
	 * Constructor capturing relevant data from the parent activity.
	 * @param activity the parent Audio144626 activity
	 * @param item the current track playing
	 */
	TrackInfoReadyListener(Audio144626 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Handle an event indicating that {@link TrackInfo} is available for
	 * this station.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismiss the progress dialog
		activity.removeDialog(Audio144626.DIALOG_GETTING_INFO);
		activity.pendingTask = null; activity.pendingTrackItem = null;
		// All trackInfo fields are filled before showDialog runs.
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";			
		}
		// Always cleared on this path, whatever info holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Show the track info dialog
		activity.showDialog(Audio144626.DIALOG_TRACK_INFO);		
	}
}
