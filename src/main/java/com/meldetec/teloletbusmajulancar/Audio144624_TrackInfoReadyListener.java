/*
 * Receives the tags read for one Audio144624 item and shows them in the owner's track-info dialog.
 * The owner's currentTask and pendingItem are cleared first, which marks the lookup as done
 * whatever it returned. The Shoutcast field is always blanked on this path.
 */
package com.meldetec.teloletbusmajulancar;

final class Audio144624_TrackInfoReadyListener implements TrackInfoListener
{
  final Audio144624 owner;
  final AudioItem item;
  
  Audio144624_TrackInfoReadyListener(Audio144624 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * A null trackInfo still opens the dialog, with artist, album and year left blank.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown; title and description always come from the
    // item.
    owner.removeDialog(Audio144624.DIALOG_GETTING_TRACK_INFO);
    owner.currentTask = null; owner.pendingItem = null;
    
    owner.trackTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    
    // Each new track starts from a scroll offset of 0. showingTrackInfo is set before showDialog,
    // which prepares the dialog straight away.
    owner.scrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio144624.DIALOG_TRACK_INFO);
  }
}
