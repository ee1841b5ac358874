/*
 * Handles one request at a time on IntentService's worker thread. It reads the track, folder and
 * sound type from the intent extras, opens the track's bytes, and copies them into a public sound
 * folder through the media store. It then makes the new entry the default sound for that type. A
 * missing item, a null insert result, or an IOException or SecurityException leads to an ERROR
 * broadcast instead of RINGTONE_SET, and the broadcast is limited to this app's package.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a player's track to the ringtones, notifications or alarms folder, registers it with the
 * media store and sets it as the default sound of that type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The prefix shared by the extra names and the broadcast actions.
	 */
	private static final String PREFIX = "com.meldetec.teloletbusmajulancar.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/** The players never send a live stream; one that arrives anyway is refused with ERROR. */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null;
		boolean set = false;
		if (item != null && !item.type.isLiveStream()) {
			try {
				// The type extra defaults to TYPE_RINGTONE when it is absent.
				set = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
						intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
			} catch (IOException | SecurityException e) {
				set = false;
			}
		}
		sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT)
				.setPackage(getPackageName()));
	}

	/** type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (1, 2, 4). */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm, including the default, goes to the ringtones
		// folder.
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot) : "";
		// Example: a uri ending in sounds/horn.mp3 with no title gives the name horn.mp3, the
		// extension .mp3 and the title horn. A name without a dot gets an empty extension.
		String title = item.title != null && item.title.length() != 0 ? item.title : name.substring(0, dot >= 0 ? dot : name.length());
		// Every character outside letters, digits, space, underscore and hyphen becomes an
		// underscore. Example: the title Bus #1 gives the file name Bus _1.mp3.
		String fileName = title.replaceAll("[^A-Za-z0-9 _-]", "_") + extension;
		// The lookup takes the extension without its dot and in lower case; an unknown or empty
		// extension falls back to audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", "").toLowerCase());

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri;
		InputStream in = open(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the media store creates the file and hands back a stream to fill.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					return false;
				}
				// copy closes the media-store output stream itself.
				copy(in, resolver.openOutputStream(uri));
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				File file = new File(dir, fileName);
				copy(in, new FileOutputStream(file));
				Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				// Removes any earlier row for the same path, so setting the same track again
				// replaces its entry instead of adding a second one.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(table, values);
			}
		} finally {
			// Closes the source in every case, including the early return when the insert gives
			// null.
			in.close();
		}
		if (uri == null) {
			return false;
		}
		// A SecurityException thrown here is caught in onHandleIntent and reported as ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/** A bundled asset relative to the playlist's folder, a web address, or a local file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset is opened relative to the folder extra when that extra is non-empty.
			// Example: folder tracks and uri horn.mp3 open tracks/horn.mp3.
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
			return new URL(item.uri).openStream();
		}
		// A file: uri is turned into its path; anything else is taken as a plain path.
		return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
	}

	/** Copies in to out and closes out; also used by Gallery89306 to fill a media-store entry. */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Stops on a read of 0 or -1; in is left open for the caller to close.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
