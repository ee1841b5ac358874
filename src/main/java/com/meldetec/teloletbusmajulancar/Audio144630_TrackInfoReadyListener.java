package com.meldetec.teloletbusmajulancar;

/*package*/
final class Audio144630_TrackInfoReadyListener implements TrackInfoListener {
	final Audio144630 this$0;
	final AudioItem val$item;
	Audio144630_TrackInfoReadyListener(Audio144630 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.pendingTrack = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null track info clears artist, album and year to empty strings; title and description
		// always come from the item.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// Set before the dialog is shown: onPrepareDialog fills it only while this is true.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
