/*
 * Listener tied to one Audio554957 and one AudioItem. Metadata is forwarded to
 * Audio554957.deliverTrackInfo, error codes -3 and -1 store the failing reference in lastBadHtml,
 * and all other codes are ignored.
 */
package com.zalmeno.didikempot.offline;

final class Audio554957$16 implements StreamMetadataTask.Listener {

final Audio554957 audio;
final AudioItem item;

Audio554957$16(Audio554957 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onMetadata(StreamMetadata streamMetadata) {
	Audio554957.deliverTrackInfo(this.audio, this.item, streamMetadata);
}

@Override
public final void onError(String reference, int error) {
	switch (error) {
		case -3:
		case -1:
			this.audio.lastBadHtml = reference;
			return;
		case -2:
		default:
			return;
	}
}
}
