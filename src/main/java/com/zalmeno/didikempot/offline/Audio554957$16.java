package com.zalmeno.didikempot.offline;

final class Audio554957$16 implements StreamMetadataTask.Listener {

final Audio554957 this$0;
final AudioItem val$audioItem;

Audio554957$16(Audio554957 this$0, AudioItem audioItem) {
	this.this$0 = this$0;
	this.val$audioItem = audioItem;
}

@Override
public final void onMetadata(StreamMetadata streamMetadata) {
	Audio554957.access$3300(this.this$0, this.val$audioItem, streamMetadata);
}

@Override
public final void onError(String reference, int error) {
	// Only codes -3 and -1 record the failing reference in lastBadHtml; -2 and any other code are
	// ignored.
	switch (error) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = reference;
			return;
		case -2:
		default:
			return;
	}
}
}
