/*
 * Shows Audio144625's dialog 2 from the AudioItem alone, with the same field values as a null
 * TrackInfo in the ready listener. infoTask and pendingInfoItem are cleared and the scroll offset
 * is reset before the dialog opens.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Fallback that fills only title and description.
 */
final class Audio144625_TrackInfoFallback implements Runnable
{
  final Audio144625 owner;
  final AudioItem item;
  
  Audio144625_TrackInfoFallback(Audio144625 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingInfoItem = null;
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
