package com.meldetec.teloletbusmajulancar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the players' playlists; bound and started by the seven audio players.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
