package com.zalmeno.didikempot.offline;

import android.widget.Toast;

final class Audio555829$19 implements Runnable {
	final Audio555829 audio;
	
	Audio555829$19(Audio555829 audio) {
		this.audio = audio;
	}

    @Override
    public final void run() {
        // Dismisses the progress dialog and shows a long toast instead of any info dialog.
        audio.removeDialog(Audio555829.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
