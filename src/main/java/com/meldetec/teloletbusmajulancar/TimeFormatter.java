/*
 * Renders a playback position as a clock string with US digits.
 */
package com.meldetec.teloletbusmajulancar;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour up.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** -1 (unknown) and other negative values read as "0:00". */
	public static String format(int millis) {
		// Example: 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as "1:02:05";
		// 65,000 ms gives "1:05".
		int seconds = millis < 0 ? 0 : millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
