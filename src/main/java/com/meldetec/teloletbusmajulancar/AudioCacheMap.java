/*
 * Tracks one CacheItem per audio source URI. The CacheSyncListener setters create an entry on
 * first use, while the getters never add one and fall back to defaults for unknown URIs. Status
 * changes go to the single Callback given to setListener. The map is copied through a Parcel or a
 * data stream, and neither copy carries the listener, so a loaded map reports nothing until
 * setListener is called again.
 */
package com.meldetec.teloletbusmajulancar;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * The audio cache index: source URI to CacheItem. It travels between AudioCacheService and the
 * saver and loader services as a Parcelable, and is stored on disk with writeTo / readFrom.
 */
public class AudioCacheMap implements CacheSyncListener, Parcelable {

	/**
	 * A shared placeholder, recognised by reference.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Written first by writeTo, and readFrom rejects any other value with IOException. Parcels
	 * carry no version.
	 */
	private static final int VERSION = 1;

	/**
	 * Insertion-ordered, so both serialised forms list entries in the order they were first added,
	 * and a map read back keeps that order.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	private Callback listener;

	public AudioCacheMap() {
	}

	/**
	 * Not synchronized itself. Its callers are the synchronized setters, or readFrom and CREATOR
	 * filling a map no other thread holds yet. A URI read twice reuses one entry, and the later
	 * fields win.
	 */
	private CacheItem obtain(String fileUri) {
		CacheItem item = items.get(fileUri);
		if (item == null) {
			item = new CacheItem();
			item.uri = fileUri;
			items.put(fileUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fileUri) {
		CacheItem item = items.get(fileUri);
		// Unknown URIs are not added, so hasItem stays false after this call.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public synchronized String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.meldetec.teloletbusmajulancar/cache/audio").getPath();
	}

	@Override
	public synchronized void setListener(Callback l) {
		listener = l;
	}

	@Override
	public synchronized void setProgress(String fileUri, int progress) {
		obtain(fileUri).progress = progress;
	}

	@Override
	public synchronized void setItemStatus(String fileUri, int progress, CacheItem.CacheState s) {
		// setProgress runs first and creates the entry. setStatus then never treats it as new, so
		// it calls the listener only when s differs from the fresh entry's state.
		setProgress(fileUri, progress);
		setStatus(fileUri, s);
	}

	@Override
	public synchronized void setStatus(String fileUri, CacheItem.CacheState s) {
		// Checked before obtain, which adds the key. The first status set directly for a URI
		// therefore always reaches the listener, even when it equals the default.
		boolean isNew = !items.containsKey(fileUri);
		CacheItem item = obtain(fileUri);
		if (isNew || item.state != s) {
			item.state = s;
			if (listener != null) {
				listener.onStatusChanged(fileUri, s);
			}
		}
	}

	@Override
	public synchronized void setPath(String fileUri, String newPath) {
		obtain(fileUri).path = newPath;
	}

	@Override
	public synchronized void setCached(String fileUri, boolean cached) {
		obtain(fileUri).cached = cached;
	}

	@Override
	public synchronized boolean hasItem(String fileUri) {
		return items.containsKey(fileUri);
	}

	@Override
	public synchronized boolean isCached(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null && item.cached;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String fileUri) {
		CacheItem item = items.get(fileUri);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public synchronized String getPath(String fileUri) {
		CacheItem item = items.get(fileUri);
		return (item != null) ? item.path : "";
	}

	@Override
	public synchronized String getTempPath(String fileUri) {
		String path = getPath(fileUri);
		// Example: ".../9f3c.mp3" becomes ".../9f3c.mp3.part". With no path recorded, the result
		// stays empty.
		return (path.length() > 0) ? path + ".part" : "";
	}

	/**
	 * The name is the hex hash of the URI plus the extension of its last path segment.
	 */
	@Override
	public synchronized String createPath(String fileUri) {
		// Example: for "a/b/song.mp3?x=1" the regex cuts from the first ? or #, giving
		// "a/b/song.mp3". The last segment is "song.mp3" and the extension is ".mp3". The hash is
		// taken from the full URI, query included, and a negative hash prints as eight hex digits,
		// for example -1 as ffffffff. A segment with no dot adds no extension.
		String name = fileUri.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return getCachePath() + "/" + Integer.toHexString(fileUri.hashCode()) + ((dot >= 0) ? name.substring(dot) : "");
	}

	/**
	 * Writes a version int, the item count and per item uri, path, cached, state and progress.
	 */
	public synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(VERSION);
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			// writeUTF fails with UTFDataFormatException for strings over 65535 encoded bytes.
			out.writeUTF(item.uri);
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			// States are stored by enum name, so renaming a CacheState constant makes older files
			// fail in readFrom with IllegalArgumentException.
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	/**
	 * Reads what writeTo wrote. Throws IOException for another version or a cut-off file, and
	 * IllegalArgumentException for an unknown state.
	 */
	public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		if (in.readInt() != VERSION) {
			throw new IOException("Unknown cache file version");
		}
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less yields an empty map.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.obtain(in.readUTF());
			item.path = in.readUTF();
			item.cached = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// This form has no version number, and cached goes as an int 1 or 0. CREATOR must read the
		// fields in exactly this order.
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.uri);
			dest.writeString(item.path);
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = source.readInt(); n > 0; n--) {
				CacheItem item = map.obtain(source.readString());
				item.path = source.readString();
				item.cached = source.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
