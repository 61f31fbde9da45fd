package com.zalmeno.didikempot.offline;

final class Audio554957$18 implements Runnable {

final Audio554957 this$0;
final AudioItem val$audioItem;

Audio554957$18(Audio554957 this$0, AudioItem audioItem) {
	this.this$0 = this$0;
	this.val$audioItem = audioItem;
}

/**
 * Fallback when the track's metadata could not be read: only the item's own title and description
 * are filled, every other field is blank.
 */
@Override
public final void run() {
	this.this$0.removeDialog(3);

	Audio554957.access$5300(this.this$0);
	Audio554957.access$5500(this.this$0);

	this.this$0.trackInfoTitle = this.val$audioItem.title;
	this.this$0.trackInfoArtist = "";
	this.this$0.trackInfoAlbum = "";
	this.this$0.trackInfoYear = "";
	this.this$0.trackInfoShoutcast = "";
	this.this$0.trackInfoDescription = this.val$audioItem.description;

	Audio554957.access$5100(this.this$0);

	this.this$0.trackInfoShowing = true;

	this.this$0.showDialog(2);

	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
