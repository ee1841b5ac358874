/*
 * Ends a tag lookup for one Audio144629 item. The owner's trackInfoTask and pendingTrackItem are
 * cleared. Artist, album and year come from the TrackInfo, or are blanked when it is null, and
 * title and description always come from the item.
 */
package com.meldetec.teloletbusmajulancar;

final class Audio144629_TrackInfoReadyListener implements TrackInfoListener {
	final Audio144629 owner;
	final AudioItem item;
	
	Audio144629_TrackInfoReadyListener(Audio144629 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    /**
     * The fields are filled before refresh, prepare and show, so the dialog shows this track's
     * values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);
    	owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This path never fills the Shoutcast field.
		owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
    }
}
