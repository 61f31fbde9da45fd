package com.zalmeno.didikempot.offline;

final class Audio555829$18 implements Runnable {
	final Audio555829 audio;
    final AudioItem item;
	
	Audio555829$18(Audio555829 Audio555829, AudioItem AudioItem) {
		audio = Audio555829;
        item = AudioItem;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio555829.access$5300(audio);
        Audio555829.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio555829.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
