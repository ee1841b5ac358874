/*
 * Shows Audio144624's track-info dialog from the AudioItem alone, the same result as the ready
 * listener receiving null. The pending task and item are cleared, artist, album, year and
 * Shoutcast are blanked, and the scroll offset resets to 0.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Fallback that fills only title and description.
 */
final class Audio144624_TrackInfoFallback implements Runnable
{
  final Audio144624 owner;
  final AudioItem item;
  
  Audio144624_TrackInfoFallback(Audio144624 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(Audio144624.DIALOG_GETTING_TRACK_INFO);
    owner.currentTask = null; owner.pendingItem = null;
    
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.scrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio144624.DIALOG_TRACK_INFO);
  }
}
