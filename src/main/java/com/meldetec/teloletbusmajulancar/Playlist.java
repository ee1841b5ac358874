/*
 * Holds a player's tracks and a cursor (currentIndex), and moves that cursor through them in row
 * order or, in SHUFFLE mode, through the order array, following the repeat mode. PlaylistBuilder
 * assembles a new instance from parallel string arrays. PlaylistFile saves and restores an
 * instance as a JSON document through toJson and fromJson, including its modes, cursor and play
 * order. Rows never move: shuffle only rewrites order, so a row index shown to the user keeps
 * naming the same track. Callers share one instance and change its public fields and cursor
 * directly.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A player's list of tracks with its cursor, play order, shuffle and repeat modes. The activity,
 * AudioService and the playlist manager share one instance by reference.
 */
public class Playlist {

	/**
	 * OFF stops at either end, ALL_TRACKS wraps from last to first and back, and ONE_TRACK holds
	 * the cursor on the current track unless the user skips (see advance).
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** SEQUENTIAL means shuffle is off. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Stored and restored by name; nothing in this class acts on it.
	 */
	public enum LoadMode { AUTOMATIC, MANUAL }

	/** MANUAL is the user's skip; COMPLETED and ERROR come from playback. */
	public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

	/**
	 * The identity used by isSamePlaylist and isEqualTo; a builder sets it and folder to the same
	 * path.
	 */
	public String id;
	public String title;
	public String folder;
	public String ownerClassName;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The player's state as last recorded here; the adapter reads it to choose the current row's
	 * icon, and it is saved with the file.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String description;
	public String creator;
	public String version;
	public String source;
	public String artwork;
	public String category;
	public String info;
	public long created;
	public long modified;
	public int flags;
	public int expandOption;

	/**
	 * Fixed at construction: no method adds, removes or reorders entries, so an index names the
	 * same track for the object's whole life.
	 */
	private final List<AudioItem> items;
	/** The play order used in SHUFFLE mode: order[k] is the index of the k-th track to play. */
	private int[] order;
	/**
	 * -1 when there is no current track, which is always the case for an empty list; otherwise a
	 * valid row index, which setCurrentIndex enforces.
	 */
	private int currentIndex;

	/**
	 * Starts with the identity play order, so switching to SHUFFLE before shuffle() is called
	 * still plays the rows in sequence.
	 */
	private Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns null rather than throwing for any out-of-range index, including -1, which lets
	 * getCurrentItem work while the cursor is cleared.
	 */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** -1 clears the cursor; any other index out of range is ignored. */
	public void setCurrentIndex(int i) {
		if (i == -1 || isValidIndex(i)) {
			currentIndex = i;
		}
	}

