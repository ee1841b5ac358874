package com.meldetec.teloletbusmajulancar;

/**
 * Passes fetched stream info on to the player for display.
 */
final class Audio144621_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback {

	final Audio144621 audio;
	final AudioItem item;

	Audio144621_TrackInfoDownloadCallback(Audio144621 player, AudioItem item) {
		this.audio = player;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.showShoutcastTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {

		// Only codes -3 and -1 keep the returned HTML on the player; all other errors are ignored.
		switch (errorCode) {

			case -3:
			case -1:
				audio.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
}
