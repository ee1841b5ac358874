/*
 * Returns fixed defaults: theme index 0, and the app_name string whatever theme index is passed.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;

/**
 * The app's default theme index and name, used where a player has nothing else to show.
 */
public final class AppDefaults {

	private AppDefaults() {
	}

	/** Never -1, which the players keep for "not resolved yet". */
	public static int getThemeIndex(Context context) {
		return 0;
	}

	public static String getAppName(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}
}
