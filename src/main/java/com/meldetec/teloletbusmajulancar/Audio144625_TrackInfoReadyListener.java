/*
 * Completes a tag lookup for one Audio144625 item. The owner's infoTask and pendingInfoItem are
 * cleared. Artist, album and year come from the TrackInfo, or are blanked when it is null. The
 * Shoutcast field is always blanked, and dialog 2 is shown with showingTrackInfo already true.
 */
package com.meldetec.teloletbusmajulancar;

final class Audio144625_TrackInfoReadyListener implements TrackInfoListener
{
  final Audio144625 owner;
  final AudioItem item;
  
  Audio144625_TrackInfoReadyListener(Audio144625 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown; title and description always come from the
    // item, never from trackInfo.
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingInfoItem = null;
    
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    

    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
