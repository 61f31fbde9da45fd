/*
 * Fallback path with no metadata. It clears the pending request and the old dialog, opens the
 * track info dialog with only the item's title and description, and logs the error label to
 * analytics.
 */
package com.zalmeno.didikempot.offline;

final class Audio554957$18 implements Runnable {

final Audio554957 audio;
final AudioItem item;

Audio554957$18(Audio554957 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void run() {
	this.audio.removeDialog(Audio554957.DIALOG_GETTING_METADATA);

	Audio554957.clearTrackInfoRequest(this.audio);
	Audio554957.removeTrackInfoDialog(this.audio);

	this.audio.trackInfoTitle = this.item.title;
	this.audio.trackInfoArtist = "";
	this.audio.trackInfoAlbum = "";
	this.audio.trackInfoYear = "";
	this.audio.trackInfoShoutcast = "";
	this.audio.trackInfoDescription = this.item.description;

	Audio554957.resetTrackInfoScroll(this.audio);

	this.audio.trackInfoShowing = true;

	this.audio.showDialog(Audio554957.DIALOG_AUDIO_TRACK_INFO);

	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
