/*
 * Fills the track info fields of an Audio554958 screen from a TrackMetadata result for one
 * AudioItem, then shows dialog 2. Dialog 3 and the pending request are cleared first. The item
 * supplies the title and description, the result supplies the rest, and analytics logs the
 * MediaMetadata source.
 */
package com.zalmeno.didikempot.offline;

final class Audio554958$17 implements TrackInfoCallback {
	final Audio554958 audio;
    final AudioItem item;
	
	Audio554958$17(Audio554958 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
	    audio.removeDialog(3);
	    Audio554958.clearTrackInfoRequest(audio);
        audio.trackInfoTitle = item.title;
        
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
            
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        // The shoutcast field is always cleared on this path, whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio554958.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio554958.removeTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
