package com.meldetec.teloletbusmajulancar;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, once, on the UI thread.
 */
interface TrackInfoListener {

	/** info is null when the tags could not be read. */
	void onTrackInfo(TrackInfo info);
}
