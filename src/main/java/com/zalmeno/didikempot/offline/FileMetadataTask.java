/*
 * Opens a local path or an http(s) URL with MediaMetadataRetriever on a background thread and
 * returns what readTags builds, or null when opening or reading throws.
 */
package com.zalmeno.didikempot.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file, or of a remote track by its URL.
 */
public class FileMetadataTask extends TrackInfoTask<String> {
	public FileMetadataTask(TrackInfoTask.IConsumer consumer) {
		super(consumer);
	}

	/**
	 * Returns the TrackMetadata, or null when the file could not be read.
	 */
	@Override
	protected Object doInBackground(String... params) {
		String path = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A path alone opens only local files; a URL needs the headers form.
			if (path.startsWith("http://") || path.startsWith("https://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The retriever is released on every path, failure included, to free its native
				// resources.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
