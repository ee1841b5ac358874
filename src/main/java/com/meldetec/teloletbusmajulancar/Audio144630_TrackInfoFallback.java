/*
 * Opens Audio144630's dialog 2 from the AudioItem alone. trackInfoTask and pendingTrack are
 * cleared, title and description come from the item, the other fields are blanked and the scroll
 * offset returns to 0.
 */
package com.meldetec.teloletbusmajulancar;

/*package*/
final class Audio144630_TrackInfoFallback implements Runnable {
	final Audio144630 owner;
	final AudioItem item;
	Audio144630_TrackInfoFallback(Audio144630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Same fields as the listener path with no track info.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrack = null;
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
