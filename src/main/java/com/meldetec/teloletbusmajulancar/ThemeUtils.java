/*
 * Looks up values in a context's theme: raw attribute data, resource ids, and colours read through
 * a TypedArray that is recycled afterwards. createThemedContext wraps a context in another theme
 * so that the colour helpers read that theme instead.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme's attributes.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// When the attribute does not resolve, the new TypedValue is left untouched, so its data
		// of 0 is returned.
		return value.data;
	}

	/** 0 when the theme does not set the attribute. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context themed) {
		return themeColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or fallback when it has none. */
	public static int getSecondaryTextColor(Context themed, int fallback) {
		return themeColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int themeColor(Context themed, int attr, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		try {
			// Recycling in finally returns the TypedArray even when getColor throws.
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
