/*
 * Shows Audio144629's dialog 2 from the AudioItem alone. After clearing trackInfoTask and
 * pendingTrackItem, it blanks artist, album, year and Shoutcast exactly as the ready listener does
 * for a null TrackInfo.
 */
package com.meldetec.teloletbusmajulancar;

final class Audio144629_TrackInfoFallback implements Runnable {
	final Audio144629 owner;
	final AudioItem item;
	
	Audio144629_TrackInfoFallback(Audio144629 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.trackInfoTask = null; owner.pendingTrackItem = null;
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
    }
}
