/*
 * Decides how the wallpaper is set: both checks return false, and openAlternativePicker launches a
 * chooser over the apps that handle ACTION_SET_WALLPAPER.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.Activity;
import android.content.Intent;

/**
 * Chooses how a photo is set as the wallpaper.
 */
public final class WallpaperHelper {

	private WallpaperHelper() {
	}

	/** True when the "set as" chooser must be used whatever the Android version. */
	static boolean usesSetAsChooser() {
		return false;
	}

	/** True when a wallpaper picker of its own is offered when no app takes the "set as" chooser. */
	static boolean hasAlternativePicker() {
		return false;
	}

	/** Opens the system's wallpaper picker. */
	static void openAlternativePicker(Activity activity) {
		// The null title leaves the chooser with the system's default heading.
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
	}
}
