/*
 * Works in TrackInfoTask's background step: it points a MediaMetadataRetriever at the URL, reads
 * the tags into a TrackInfo, and always releases the retriever. It then hands the result to the
 * listener, or null after any runtime failure.
 */
package com.meldetec.teloletbusmajulancar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL and hands them to its listener.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		listener.onTrackInfo(result);
	}
}
