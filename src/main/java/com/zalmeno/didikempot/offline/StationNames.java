/*
 * Gives the resource id of the app's manifest label and turns a resource id into its string, for
 * use as a station name.
 */
package com.zalmeno.didikempot.offline;

import android.content.Context;

/** The name the app shares as its station when nothing else can be named. */
final class StationNames {

	private StationNames() {
	}

	/** The string resource of the app's label. */
	static int getDefaultSourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getSourceName(Context context, int sourceId) {
		return context.getString(sourceId);
	}
}
