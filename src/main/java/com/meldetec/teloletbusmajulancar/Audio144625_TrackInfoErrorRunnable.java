/*
 * Touches none of Audio144625's track state. infoTask, pendingInfoItem, showingTrackInfo and every
 * track field keep their values.
 */
package com.meldetec.teloletbusmajulancar;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when the track info cannot be fetched.
 */
final class Audio144625_TrackInfoErrorRunnable implements Runnable
{
  final Audio144625 owner;
  
  Audio144625_TrackInfoErrorRunnable(Audio144625 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
