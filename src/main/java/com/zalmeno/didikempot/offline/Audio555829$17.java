/*
 * Fills the track info fields of an Audio555829 screen for one AudioItem from a TrackMetadata
 * result and shows SHOW_TRACK_INFO_DIALOG. The item always gives the title and description, while
 * the result gives artist, album and year. Analytics records the MediaMetadata source after the
 * dialog is shown.
 */
package com.zalmeno.didikempot.offline;

final class Audio555829$17 implements TrackInfoCallback {
	final Audio555829 audio;
    final AudioItem item;
	
	Audio555829$17(Audio555829 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
	    // The progress dialog is dismissed first so it never stays up under the track info dialog.
	    audio.removeDialog(Audio555829.GETTING_TRACK_INFO_DIALOG);
	    Audio555829.clearTrackInfoRequest(audio);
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
        
        // The shoutcast field is cleared on every path here, whatever the metadata contains.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio555829.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The old track info dialog is removed only after every field is set, just before the new
        // one is shown.
        Audio555829.removeTrackInfoDialog(audio);
        audio.showDialog(Audio555829.SHOW_TRACK_INFO_DIALOG);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
