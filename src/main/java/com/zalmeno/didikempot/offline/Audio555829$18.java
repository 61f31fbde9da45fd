/*
 * Runnable that shows SHOW_TRACK_INFO_DIALOG with only the item's title and description, leaving
 * every metadata field empty. It first dismisses GETTING_TRACK_INFO_DIALOG and clears the pending
 * request, and analytics records the AssetFileDescriptor error source.
 */
package com.zalmeno.didikempot.offline;

final class Audio555829$18 implements Runnable {
	final Audio555829 audio;
    final AudioItem item;
	
	Audio555829$18(Audio555829 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(Audio555829.GETTING_TRACK_INFO_DIALOG);
        Audio555829.clearTrackInfoRequest(audio);
        // Here the old track info dialog is removed before any field is set, while the result
        // callback removes it after filling the fields.
        Audio555829.removeTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio555829.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio555829.SHOW_TRACK_INFO_DIALOG);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
