/*
 * Runnable that dismisses the metadata progress dialog and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.zalmeno.didikempot.offline;

import android.widget.Toast;

final class Audio554957$19 implements Runnable {

final Audio554957 audio;

Audio554957$19(Audio554957 audio) {
	this.audio = audio;
}

@Override
public final void run() {
	this.audio.removeDialog(Audio554957.DIALOG_GETTING_METADATA);

	Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
