/*
 * Failure path for Audio144629. Only the dialog and a long toast change, and trackInfoTask,
 * pendingTrackItem and the track fields keep their values.
 */
package com.meldetec.teloletbusmajulancar;

import android.widget.Toast;

final class Audio144629_TrackInfoErrorRunnable implements Runnable {
	final Audio144629 owner;
	
	Audio144629_TrackInfoErrorRunnable(Audio144629 owner) {
		this.owner = owner;
	}
	
    @Override
    public final void run() {
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
