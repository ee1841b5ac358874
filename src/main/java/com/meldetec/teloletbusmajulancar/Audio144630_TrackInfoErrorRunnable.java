package com.meldetec.teloletbusmajulancar;

import android.widget.Toast;

/*package*/
final class Audio144630_TrackInfoErrorRunnable implements java.lang.Runnable {
	final Audio144630 this$0;
	Audio144630_TrackInfoErrorRunnable(Audio144630 audio)
	{
		this.this$0 = audio;
	}
	@Override
	public final void run()
	{
		// Leaves every track info field and showingTrackInfo unchanged.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
