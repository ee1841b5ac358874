package com.meldetec.teloletbusmajulancar;

/**
 * Passes stream info on for its item; on error, keeps the text only for codes -1 and -3, dropping
 * others.
 */
final class Audio144625_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback
{
  final Audio144625 owner;
  final AudioItem item;
  
  Audio144625_TrackInfoDownloadCallback(Audio144625 audio144625, AudioItem audioitem)
  {
    owner = audio144625;
    item = audioitem;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo param)
  {
    owner.showTrackInfo(item, param);
  }
  
  @Override
  public final void onError(String param, int errorId)
  {
    switch (errorId)
    {
    default: 
      break;
    case -1: 
    case -3: 
      // Overwrites any earlier value, so only the latest -1 or -3 error text is kept.
      owner.lastBadHtml = param;
    }
  }
}
