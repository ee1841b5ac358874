/*
 * ImageView that sizes itself to its drawable's intrinsic aspect ratio along one or both axes,
 * within the space the measure specs offer minus padding. That space can be capped further by a
 * multiple of an ancestor's size, where the ancestor is found by id up the parent chain. The
 * constructor reads attributes once to choose the axes, the ancestor and the multiples, and
 * onMeasure applies them on every pass.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useIntrinsicWidth;
	private final boolean useIntrinsicHeight;

	private final int aspectRatioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {        
		super(context, attrs, defaultStyle);

		// read custom attributes
		TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.AspectRatioImageView, defaultStyle, 0);
		// Attribute 0 is a bitmask: bit 1 fits from the width, bit 2 fits from the height, and
		// both set fits inside both. A missing attribute gives 0, which means neither.
		useIntrinsicWidth = (typedArray.getInt(0, 0x0) & 1) == 1; 
		useIntrinsicHeight = (typedArray.getInt(0, 0x0) & 2) == 2; 
		// -1 means no ancestor cap; both ratios default to 1.0.
		aspectRatioViewId = typedArray.getResourceId(1, -1);
		widthRatio = typedArray.getFloat(2, 1.0f);
		heightRatio = typedArray.getFloat(3, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding = getPaddingLeft() + getPaddingRight();
		int yPadding = getPaddingTop() + getPaddingBottom();

		// Content space is each spec's size minus padding whatever the spec mode, so it can be
		// zero or negative.
		double width = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - yPadding;

		// The ancestor cap is skipped when no id is set or when both ratios are exactly 1.0.
		if (aspectRatioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

			// Search for a parent with a certain ID if available
			View aspectRatioView = null;
			View view = (View) this.getParent();
			while (view != null) {
				if (view.getId() == aspectRatioViewId) {
					aspectRatioView = view;
					break;
				} else {
					view = (View) view.getParent();
				}
			}

			// If an aspect ratio view is found, adjust width and height
			if (aspectRatioView != null) {

				double maxWidth;
				double maxHeight;

				ViewGroup.LayoutParams layoutParams = aspectRatioView.getLayoutParams();
				if (layoutParams != null) {

					// An explicit pixel size in the ancestor's layout params wins. MATCH_PARENT
					// and WRAP_CONTENT are negative constants, so they fall back to the last
					// measured size. Example: a measured width of 1000, widthRatio 0.5 and padding
					// 20 give maxWidth 480.
					if (layoutParams.width > 0) {
						maxWidth = layoutParams.width * widthRatio - padding;
					} else {
						maxWidth = aspectRatioView.getMeasuredWidth() * widthRatio - padding;
					}

					if (layoutParams.height > 0) {
						maxHeight = layoutParams.height * heightRatio - yPadding;
					} else {
						maxHeight = aspectRatioView.getMeasuredHeight() * heightRatio - yPadding;
					}

					// A cap only ever shrinks the space, and a cap that is not positive is
					// ignored.
					if (maxHeight > 0 && height > maxHeight) {
						height = maxHeight;
					}

					if (maxWidth > 0 && width > maxWidth) {
						width = maxWidth;
					}
				}
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {

			if (useIntrinsicWidth && useIntrinsicHeight) {

				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {

					// Scale to fit the available space
					double factor = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));

					// Example: space of 480 x 800 and a drawable of 200 x 100 give factors 2.4 and
					// 8. The smaller one, 2.4, yields 480 x 240 content, rounded by adding 0.5,
					// and both specs become EXACTLY. Math.abs keeps the factor non-negative when
					// padding exceeds the space.
					int width2 = (int)((intrinsicWidth * factor) + 0.5) + padding;
					widthSpecSize = MeasureSpec.makeMeasureSpec(width2, MeasureSpec.EXACTLY);

					int height2 = (int)((intrinsicHeight * factor) + 0.5) + yPadding;
					heightSpecSize = MeasureSpec.makeMeasureSpec(height2, MeasureSpec.EXACTLY);

					super.onMeasure(widthSpecSize, heightSpecSize);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			else if (useIntrinsicWidth) {

				// Width only: the width spec is kept and the height follows the ratio. With a
				// width of 480 and a 200 x 100 drawable, the height becomes 240 plus vertical
				// padding. With no intrinsic width, the default measure is used.
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					int height2 = (int)((width * intrinsicHeight / intrinsicWidth) + 0.5) + yPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height2, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			else if (useIntrinsicHeight) {

				// Mirrors the width case: the height spec is kept and the width is derived from
				// it.
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					int width2 = (int)((intrinsicWidth * height / intrinsicHeight) + 0.5) + padding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width2, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
