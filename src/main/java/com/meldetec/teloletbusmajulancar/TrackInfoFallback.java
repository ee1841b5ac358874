package com.meldetec.teloletbusmajulancar;

/**
 * When no track info or track metadata is available, populate the track info dialog
 * with information from the playlist.
 *
 */
final class TrackInfoFallback implements Runnable {
	/**
	 * The parent activity.
	 */
	private final Audio144626 activity;
	/**
	 * The currently playing AudioItem representing the stream.
	 */
	private final AudioItem item;
	/**
	 * Constructor grabbing values of interest from the parent activity.
	 * @param activity the parent Audio144626 activity
	 * @param item the currently playing AudioItem representing the stream
	 */
	TrackInfoFallback(Audio144626 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	/**
	 * Initialize the track info dialog and show the UI.
	 */
	@Override
	public final void run() {
		// Dismiss the progress dialog
		activity.removeDialog(Audio144626.DIALOG_GETTING_INFO);
		// Only the title and description come from the item, which must not be null; the other
		// fields are blanked because no track info or metadata exists.
		activity.pendingTask = null; activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Show the track info dialog
		activity.showDialog(Audio144626.DIALOG_TRACK_INFO);
	}
}
