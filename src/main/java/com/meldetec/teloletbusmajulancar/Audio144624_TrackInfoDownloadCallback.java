/*
 * Callback given to an HtmlFetchTask for one Audio144624 item. The captured item travels with the
 * result into showTrackInfo, and error pages are stored on the owner's lastErrorHtml.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Passes stream info on for its item; on error, keeps the text only for codes -1 and -3, dropping
 * others.
 */
final class Audio144624_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback
{
  final Audio144624 owner;
  final AudioItem item;
  
  Audio144624_TrackInfoDownloadCallback(Audio144624 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    owner.showTrackInfo(item, streamInfo);
  }
  
  @Override
  public final void onError(String html, int errorId)
  {
    switch (errorId)
    {
      // Default comes first here, but case order in a switch does not change which codes store the
      // page.
      default: 
        break;
      case HtmlFetchTask.ERROR_BAD_FIELDS: 
      case HtmlFetchTask.ERROR_BAD_HTML: 
        // Overwrites any earlier value, so only the latest -1 or -3 error text is kept.
        owner.lastErrorHtml = html;
        break;
    }
  }
}
