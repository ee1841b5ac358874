/*
 * Builds a TrackInfo from a MediaMetadataRetriever and fills gaps in artist and year from related
 * keys.
 */
package com.meldetec.teloletbusmajulancar;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; null or "" means the tag is absent.
 */
class TrackInfo {

	String title;
	String artist;
	String album;
	String year;

	/** Reads the tags from a retriever whose data source is set. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// A file tagged only with an album artist still gets an artist.
		if (info.artist == null) {
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		// The date must start with four digits; for example, "20160501T000000.000Z" gives year
		// "2016", while a date without leading digits leaves year null.
		if (info.year == null && date != null && date.matches("\\d{4}.*")) {
			info.year = date.substring(0, 4);
		}
		return info;
	}
}
