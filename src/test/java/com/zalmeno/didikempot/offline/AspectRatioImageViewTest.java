/*
 * Checks how AspectRatioImageView sizes itself around a 2:1 drawable for each fixedDimension
 * setting.
 */
package com.zalmeno.didikempot.offline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * The width is measured EXACTLY and the height AT_MOST, around a 200 by 100 drawable.
	 */
	private AspectRatioImageView measure(String fixed, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimension, fixed).build());
		ShapeDrawable twoByOne = new ShapeDrawable();
		twoByOne.setIntrinsicWidth(200);
		twoByOne.setIntrinsicHeight(100);
		view.setImageDrawable(twoByOne);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void heightFollowsTheDrawableForAFixedWidth() {
		// The width of 300 is fixed, so the height is 300 / 2 = 150, well under the limit of 1000.
		AspectRatioImageView view = measure("width", 300, 1000);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void drawableFitsInsideBothFixedSides() {
		// Both sides are bound: 300 / 2 = 150 exceeds the height of 100, so the height of 100 sets
		// the width to 100 * 2 = 200.
		AspectRatioImageView view = measure("width|height", 300, 100);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
