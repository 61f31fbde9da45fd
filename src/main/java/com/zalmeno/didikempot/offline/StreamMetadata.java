/*
 * Holds the listener counts, status, bitrate and song title that StreamMetadataTask.parse fills in
 * from a status page.
 */
package com.zalmeno.didikempot.offline;

/**
 * Figures of a live stream from its SHOUTcast status page. empty() is one shared instance that
 * callers compare with ==.
 */
public class StreamMetadata {
	/**
	 * Never filled in, so its figures stay 0.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
