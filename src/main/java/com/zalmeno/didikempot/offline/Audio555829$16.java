/*
 * Listens for a stream metadata lookup for one AudioItem of an Audio555829 screen. Metadata is
 * forwarded with the item to Audio555829.deliverTrackInfo, and an error with code -3 or -1 records
 * its reference on the screen.
 */
package com.zalmeno.didikempot.offline;

final class Audio555829$16 implements StreamMetadataTask.Listener {
	final Audio555829 audio;
    final AudioItem item;
	
	Audio555829$16(Audio555829 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
        Audio555829.deliverTrackInfo(audio, item, streamMetadata);
    }
	
	@Override
	public final void onError(String reference, int error) {
        // Only codes -3 and -1 keep the reported reference as lastBadHtml. Every other code is
        // ignored.
        switch(error) {
            case -3:
            case -1:
                audio.lastBadHtml = reference;
                
            default:
                // After storing, -3 and -1 fall through to this return, so every error code ends
                // here.
                return;
        }
    }
}
