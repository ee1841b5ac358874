package com.meldetec.teloletbusmajulancar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that puts a banner into each screen's ad container. There is no ad
 * service in this build, so no ad is shown.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would put a banner into the container; the container may be null. Shows nothing. */
	static void showBanner(Activity activity, LinearLayout container) {
	}

	/** Would request the ads again when a screen restarts. Does nothing. */
	static void refresh() {
	}
}
