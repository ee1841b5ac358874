/*
 * Reports whether external storage is mounted read-write; a read-only mount counts as not
 * writable.
 */
package com.meldetec.teloletbusmajulancar;

import android.os.Environment;

/**
 * Checks on the external storage that holds the audio cache.
 */
public final class StorageUtils {

	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
