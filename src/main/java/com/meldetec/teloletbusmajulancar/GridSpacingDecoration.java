/*
 * Item decoration with no overrides, so the grid gets the default zero offsets; the context
 * argument is not used.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * Item offsets of the photo grid. The columns exactly span the width, so the offsets are all 0.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	public GridSpacingDecoration(Context context) {
	}
}
