package com.meldetec.teloletbusmajulancar;

import android.widget.Toast;

/**
 * If the attempt to get track info fails, show an appropriate error message.
 */
final class TrackInfoErrorRunnable implements Runnable {
	/**
	 * The parent activity.
	 */
	private final Audio144626 activity;
	/**
	 * Constructor capturing only the parent activity.
	 * @param activity the parent Audio144626 activity
	 */
	TrackInfoErrorRunnable(Audio144626 activity) {
		this.activity = activity;
	}
	/**
	 * Remove the progress dialog and show an error message.
	 */
	@Override
	public final void run() {
		// The progress dialog is removed here as on the success paths, so it does not stay up after a
		// failure.
		activity.removeDialog(Audio144626.DIALOG_GETTING_INFO);
		// A Toast needs a thread with a Looper, so this must run on the UI thread.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
