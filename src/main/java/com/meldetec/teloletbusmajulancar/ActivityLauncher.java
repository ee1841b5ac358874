package com.meldetec.teloletbusmajulancar;

import android.content.Context;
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
			return "";
		}
	}
}
