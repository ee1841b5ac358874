/*
 * Exposes the generated attribute array R.styleable.AspectRatioImageView under
 * StyleableAttrs.Styleable for the views that read those attributes.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * The styleable attribute arrays that custom views read.
 */
public final class StyleableAttrs {

	private StyleableAttrs() {
	}

	public static final class Styleable {
		// Index 0 flags, 1 ancestor view id, 2 width ratio, 3 height ratio.
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
