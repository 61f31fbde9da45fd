/*
 * Runnable that opens dialog 2 showing only the item's title and description, with every metadata
 * field empty. It first dismisses dialog 3 and clears the pending request, and analytics records
 * the AssetFileDescriptor error source.
 */
package com.zalmeno.didikempot.offline;

final class Audio554958$18 implements Runnable {
	final Audio554958 audio;
    final AudioItem item;
	
	Audio554958$18(Audio554958 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio554958.clearTrackInfoRequest(audio);
        // The old track info dialog is removed before any field is set here, while the result
        // callback does this after the fields are filled.
        Audio554958.removeTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio554958.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
