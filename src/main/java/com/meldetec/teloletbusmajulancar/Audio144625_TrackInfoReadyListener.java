package com.meldetec.teloletbusmajulancar;

final class Audio144625_TrackInfoReadyListener implements TrackInfoListener
{
  final Audio144625 owner;
  final AudioItem item;
  
  Audio144625_TrackInfoReadyListener(Audio144625 audio144625, AudioItem audioitem)
  {
    owner = audio144625;
    item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown; title and description always come from the
    // item, never from trackInfo.
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingInfoItem = null;
    
    final Audio144625 audio144625 = owner;
    AudioItem id = item;
    audio144625.trackInfoTitle = id.title;
    if (trackInfo != null)
    {
      audio144625.trackInfoArtist = trackInfo.artist;
      audio144625.trackInfoAlbum = trackInfo.album;
      audio144625.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio144625.trackInfoArtist = "";
      audio144625.trackInfoAlbum = "";
      audio144625.trackInfoYear = "";
    }
    audio144625.trackInfoShoutcast = "";
    audio144625.trackInfoDescription = id.description;
    

    audio144625.trackInfoScrollY = 0;
    audio144625.showingTrackInfo = true;
    audio144625.showDialog(2);
  }
}
