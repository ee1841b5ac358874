package com.meldetec.teloletbusmajulancar;

final class Audio144624_TrackInfoReadyListener implements TrackInfoListener
{
  final Audio144624 owner;
  final AudioItem item;
  
  Audio144624_TrackInfoReadyListener(Audio144624 audio144624, AudioItem audioitem)
  {
    owner = audio144624;
    item = audioitem;
  }
  
  /**
   * A null trackInfo still opens the dialog, with artist, album and year left blank.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown; title and description always come from the
    // item.
    owner.removeDialog(3);
    owner.currentTask = null; owner.pendingItem = null;
    
    final Audio144624 audio144624 = owner;
    AudioItem id = item;
    audio144624.trackTitle = id.title;
    if (trackInfo != null)
    {
      audio144624.trackArtist = trackInfo.artist;
      audio144624.trackAlbum = trackInfo.album;
      audio144624.trackYear = trackInfo.year;
    }
    else
    {
      audio144624.trackArtist = "";
      audio144624.trackAlbum = "";
      audio144624.trackYear = "";
    }
    audio144624.trackShoutcast = "";
    audio144624.trackDescription = id.description;
    
    audio144624.scrollY = 0;
    audio144624.showingTrackInfo = true;
    audio144624.showDialog(2);
  }
}
