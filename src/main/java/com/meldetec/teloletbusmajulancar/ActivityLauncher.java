/*
 * Static helpers for two small jobs: reading this app's version name from the package manager, and
 * starting a screen so that a missing target does not crash the caller.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Helpers for starting screens and reading the app's package information.
 */
public final class ActivityLauncher {

	private ActivityLauncher() {
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The caller gets an empty string, never null, when the package lookup fails.
			return "";
		}
	}

	/** Starts the screen the intent names; nothing happens when no screen takes it. */
	public static void launch(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no screen for this intent
		}
	}
}
