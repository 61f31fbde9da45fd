/*
 * Reads a bundled asset's tags on a background thread with MediaMetadataRetriever, then hands the
 * descriptor and retriever back. The consumer is simply passed to TrackInfoTask. Any runtime
 * failure yields null.
 */
package com.zalmeno.didikempot.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset. The descriptor is closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetMetadataTask(TrackInfoTask.IConsumer consumer) {
		super(consumer);
	}

	/**
	 * Returns the TrackMetadata, or null when the asset could not be read.
	 */
	@Override
	protected Object doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length are needed because an asset descriptor can point into a
			// larger file. Passing the descriptor alone would make the retriever read from that
			// file's start.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The retriever is released before the descriptor is closed. A failing close is only
			// logged, so the result already chosen is still returned.
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
