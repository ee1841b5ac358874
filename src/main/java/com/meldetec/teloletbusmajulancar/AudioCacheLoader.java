/*
 * Runs as an IntentService, so each load request is handled on its worker thread, one at a time.
 * The outcome goes back only as a broadcast limited to this app's package. The requested file name
 * is echoed in the result so a receiver can tell which load finished.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from an app-private file and reports it with LOADED, or ERROR when the
 * file cannot be read or is corrupt. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME");
		AudioCacheMap map = null;
		try {
			File file = getFileStreamPath(filename);
			if (!file.exists()) {
				map = new AudioCacheMap();
			} else {
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					map = AudioCacheMap.readFrom(in);
				} finally {
					// Closed in finally, so a failed read still releases the file.
					in.close();
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException covers an unknown state name in the file. Either failure
			// leaves map null, which becomes the ERROR broadcast without a map extra.
			map = null;
		}
		Intent result = new Intent((map != null)
				? "com.meldetec.teloletbusmajulancar.AudioCacheLoader.broadcast.LOADED"
				: "com.meldetec.teloletbusmajulancar.AudioCacheLoader.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra("com.meldetec.teloletbusmajulancar.extra.FILENAME", filename);
		if (map != null) {
			result.putExtra("com.meldetec.teloletbusmajulancar.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(result);
	}
}
