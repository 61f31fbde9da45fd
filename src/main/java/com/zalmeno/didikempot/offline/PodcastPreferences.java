/*
 * Reads the player type from the default shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.zalmeno.didikempot.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
final class PodcastPreferences {

	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no constant.
		return PlayerType.valueOf(name);
	}
}
