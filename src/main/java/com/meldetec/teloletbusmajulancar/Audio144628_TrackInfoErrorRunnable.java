/*
 * Failure path for Audio144628. It leaves pendingTrackTask, pendingTrackItem, showingTrackInfo and
 * all track fields unchanged.
 */
package com.meldetec.teloletbusmajulancar;

import android.widget.Toast;

final class Audio144628_TrackInfoErrorRunnable
implements Runnable {

    final Audio144628 owner;

    Audio144628_TrackInfoErrorRunnable(Audio144628 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed, and a toast replaces the track-info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
