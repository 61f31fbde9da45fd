/*
 * Fetches the 7.html status page of a stream's server off the main thread and turns its body into
 * a StreamMetadata. doInBackground returns either that object or an Integer error code, and
 * onPostExecute tells them apart by type. It hands metadata to the listener or the consumer, and
 * errors to both. A listener must be set before the result arrives; a cancelled task ends in
 * onCancelled instead, which reports -2.
 */
package com.zalmeno.didikempot.offline;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page 7.html beside a live stream:
 * {@code <body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>}.
 * Error codes: -1 no or invalid page, -2 cancelled or interrupted, -3 HTTP or I/O error.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

	public interface Listener {
		void onMetadata(StreamMetadata metadata);

		void onError(String reference, int error);
	}

	private static final int TIMEOUT_MILLIS = 10000;
	// SHOUTcast v1 answers 7.html only to browsers; other clients get the audio stream.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	// The page is a few hundred bytes; reading stops here if a server sends audio instead.
	private static final int MAX_PAGE_CHARS = 8192;

	private Listener listener;
	/**
	 * Kept from doInBackground so the error callbacks can name the stream that failed.
	 */
	private String url;

	public StreamMetadataTask(TrackInfoTask.IConsumer consumer) {
		super(consumer);
	}

	public void setListener(StreamMetadataTask.Listener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the StreamMetadata, or an Integer error code.
	 */
	@Override
	protected Object doInBackground(String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -3;
			}
			StringBuilder html = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[1024];
				int n;
				// The cap is checked before each read, so up to 1023 chars past it may be kept; a
				// chunk read after cancel is dropped.
				while (html.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1 && !isCancelled()) {
					html.append(buffer, 0, n);
				}
			} finally {
				reader.close();
			}
			if (isCancelled()) {
				return -2;
			}
			StreamMetadata metadata = parse(html.toString());
			if (metadata == null) return -1;
			return metadata;
		} catch (IOException e) {
			// An I/O failure after cancel counts as -2, otherwise as -3.
			return isCancelled() ? -2 : -3;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Null unless the body holds the seven fields. The song title is the rest after the sixth
	 * comma, so it may hold commas.
	 */
	static StreamMetadata parse(String html) {
		// Tags are searched in a lower-cased copy so <BODY> also matches, while the fields are cut
		// from the original text at the same indices.
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body>");
		// Starting at start + 1 keeps the closing tag after the opening one; with no <body> the
		// search starts at 0, and the check below rejects the page anyway.
		int end = lower.indexOf("</body>", start + 1);
		if (start < 0 || end < 0) return null;
		// The limit of 7 stops splitting after the sixth comma: the body 3,1,10,100,7,128,Song,
		// Live gives fields[6] = "Song, Live".
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) return null;
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title comes HTML-escaped.
		metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
		return metadata;
	}

	@Override
	protected void onPostExecute(Object result) {
		// With a listener set, metadata reaches only the listener; errors reach the listener and
		// also send the empty instance to the consumer.
		if (result instanceof StreamMetadata) {
			if (listener != null) {
				listener.onMetadata((StreamMetadata) result);
			} else {
				consumer.onAudioMetadataRetrieved(result, false);
			}
		} else {
			if (listener != null) listener.onError(url, (Integer) result);
			consumer.onAudioMetadataRetrieved(StreamMetadata.empty(), false);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		if (listener != null) listener.onError(url, -2);
		super.onCancelled(result);
	}
}
