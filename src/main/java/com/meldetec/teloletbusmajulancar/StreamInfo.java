/*
 * An immutable snapshot of a stream server's listener counts, status, bitrate and current song.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Status of a live stream server, as read from its SHOUTcast status page.
 */
class StreamInfo {

	/**
	 * Zero counts and an empty title, so code that reads its fields without the reference check
	 * gets zeros and an empty string rather than null.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	/**
	 * Private, unlike the counts, and read only through getStreamTitle.
	 */
	private final String streamTitle;

	/** The arguments come in the order of the status page's fields. */
	StreamInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** The one shared instance that means "no info"; callers compare with it by reference. */
	static StreamInfo empty() {
		return EMPTY;
	}

	/** The song now playing; "" when there is none. */
	String getStreamTitle() {
		return streamTitle;
	}
}
