package com.meldetec.teloletbusmajulancar;

/*package*/
final class Audio144630_TrackInfoFallback implements java.lang.Runnable {
	final Audio144630 this$0;
	final AudioItem val$item;
	Audio144630_TrackInfoFallback(Audio144630 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}
	@Override
	public final void run()
	{
		// Same fields as the listener path with no track info.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.pendingTrack = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
