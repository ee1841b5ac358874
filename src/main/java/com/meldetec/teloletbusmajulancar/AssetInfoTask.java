/*
 * Runs a TrackInfoTask over one asset descriptor. The background step reads the tags with
 * MediaMetadataRetriever, and the result step passes them to the listener, or null when they could
 * not be read.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to its listener.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			// The retriever and the descriptor are both released on every path, so the caller must
			// not use the descriptor afterwards.
			try {
				retriever.release();
				afd.close();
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
