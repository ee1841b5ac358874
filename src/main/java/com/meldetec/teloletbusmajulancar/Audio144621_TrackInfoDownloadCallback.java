/*
 * Links one HtmlFetchTask to one Audio144621 player and the AudioItem being looked up, so
 * showShoutcastTrackInfo always gets the item the fetch was made for.
 */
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

		// Only these two codes keep the returned HTML on the player; all other errors are ignored.
		switch (errorCode) {

			case HtmlFetchTask.ERROR_BAD_FIELDS:
			case HtmlFetchTask.ERROR_BAD_HTML:
				// Each such error overwrites the previous page, so only the latest one is kept.
				audio.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
}
