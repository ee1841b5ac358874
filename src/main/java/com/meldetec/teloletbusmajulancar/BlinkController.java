/*
 * Repeats a caller's Runnable on the main looper by having it post itself again. start and stop
 * only add or remove that one callback through the Handler, so they may be called from any thread.
 */
package com.meldetec.teloletbusmajulancar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the players use it to blink the time while paused.
 */
public class BlinkController {

	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Posting again after the tick returns means a slow tick delays the next one instead
			// of overlapping it.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Calling it again while running restarts the loop rather than adding a second one. */
	public void start() {
		handler.removeCallbacks(loop);
		// The first tick comes after one interval, not at once.
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		// Removing the pending callback ends the loop, but a stop called from inside tick does
		// not, because loop posts itself again after tick returns.
		handler.removeCallbacks(loop);
	}
}
