/*
 * Reads colours and style ids from the current theme or from a given theme, and derives opaque and
 * half-transparent variants from them.
 */
package com.zalmeno.didikempot.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours the screens take from their theme. */
final class ThemeColors {

	private ThemeColors() {
	}

	/** The colour a theme attribute holds, 0 when it holds none. */
	static int getColor(Context context, int attrRes) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attrRes, value, true)) return 0;
		// A reference resolves through its resource id; a literal colour sits in data.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The style a theme attribute refers to, 0 when there is none. */
	static int getThemeResId(Context context, int attrRes) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
	}

	/** The primary text colour of the given theme, the colour that reads on its bars. */
	static int getPrimaryColor(Context context, int themeResId) {
		TypedArray values = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
		// White when the theme defines no textColorPrimary; the TypedArray is recycled once read.
		int color = values.getColor(0, Color.WHITE);
		values.recycle();
		return color;
	}

	/** The colour at full strength. */
	static int getVividColor(int color) {
		// Sets the alpha byte to 0xFF: 0x80336699 becomes 0xFF336699.
		return color | 0xFF000000;
	}

	/** A dimmed colour for controls that are off: the primary colour at half strength. */
	static int getSecondaryColor(int themePrimary, int primary) {
		// Keeps primary's RGB and takes half of themePrimary's alpha: alpha 0xFF gives 0x7F, so
		// 0xFF336699 becomes 0x7F336699.
		return (primary & 0x00FFFFFF) | ((Color.alpha(themePrimary) / 2) << 24);
	}
}
