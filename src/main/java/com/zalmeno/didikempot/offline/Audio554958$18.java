package com.zalmeno.didikempot.offline;

final class Audio554958$18 implements Runnable {
	final Audio554958 audio;
    final AudioItem item;
	
	Audio554958$18(Audio554958 Audio554958, AudioItem AudioItem) {
		audio = Audio554958;
        item = AudioItem;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio554958.access$5300(audio);
        Audio554958.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio554958.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
