/*
 * Deletes one path on an AsyncTask worker thread and passes a success flag to the callback on the
 * main thread.
 */
package com.meldetec.teloletbusmajulancar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onComplete(boolean flag);
	}

	private final Callback callback;

	public FileDeleteTask(Callback cb) {
		callback = cb;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// Only the first path is used. A file that is already absent counts as deleted.
		return !file.exists() || file.delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null result is reported as false.
		callback.onComplete(result != null && result);
	}
}
