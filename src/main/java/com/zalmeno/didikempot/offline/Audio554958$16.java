package com.zalmeno.didikempot.offline;

final class Audio554958$16 implements StreamMetadataTask.Listener {
	final Audio554958 audio;
    final AudioItem item;
	
	Audio554958$16(Audio554958 Audio554958, AudioItem AudioItem) {
		audio = Audio554958;
        item = AudioItem;
	}
	
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
        Audio554958.access$3300(audio, item, streamMetadata);
    }
	
	@Override
	public final void onError(String title, int hashCode) {
        // Only codes -3 and -1 keep the reported title in lastBadHtml. Every other code is
        // ignored.
        switch(hashCode) {
            case -3:
            case -1:
                audio.lastBadHtml = title;
                
            default:
                return;
        }
    }
}
