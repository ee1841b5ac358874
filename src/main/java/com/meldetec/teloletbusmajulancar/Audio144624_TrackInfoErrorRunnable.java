/*
 * Failure path for Audio144624. It closes the getting-track-info dialog only, and leaves
 * currentTask, pendingItem and the track fields untouched.
 */
package com.meldetec.teloletbusmajulancar;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio144624_TrackInfoErrorRunnable implements Runnable
{
  final Audio144624 owner;
  
  Audio144624_TrackInfoErrorRunnable(Audio144624 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(Audio144624.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
