package com.meldetec.teloletbusmajulancar;

/**
 * Fallback that fills only title and description.
 */
final class Audio144624_TrackInfoFallback implements Runnable
{
  final Audio144624 owner;
  final AudioItem item;
  
  Audio144624_TrackInfoFallback(Audio144624 audio144624, AudioItem audioitem)
  {
    owner = audio144624;
    item = audioitem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.currentTask = null; owner.pendingItem = null;
    
    final Audio144624 audio144624 = owner;
    AudioItem id = item;
    audio144624.trackTitle = id.title;
    audio144624.trackArtist = "";
    audio144624.trackAlbum = "";
    audio144624.trackYear = "";
    audio144624.trackShoutcast = "";
    audio144624.trackDescription = id.description;
    audio144624.scrollY = 0;
    audio144624.showingTrackInfo = true;
    audio144624.showDialog(2);
  }
}
