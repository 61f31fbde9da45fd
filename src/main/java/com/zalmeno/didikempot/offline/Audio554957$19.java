package com.zalmeno.didikempot.offline;

import android.widget.Toast;

final class Audio554957$19 implements Runnable {

final Audio554957 this$0;

Audio554957$19(Audio554957 this$0) {
	this.this$0 = this$0;
}

@Override
public final void run() {
	this.this$0.removeDialog(3);

	// Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
	Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
}
}
