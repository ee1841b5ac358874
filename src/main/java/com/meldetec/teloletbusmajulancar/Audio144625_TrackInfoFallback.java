package com.meldetec.teloletbusmajulancar;

/**
 * Fallback that fills only title and description.
 */
final class Audio144625_TrackInfoFallback implements Runnable
{
  final Audio144625 owner;
  final AudioItem item;
  
  Audio144625_TrackInfoFallback(Audio144625 audio144625, AudioItem audioitem)
  {
    owner = audio144625;
    item = audioitem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingInfoItem = null;
    
    final Audio144625 audio144625 = owner;
    AudioItem id = item;
    audio144625.trackInfoTitle = id.title;
    audio144625.trackInfoArtist = "";
    audio144625.trackInfoAlbum = "";
    audio144625.trackInfoYear = "";
    audio144625.trackInfoShoutcast = "";
    audio144625.trackInfoDescription = id.description;
    audio144625.trackInfoScrollY = 0;
    audio144625.showingTrackInfo = true;
    audio144625.showDialog(2);
  }
}
