package com.meldetec.teloletbusmajulancar;

import android.os.AsyncTask;

/**
 * The task a player runs for its track-info dialog; the player keeps it only to cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
