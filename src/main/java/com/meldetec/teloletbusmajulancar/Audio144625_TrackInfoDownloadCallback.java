/*
 * Ties an HtmlFetchTask's outcome to one Audio144625 item. On success, showTrackInfo gets that
 * item and the fetched StreamInfo. The listed errors store the page on lastBadHtml.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Passes stream info on for its item; on error, keeps the text only for codes -1 and -3, dropping
 * others.
 */
final class Audio144625_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback
{
  final Audio144625 owner;
  final AudioItem item;
  
  Audio144625_TrackInfoDownloadCallback(Audio144625 owner, AudioItem item)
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
    // Default comes first and the last case ends without a break, and neither changes which codes
    // store the page.
    default: 
      break;
    case HtmlFetchTask.ERROR_BAD_HTML: 
    case HtmlFetchTask.ERROR_BAD_FIELDS: 
      // Overwrites any earlier value, so only the latest -1 or -3 error text is kept.
      owner.lastBadHtml = html;
    }
  }
}
