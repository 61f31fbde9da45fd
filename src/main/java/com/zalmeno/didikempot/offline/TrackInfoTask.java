package com.zalmeno.didikempot.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track-info dialog shows. Every task reports to its consumer
 * on the main thread, a cancelled one with (null, true).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	public interface IConsumer {
		default void consume(StreamMetadata metadata) {}

		default void onAudioMetadataRetrieved(Object result, boolean isCancelled) {
			if (!isCancelled) consume(result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
		}
	}

	final IConsumer consumer;

	TrackInfoTask(IConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	protected void onCancelled(Object result) {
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
	static void deliverTags(Object result, TrackInfoCallback callback, Runnable fallback, IConsumer consumer) {
		if (result instanceof TrackMetadata && callback != null) {
			callback.onResult((TrackMetadata) result);
		} else if (result == null && fallback != null) {
			fallback.run();
		} else {
			consumer.onAudioMetadataRetrieved(StreamMetadata.empty(), false);
		}
	}
}
