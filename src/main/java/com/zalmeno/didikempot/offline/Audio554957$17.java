package com.zalmeno.didikempot.offline;

final class Audio554957$17 implements TrackInfoCallback {

final Audio554957 this$0;

final AudioItem val$audioItem;

Audio554957$17(Audio554957 this$0, AudioItem audioItem) {
	this.this$0 = this$0;
	this.val$audioItem = audioItem;
}

@Override
public final void onResult(TrackMetadata metadata) {
	// Dialog 3 is removed before dialog 2 is filled and shown.
	this.this$0.removeDialog(3);

	Audio554957.access$5300(this.this$0);

	this.this$0.trackInfoTitle = this.val$audioItem.title;

	// Without metadata the fields are blanked so values left from an earlier track are not shown.
	if (metadata != null) {
		this.this$0.trackInfoArtist = metadata.artist;
		this.this$0.trackInfoAlbum = metadata.album;
		this.this$0.trackInfoYear = metadata.year;
	}
	else {
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
	}

	// The Shoutcast field is always blank for this kind of item.
	this.this$0.trackInfoShoutcast = "";
	this.this$0.trackInfoDescription = this.val$audioItem.description;

	Audio554957.access$5100(this.this$0);

	this.this$0.trackInfoShowing = true;

	Audio554957.access$5500(this.this$0);

	this.this$0.showDialog(2);

	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
