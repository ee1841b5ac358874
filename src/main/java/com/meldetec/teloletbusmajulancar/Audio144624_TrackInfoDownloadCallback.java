package com.meldetec.teloletbusmajulancar;

/**
 * Passes stream info on for its item; on error, keeps the text only for codes -1 and -3, dropping
 * others.
 */
final class Audio144624_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback
{
  final Audio144624 owner;
  final AudioItem item;
  
  Audio144624_TrackInfoDownloadCallback(Audio144624 audio144624, AudioItem audioitem)
  {
    owner = audio144624;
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
      case -3: 
      case -1: 
        // Overwrites any earlier value, so only the latest -1 or -3 error text is kept.
        owner.lastErrorHtml = param;
        break;
    }
  }
}
