/*
 * Shared base of AsyncTasks whose result is routed on the main thread to a callback, a fallback or
 * the consumer. Subclasses produce the result in doInBackground. onPostExecute here picks the
 * receiver by the result's type and by which receivers were set, so setCallback and setFallback
 * must come before the result.
 */
package com.zalmeno.didikempot.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track-info dialog shows. Results arrive on the main thread:
 * tags at the callback, a failed tag read at the fallback and stream figures at the listener, where
 * these are set; otherwise the consumer gets them. A cancelled task reports (null, true) to its
 * consumer.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	public interface IConsumer {
		default void consume(StreamMetadata metadata) {}

		default void onAudioMetadataRetrieved(Object result, boolean isCancelled) {
			// A cancel, reported with isCancelled true, reaches no consume call; any result that
			// is not a StreamMetadata becomes the empty instance.
			if (!isCancelled) consume(result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
		}
	}

	final IConsumer consumer;
	// For the tag-reading tasks: who gets the tags, and who runs when they can't be read.
	private TrackInfoCallback callback;
	private Runnable fallback;

	TrackInfoTask(IConsumer consumer) {
		this.consumer = consumer;
	}

	public void setCallback(TrackInfoCallback callback) {
		this.callback = callback;
	}

	public void setFallback(Runnable fallback) {
		this.fallback = fallback;
	}

	@Override
	protected void onCancelled(Object result) {
		// Sends a null result with true, so the default consumer ignores it.
		consumer.onAudioMetadataRetrieved(null, true);
	}

	/**
	 * Artist, album and year of the retriever's data source; absent tags stay null.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}

	/**
	 * Tags go to the callback, a failed read to the fallback; without either the consumer gets the
	 * empty stream metadata.
	 */
	@Override
	protected void onPostExecute(Object result) {
		// A TrackMetadata without a callback, or null without a fallback, reaches the consumer as
		// the empty instance, not as the tags.
		if (result instanceof TrackMetadata && callback != null) {
			callback.onResult((TrackMetadata) result);
		} else if (result == null && fallback != null) {
			fallback.run();
		} else {
			consumer.onAudioMetadataRetrieved(StreamMetadata.empty(), false);
		}
	}
}
