package com.meldetec.teloletbusmajulancar;

final class Audio144629_TrackInfoFallback implements Runnable {
	final Audio144629 owner;
	final AudioItem item;
	
	Audio144629_TrackInfoFallback(Audio144629 audio, AudioItem audioitem) {
		this.owner = audio;
		this.item = audioitem;
	}
	
    @Override
    public final void run() {
    	AudioItem audioitem = item;
    	owner.removeDialog(3);
    	owner.trackInfoTask = null; owner.pendingTrackItem = null;
	    owner.trackInfoTitle = audioitem.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = audioitem.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
    }
}
