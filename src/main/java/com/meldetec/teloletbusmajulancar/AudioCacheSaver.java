/*
 * Runs on the IntentService worker thread: it reads the map and file name from the intent, writes
 * the map, and always sends exactly one broadcast, limited to this package, whatever the outcome.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to an app-private file and reports SAVED or ERROR with
 * the file name. The map is written to a .tmp file first and renamed, so a failed write leaves
 * the old file in place.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheMap map = intent.getParcelableExtra("com.meldetec.teloletbusmajulancar.extra.AUDIO_CACHE");
		String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
		boolean saved = false;
		// A missing map, or a null or empty name, skips the write and leaves saved false, so the
		// reply is ERROR; its FILENAME extra is then null or empty.
		if (map != null && filename != null && filename.length() > 0) {
			try {
				DataOutputStream out = new DataOutputStream(openFileOutput(filename + ".tmp", MODE_PRIVATE));
				try {
					map.writeTo(out);
				} finally {
					// Closing in finally releases the file even when writeTo throws; the
					// IOException still reaches the catch, so the rename is skipped.
					out.close();
				}
				// renameTo returns false instead of throwing, so a failed rename is also reported
				// as ERROR.
				saved = getFileStreamPath(filename + ".tmp").renameTo(getFileStreamPath(filename));
			} catch (IOException e) {
				saved = false;
			}
		}
		Intent result = new Intent(saved
				? "com.meldetec.teloletbusmajulancar.AudioCacheSaver.broadcast.SAVED"
				: "com.meldetec.teloletbusmajulancar.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting the package keeps the result broadcast, and the file name in it, inside this
		// app.
		result.setPackage(getPackageName());
		result.putExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
