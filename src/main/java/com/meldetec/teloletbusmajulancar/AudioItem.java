/*
 * Immutable description of one playlist track, passed between components as a Parcelable.
 * TrackType decides how the track is opened and whether it may be shared or cached. equals
 * compares every field, while isSameTrack compares only the uri.
 */
package com.meldetec.teloletbusmajulancar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address, texts and the kind of source it comes from.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, as named in a player's track-types array: "asset", "url" or
	 * "stream".
	 */
	public enum TrackType {
		/**
		 * REMOTE is the constant for the "url" name; isLiveStream is true only for STREAM.
		 */
		ASSET, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * An unknown or empty name gives REMOTE when the file has a scheme, else ASSET.
		 */
		public static TrackType parse(String typeName, String file) {
			if ("asset".equalsIgnoreCase(typeName)) {
				return ASSET;
			} else if ("url".equalsIgnoreCase(typeName)) {
				return REMOTE;
			} else if ("stream".equalsIgnoreCase(typeName)) {
				return STREAM;
			}
			return (file != null && file.contains("://")) ? REMOTE : ASSET;
		}
	}

	/**
	 * Built with a null uri, so isSameTrack never matches it, not even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this(uri, title, description, type, null, null, null);
	}

	public AudioItem(String uri, String title, String description, TrackType type,
			String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type is stored as ASSET, so type is never null and writeToParcel can call
		// type.name().
		this.type = (type != null) ? type : TrackType.ASSET;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * The reads must follow writeToParcel's order: uri, title, description, type name, artist,
	 * album, year. valueOf throws for a name that is not a TrackType constant.
	 */
	public AudioItem(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
				in.readString(), in.readString(), in.readString());
	}

	/** The placeholder that matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** A remote file or stream whose address can be shared. */
	public boolean hasShareableUri() {
		return type != TrackType.ASSET && uri != null && uri.contains("://");
	}

	/** A remote file that may be downloaded to the cache. */
	public boolean isCacheable() {
		// Only REMOTE over http or https qualifies; a STREAM, or a REMOTE with any other scheme,
		// does not.
		return type == TrackType.REMOTE && uri != null
				&& (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isSameTrack(AudioItem other) {
		// Tracks match by uri alone, so two items with different titles but the same uri are the
		// same track; a null uri matches nothing.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Null-tolerant form: the result is false when either a or b is null.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) o;
		// Unlike isSameTrack, every field takes part here, and two null uris count as equal.
		return eq(uri, item.uri) && eq(title, item.title) && eq(description, item.description)
				&& type == item.type && eq(artist, item.artist) && eq(album, item.album)
				&& eq(year, item.year);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal items hash alike.
		return java.util.Arrays.hashCode(new Object[] { uri, title, description, type, artist, album, year });
	}

	private static boolean eq(String a, String b) {
		return (a == null) ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// Written by name rather than by ordinal, so the constructor can read it back with
		// valueOf.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
