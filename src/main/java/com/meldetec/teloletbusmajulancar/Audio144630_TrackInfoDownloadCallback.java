package com.meldetec.teloletbusmajulancar;

/*package*/
final class Audio144630_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback {
	final Audio144630 this$0;
	final AudioItem val$item;
	Audio144630_TrackInfoDownloadCallback(Audio144630 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		this.this$0.showTrackInfo(this.val$item, info);
	}
	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the html in lastBadHtml; other codes are ignored.
		switch (code)
		{
			case -3:
			case -1:
				this.this$0.lastBadHtml = html;
				break;
		}
	}
}