	/**
	 * False whenever the cursor is cleared, even when i is -1.
	 */
	public boolean isCurrentIndex(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUri(int i) {
		AudioItem item = getItem(i);
		return (item != null) ? item.uri : null;
	}

	/** The first index holding this instance, else the first equal item, else -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		// Falls back to equals, so an equal copy taken from another list is still found; gives -1
		// when neither test matches.
		return items.indexOf(item);
	}

	/** Finds a track by address, which covers a reload that built new item objects. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, not even an item whose uri is also null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps a position in play order to a row index: unchanged in SEQUENTIAL mode, order[position]
	 * in SHUFFLE mode. Example: with order {2,0,1}, position 1 maps to row 0.
	 */
	private int trackAt(int position) {
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
	}

	/**
	 * The inverse of trackAt. In SHUFFLE mode an index that is not in order, such as the cleared
	 * cursor -1, gives -1. In SEQUENTIAL mode the index comes back unchanged, so -1 stays -1.
	 */
	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			for (int k = 0; k < order.length; k++) {
				if (order[k] == index) {
					return k;
				}
			}
			return -1;
		}
		return index;
	}

	/**
	 * Moves the cursor back in play order; at the first track it wraps only with ALL_TRACKS.
	 * Returns true if the cursor moved.
	 */
	public boolean previous() {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		int position = positionOf(currentIndex);
		// A cleared cursor starts at play position 0 instead of stepping back. Example: sequential
		// with cursor 3 gives target 2; cursor 0 gives -1, which wraps to n-1 only under
		// ALL_TRACKS.
		int target = (position < 0) ? 0 : position - 1;
		if (target < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			target = n - 1;
		}
		int index = trackAt(target);
		// With a single track and ALL_TRACKS, the wrap lands on the same row, so moved is false
		// even though a wrap happened.
		boolean moved = index != currentIndex;
		currentIndex = index;
		return moved;
	}

	/**
	 * Moves the cursor forward in play order; at the last track it wraps only with ALL_TRACKS.
	 * With ONE_TRACK only a MANUAL skip moves it. Returns true if the cursor moved.
	 */
	public boolean advance(AdvanceReason reason) {
		int n = items.size();
		// ONE_TRACK blocks only the automatic reasons (COMPLETED, ERROR), and only while a track
		// is current; with a cleared cursor it falls through and moves to the first track.
		if (n == 0 || (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL
				&& isValidIndex(currentIndex))) {
			return false;
		}
		// positionOf of a cleared cursor is -1, so the target becomes position 0. Example:
		// sequential, 3 tracks, cursor 2 gives target 3 >= 3, so OFF returns false and ALL_TRACKS
		// wraps to row 0.
		int target = positionOf(currentIndex) + 1;
		if (target >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			target = 0;
		}
		int index = trackAt(target);
		boolean moved = index != currentIndex;
		currentIndex = index;
		return moved;
	}

	/** Makes a new random play order that starts with the current track; rows keep their places. */
	public void shuffle() {
		// Collects every row except the current one; with a cleared cursor, all rows go in.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		int k = 0;
		// Putting the current row first makes positionOf(currentIndex) 0, so advance walks the
		// shuffled rest. Together the current row and rest cover every index, so order is filled
		// completely. shuffleMode is not changed here; order only takes effect while it is
		// SHUFFLE.
		if (isValidIndex(currentIndex)) {
			order[k++] = currentIndex;
		}
		for (Integer i : rest) {
			order[k++] = i;
		}
	}

	/** The same tracks at each index and the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		// Compares the order arrays even in SEQUENTIAL mode, where order plays no part in
		// playback, so two lists with identical rows can still differ here.
		return other != null && hasSameTracks(other) && java.util.Arrays.equals(order, other.order);
	}

	private boolean hasSameTracks(Playlist other) {
		if (other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same logical playlist: equal ids, not necessarily the same object. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, so an unnamed playlist is not the same playlist even as itself;
		// isEqualTo catches that case with its reference check first.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same id, cursor and tracks. */
	public boolean isEqualTo(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		// Modes, play order and metadata are ignored; only the id, the cursor and the track rows
		// count.
		return isSamePlaylist(other) && currentIndex == other.currentIndex && hasSameTracks(other);
	}

	/**
	 * True when the track types hold a remote file or a live stream: such a list goes through its
	 * playlist manager. Missing arrays give false.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		try {
			Resources resources = context.getResources();
			String[] types = resources.getStringArray(typesRes);
			String[] files = resources.getStringArray(filesRes);
			for (int i = 0; i < types.length; i++) {
				// Stops at the first track whose parsed type is not ASSET. A types array longer
				// than files parses its extra entries with a null file.
				if (AudioItem.TrackType.parse(types[i], (i < files.length) ? files[i] : null) != AudioItem.TrackType.ASSET) {
					return true;
				}
			}
		} catch (Resources.NotFoundException e) {
			// no arrays, nothing to expand
		}
		return false;
	}

	/** Hook called before the players sync with the service's list; it checks nothing yet. */
	public static void checkConsistency() {
	}

	/**
	 * Writes every public field plus the cursor, the order and the item rows, with enums stored by
	 * name so valueOf can read them back. A null string field is left out, because org.json's put
	 * with a null value removes the key, and string() then reads the missing key back as null.
	 */
	private JSONObject toJson(long timestamp) throws JSONException {
		JSONObject json = new JSONObject();
		// Written first so that PlaylistFile.load can take the save time from the document itself.
		json.put("timestamp", timestamp);
		json.put("id", id);
		json.put("title", title);
		json.put("folder", folder);
		json.put("ownerClassName", ownerClassName);
		json.put("loadMode", loadMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("playerState", playerState.name());
		json.put("currentIndex", currentIndex);
		JSONArray orderJson = new JSONArray();
		for (int i : order) {
			orderJson.put(i);
		}
		json.put("order", orderJson);
		json.put("description", description);
		json.put("creator", creator);
		json.put("version", version);
		json.put("source", source);
		json.put("artwork", artwork);
		json.put("category", category);
		json.put("info", info);
		json.put("created", created);
		json.put("modified", modified);
		json.put("flags", flags);
		json.put("expandOption", expandOption);
		JSONArray itemsJson = new JSONArray();
		for (AudioItem item : items) {
			JSONObject itemJson = new JSONObject();
			itemJson.put("uri", item.uri);
			itemJson.put("title", item.title);
			itemJson.put("description", item.description);
			itemJson.put("type", item.type.name());
			itemJson.put("artist", item.artist);
			itemJson.put("album", item.album);
			itemJson.put("year", item.year);
			itemsJson.put(itemJson);
		}
		json.put("items", itemsJson);
		return json;
	}

	/**
	 * Separates an absent or JSON-null key, which gives null, from a present value; optString
	 * alone would turn a missing key into an empty string.
	 */
	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * The inverse of toJson. A missing enum key falls back to the constructor's default. An
	 * unknown enum name makes valueOf throw IllegalArgumentException, which readPlaylist wraps as
	 * IOException.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		List<AudioItem> items = new ArrayList<AudioItem>();
		JSONArray itemsJson = json.optJSONArray("items");
		for (int i = 0; itemsJson != null && i < itemsJson.length(); i++) {
			JSONObject item = itemsJson.getJSONObject(i);
			items.add(new AudioItem(string(item, "uri"), string(item, "title"), string(item, "description"),
					AudioItem.TrackType.valueOf(item.optString("type", AudioItem.TrackType.ASSET.name())),
					string(item, "artist"), string(item, "album"), string(item, "year")));
		}
		Playlist playlist = new Playlist(items);
		playlist.id = string(json, "id");
		playlist.title = string(json, "title");
		playlist.folder = string(json, "folder");
		playlist.ownerClassName = string(json, "ownerClassName");
		playlist.loadMode = LoadMode.valueOf(json.optString("loadMode", playlist.loadMode.name()));
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", playlist.shuffleMode.name()));
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", playlist.repeatMode.name()));
		playlist.playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", playlist.playerState.name()));
		// Goes through setCurrentIndex, so a stored cursor out of range for the loaded rows leaves
		// the default (0, or -1 when the list is empty).
		playlist.setCurrentIndex(json.optInt("currentIndex", playlist.currentIndex));
		JSONArray orderJson = json.optJSONArray("order");
		// The saved order is applied only when its length equals the item count; otherwise the
		// identity order from the constructor stays.
		if (orderJson != null && orderJson.length() == playlist.order.length) {
			for (int k = 0; k < orderJson.length(); k++) {
				playlist.order[k] = orderJson.getInt(k);
			}
		}
		playlist.description = string(json, "description");
		playlist.creator = string(json, "creator");
		playlist.version = string(json, "version");
		playlist.source = string(json, "source");
		playlist.artwork = string(json, "artwork");
		playlist.category = string(json, "category");
		playlist.info = string(json, "info");
		// Missing numeric keys read as 0.
		playlist.created = json.optLong("created");
		playlist.modified = json.optLong("modified");
		playlist.flags = json.optInt("flags");
		playlist.expandOption = json.optInt("expandOption");
		return playlist;
	}

	/**
	 * Builds a playlist from a player's four arrays: on the activity side from the resource
	 * arrays, in the playlist manager (as its expander) from the arrays it read.
	 */
	public static class PlaylistBuilder {

		/**
		 * Becomes both the id and the folder of the built playlist.
		 */
		public String path;
		public String title;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String creator;
		public String version;
		public String source;
		public String artwork;
		public String category;
		public String info;
		/**
		 * Copied into created and modified of the built playlist.
		 */
		public long initialCreatedDate;
		public long initialModifiedDate;
		public int flags;
		public int expandOption;

		/**
		 * Accumulates across addTracks calls; build copies it, so tracks added later never reach a
		 * playlist that was already built.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that a cancel() made on one thread is seen by addTracks and build running on
		 * another; it reuses PlaylistFile's states.
		 */
		private volatile PlaylistFile.StorageState state = PlaylistFile.StorageState.PENDING;

		/** The activity's builder. */
		public PlaylistBuilder(Context context) {
		}

		/** The manager's expander; the id is also the path. */
		public PlaylistBuilder(String id, String title) {
			this.path = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			// The four arrays are parallel by index; getStringArray throws
			// Resources.NotFoundException if any id is missing.
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** Adds one track per file; a missing title, description or type is null. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			// Set on every call, even after a build, so isRunning becomes true again.
			state = PlaylistFile.StorageState.RUNNING;
			// Checks for cancellation before each track, so a cancel midway keeps the tracks added
			// so far, but build then returns null. Example: three files with one title give the
			// titles title0, null, null.
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.TrackType.parse(entry(types, i), files[i])));
			}
			return this;
		}

		private static String entry(String[] values, int i) {
			return (values != null && i < values.length) ? values[i] : null;
		}

		/** A new playlist, possibly without tracks; null once cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// Copies the accumulated list so the new playlist owns its items.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = path;
			playlist.folder = path;
			playlist.title = title;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.creator = creator;
			playlist.version = version;
			playlist.source = source;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.info = info;
			playlist.created = initialCreatedDate;
			playlist.modified = initialModifiedDate;
			playlist.flags = flags;
			playlist.expandOption = expandOption;
			// FINISHED lets callers tell a completed build from one that is still pending or
			// running.
			state = PlaylistFile.StorageState.FINISHED;
			return playlist;
		}

		public void cancel() {
			state = PlaylistFile.StorageState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.StorageState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.StorageState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.StorageState.RUNNING;
		}
	}

	/**
	 * Loads and saves a playlist with its timestamp as JSON in the app's files folder.
	 */
	public static class PlaylistFile {

		/**
		 * PlaylistBuilder shares these states; in the code shown, only load sets FAILED, on
		 * unparsable JSON.
		 */
		public enum StorageState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** The manager sets CANCELLED from the main thread. */
		public volatile StorageState state = StorageState.PENDING;
		/** When the file was last written, in ms since the epoch. */
		public long timestamp;

		/**
		 * Null with the no-argument constructor, so such an instance can only load; write
		 * dereferences it.
		 */
		private final Playlist playlist;
		/**
		 * The parsed document, kept from load until readPlaylist.
		 */
		private JSONObject json;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException; an empty
		 * or unreadable one ends FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = StorageState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				// Checks for cancellation between chunks so that a cancel stops reading early; a
				// read returning 0 or -1 ends the loop.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// Returns with state CANCELLED and json unset, so readPlaylist gives null.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// Prefers the timestamp that toJson wrote; a document without one uses the file's
				// last-modified time.
				timestamp = json.optLong("timestamp", context.getFileStreamPath(filename).lastModified());
				state = StorageState.FINISHED;
			} catch (JSONException e) {
				state = StorageState.FAILED;
			}
		}

		/** The loaded playlist, or null unless the load finished. */
		public Playlist readPlaylist(Context context) throws IOException {
			// Guards json, which only a successful load sets.
			if (state != StorageState.FINISHED) {
				return null;
			}
			try {
				// Parsing happens here, so each call builds a fresh Playlist from the same stored
				// json.
				return fromJson(json);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist to a temporary file and renames it over the old one. */
		public void write(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = StorageState.RUNNING;
			// The same instant goes into the document and into timestamp, so a later load reports
			// the same value.
			long now = System.currentTimeMillis();
			byte[] bytes;
			try {
				bytes = playlist.toJson(now).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// Writing to a side file first leaves the previous file untouched if writing fails;
			// only the rename replaces it.
			String temporary = filename + ".tmp";
			OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			File file = context.getFileStreamPath(temporary);
			// A cancel during the write deletes the temporary file and leaves the old file and
			// timestamp as they were, with state still CANCELLED.
			if (isCancelled()) {
				file.delete();
				return;
			}
			// A false result throws and leaves state at RUNNING.
			if (!file.renameTo(context.getFileStreamPath(filename))) {
				throw new IOException("cannot rename " + temporary);
			}
			timestamp = now;
			state = StorageState.FINISHED;
		}

		public boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StorageState.FAILED;
		}

		public boolean isPending() {
			return state == StorageState.PENDING;
		}

		public boolean isRunning() {
			return state == StorageState.RUNNING;
		}
	}
}
