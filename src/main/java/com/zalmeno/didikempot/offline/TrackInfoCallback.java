/*
 * Receives, on the main thread, the tags a task read.
 */
package com.zalmeno.didikempot.offline;

/**
 * Receives the tags an asset or file metadata task read.
 */
public interface TrackInfoCallback {
	void onResult(TrackMetadata metadata);
}
