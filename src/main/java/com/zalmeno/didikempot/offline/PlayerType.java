/*
 * Lists the playback modes; STREAM is the only one and the stored default.
 */
package com.zalmeno.didikempot.offline;

/** How the app plays its audio. */
enum PlayerType {
	STREAM
}
