package com.meldetec.teloletbusmajulancar;

/**
 * Receives the result of downloading track metadata for a stream.
 *
 */
final class TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback {
	/**
	 * The parent activity.
	 */
	private final Audio144626 activity;
	/**
	 * The playlist item representing the currently playing track/stream.
	 */
	private final AudioItem item;
	/**
	 * Constructor. Captures references needed to invoke auxiliary methods
	 * on the parent activity.
	 * @param activity the parent Audio144626 activity
	 * @param item the playlist item representing the currently playing stream
	 */
	TrackInfoDownloadCallback(Audio144626 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	/**
	 * On download, pass the track metadata for the stream to the activity.
	 */
	@Override
	public final void onStreamInfo(final StreamInfo metadata) {
		// Passes the item captured at construction along with the downloaded metadata.
		activity.showTrackInfo(item, metadata);
	}
	
	/**
	 * If the attempt to get track info fails with certain codes,
	 * keep the response body in the activity.
	 */
	@Override
	public final void onError(String body, int responseCode) {
		// These two codes share one assignment by falling through; the body is kept only for those
		// codes, and every other code is ignored.
		switch (responseCode) {
		case HtmlFetchTask.ERROR_BAD_FIELDS:
		case HtmlFetchTask.ERROR_BAD_HTML:
			activity.lastBadHtml = body;
		default:
			break;
		}
	}
}
