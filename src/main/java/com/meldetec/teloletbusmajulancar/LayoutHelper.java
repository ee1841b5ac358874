/*
 * Gives the default photo index layout, which is always the grid whatever the context.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;

/**
 * The default layout type of a photo index: 0 is a linear list, 1 a grid.
 */
public final class LayoutHelper {

	private LayoutHelper() {
	}

	static int getDefaultLayout(Context context) {
		return 1;
	}
}
