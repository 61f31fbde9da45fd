/*
 * Plain holder filled in by TrackInfoTask.readTags and passed to TrackInfoCallback.
 */
package com.zalmeno.didikempot.offline;

/**
 * Tags of an asset or file track; a tag the file lacks is null.
 */
public class TrackMetadata {
	String artist;
	String album;
	String year;
}
