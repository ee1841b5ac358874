/*
 * Static device checks. Each returns a constant, so every device takes the same path.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Facts about the device that switch features on or off.
 */
public final class DeviceHelper {

	private DeviceHelper() {
	}

	/** True when this device may not have its wallpaper set; no device here restricts it. */
	static boolean isWallpaperRestricted() {
		return false;
	}
}
