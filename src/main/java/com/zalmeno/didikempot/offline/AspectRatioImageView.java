/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio along the axes that
 * fixedDimension pins. The constructor reads the flags, an optional ancestor id and two ratios
 * once. onMeasure first caps the available space at that ancestor's scaled size, then derives the
 * free dimension from the drawable and passes exact specs to ImageView.onMeasure. With no drawable
 * or no fixed axis, measuring is left to ImageView as it is.
 */
package com.zalmeno.didikempot.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthFixed;
	private final boolean heightFixed;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a =
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fixedDimension is a bit set: bit 0x1 fixes the width, bit 0x2 fixes the height, and both
		// together fit the drawable inside both sizes.
		this.widthFixed =
			(a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0x0) & 0x1) == 0x1;

		this.heightFixed =
			(a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0x0) & 0x2) == 0x2;

		// NO_ID means no ancestor is used to cap the size.
		this.parentViewId =
			a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);

		this.widthRatio =
			a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

		this.heightRatio =
			a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double aWidth = widthSize - horizontalPadding;
		double aHeight = heightSize - verticalPadding;

		// The ancestor cap runs only when an id is set and at least one ratio differs from 1.0, so
		// an id with both ratios at 1.0 has no effect.
		if (this.parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View)getParent();

			while (parent != null) {
				// The walk stops at the first matching ancestor, even one that has no layout
				// params.
				if (parent.getId() == parentViewId) {
					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();

					if (parentLayoutParams != null) {
						// A positive layout width is an explicit pixel size, while MATCH_PARENT
						// and WRAP_CONTENT are negative, so the measured width is used for those.
						// Example: width 400, widthRatio 0.5 and padding 20 give a cap of 180.
						double parentWidth =
							(parentLayoutParams.width > 0) ? parentLayoutParams.width : parent.getMeasuredWidth();

						parentWidth *= widthRatio;
						parentWidth -= horizontalPadding;
						double parentHeight;

						if (parentLayoutParams.height > 0) {
							parentHeight = parentLayoutParams.height * heightRatio;
						}
						else {
							parentHeight = parent.getMeasuredHeight() * heightRatio;
						}

						// Caps that end at zero or below, as from an ancestor not yet measured,
						// are ignored by the checks below, and a cap can only shrink the space.
						parentHeight -= verticalPadding;

						// Use parent size if it's less than view size
						if (parentWidth > 0) {
							if (aWidth > parentWidth) {
								aWidth = parentWidth;
							}
						}

						if (parentHeight > 0) {
							if (aHeight > parentHeight) {
								aHeight = parentHeight;
							}
						}
					}

					break;
				}

				parent = (View)parent.getParent();
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {
			if (widthFixed && heightFixed) {
				double iWidth = d.getIntrinsicWidth();
				double iHeight = d.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1 and are measured normally.
				if (iWidth > 0 && iHeight > 0) {
					// Example: 300x200 available and a 100x100 drawable give min(3, 2) = 2, so the
					// view is 200x200 plus padding. Adding 0.5 before the int cast rounds to the
					// nearest pixel.
					double scale =
						Math.min(Math.abs(aWidth / iWidth), Math.abs(aHeight / iHeight));

					widthSize = (int)(scale * iWidth + 0.5) + horizontalPadding;
					heightSize = (int)(scale * iHeight + 0.5) + verticalPadding;

					widthMeasureSpec =
						MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);

					heightMeasureSpec =
						MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthFixed) {
				double iWidth = d.getIntrinsicWidth();
				double iHeight = d.getIntrinsicHeight();

				if (iWidth > 0) {
					// widthSize briefly holds the derived content height. Example: a 200x100
					// drawable and 300 pixels of width give 150, then vertical padding is added,
					// and only the height spec becomes EXACTLY.
					widthSize = (int)(0.5 + iHeight * aWidth / iWidth);
					heightSize = widthSize + verticalPadding;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightFixed) {
				double iWidth = d.getIntrinsicWidth();
				double iHeight = d.getIntrinsicHeight();

				if (iHeight > 0) {
					// This mirrors the width case: width = round(iWidth * aHeight / iHeight) plus
					// horizontal padding, and the height spec is passed on unchanged.
					heightSize = (int)(0.5 + iWidth * aHeight / iHeight);
					widthSize = heightSize + horizontalPadding;

					widthMeasureSpec =
						MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
