/*
 * Connects an HtmlFetchTask to Audio144630 for one item. StreamInfo reaches showTrackInfo with
 * that item, and each stored error page replaces the previous one.
 */
package com.meldetec.teloletbusmajulancar;

/*package*/
final class Audio144630_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback {
	final Audio144630 owner;
	final AudioItem item;
	Audio144630_TrackInfoDownloadCallback(Audio144630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int code)
	{
		// Only these two codes keep the html in lastBadHtml; other codes are ignored.
		switch (code)
		{
			case HtmlFetchTask.ERROR_BAD_FIELDS:
			case HtmlFetchTask.ERROR_BAD_HTML:
				owner.lastBadHtml = html;
				break;
		}
	}
}
