/*
 * Runs when Audio144630's track-info lookup fails. It removes dialog 3 and shows a long toast
 * saying the info is unavailable.
 */
package com.meldetec.teloletbusmajulancar;

import android.widget.Toast;

/*package*/
final class Audio144630_TrackInfoErrorRunnable implements Runnable {
	final Audio144630 owner;
	Audio144630_TrackInfoErrorRunnable(Audio144630 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		// Leaves every track info field and showingTrackInfo unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
