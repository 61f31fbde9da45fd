package com.zalmeno.didikempot.offline;

final class Audio555829$16 implements StreamMetadataTask.Listener {
	final Audio555829 audio;
    final AudioItem item;
	
	Audio555829$16(Audio555829 Audio555829, AudioItem AudioItem) {
		audio = Audio555829;
        item = AudioItem;
	}
	
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
        Audio555829.access$3300(audio, item, streamMetadata);
    }
	
	@Override
	public final void onError(String title, int hashCode) {
        // Only codes -3 and -1 keep the reported reference as lastBadHtml. Every other code is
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
