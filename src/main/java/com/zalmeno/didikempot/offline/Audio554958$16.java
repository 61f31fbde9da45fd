/*
 * Listens for a stream metadata lookup on behalf of one AudioItem of an Audio554958 screen. A
 * result is passed with the item to Audio554958.deliverTrackInfo, and an error with code -3 or -1
 * stores its reference on the screen.
 */
package com.zalmeno.didikempot.offline;

final class Audio554958$16 implements StreamMetadataTask.Listener {
	final Audio554958 audio;
    final AudioItem item;
	
	Audio554958$16(Audio554958 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
        Audio554958.deliverTrackInfo(audio, item, streamMetadata);
    }
	
	@Override
	public final void onError(String reference, int error) {
        // Only codes -3 and -1 keep the reported reference in lastBadHtml. Every other code is
        // ignored.
        switch(error) {
            case -3:
            case -1:
                audio.lastBadHtml = reference;
                
            default:
                // Codes -3 and -1 fall through to this return after storing, so every code leaves
                // here.
                return;
        }
    }
}
