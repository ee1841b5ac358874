/*
 * Completes a tag lookup for one Audio144630 item by filling the owner's trackInfo fields and
 * showing dialog 2. trackInfoTask and pendingTrack are cleared whatever the result, and the
 * Shoutcast field is always blanked on this path.
 */
package com.meldetec.teloletbusmajulancar;

/*package*/
final class Audio144630_TrackInfoReadyListener implements TrackInfoListener {
	final Audio144630 owner;
	final AudioItem item;
	Audio144630_TrackInfoReadyListener(Audio144630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		// Null track info clears artist, album and year to empty strings; title and description
		// always come from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// For a new track the saved scroll offset starts again at 0.
		owner.trackInfoScrollY = 0;
		// Set before the dialog is shown: onPrepareDialog fills it only while this is true.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
