package com.zalmeno.didikempot.offline;

final class Audio554958$17 implements TrackInfoCallback {
	final Audio554958 audio;
    final AudioItem item;
	
	Audio554958$17(Audio554958 Audio554958, AudioItem AudioItem) {
		audio = Audio554958;
        item = AudioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata trackInfo) {
	    // Dialog 3 is dismissed first so it never stays up under the info dialog 2.
	    audio.removeDialog(3);
	    Audio554958.access$5300(audio);
        audio.trackInfoTitle = item.title;
        
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
            
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio554958.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio554958.access$5500(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
