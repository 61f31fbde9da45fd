/*
 * Callback for a track info lookup on one item. It dismisses the progress dialog, fills the
 * Audio554957 track info fields from the item and the returned metadata, opens the track info
 * dialog and logs an analytics event.
 */
package com.zalmeno.didikempot.offline;

final class Audio554957$17 implements TrackInfoCallback {

final Audio554957 audio;

final AudioItem item;

Audio554957$17(Audio554957 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onResult(TrackMetadata metadata) {
	// The progress dialog is removed before the track info dialog is filled and shown.
	this.audio.removeDialog(Audio554957.DIALOG_GETTING_METADATA);

	Audio554957.clearTrackInfoRequest(this.audio);

	this.audio.trackInfoTitle = this.item.title;

	// A null result still opens the dialog, with artist, album and year left blank.
	if (metadata != null) {
		this.audio.trackInfoArtist = metadata.artist;
		this.audio.trackInfoAlbum = metadata.album;
		this.audio.trackInfoYear = metadata.year;
	}
	else {
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
	}

	this.audio.trackInfoShoutcast = "";
	this.audio.trackInfoDescription = this.item.description;

	Audio554957.resetTrackInfoScroll(this.audio);

	this.audio.trackInfoShowing = true;

	Audio554957.removeTrackInfoDialog(this.audio);

	this.audio.showDialog(Audio554957.DIALOG_AUDIO_TRACK_INFO);

	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
