/*
 * Both methods return at once, doing nothing.
 */
package com.zalmeno.didikempot.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program: it loads no ad, so the ad
 * layout stays empty.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	public static void reset() {
	}
}
