/*
 * Runnable that dismisses dialog 3 of an Audio554958 and shows a long toast saying that track info
 * could not be fetched.
 */
package com.zalmeno.didikempot.offline;

import android.widget.Toast;

final class Audio554958$19 implements Runnable {
	final Audio554958 audio;
	
	Audio554958$19(Audio554958 audio) {
		this.audio = audio;
	}

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
