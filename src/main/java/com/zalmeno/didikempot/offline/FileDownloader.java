/*
 * Runs as a started service that hands each download request to a single worker thread, so files
 * are fetched one at a time. Each request becomes a Download kept in a main-thread list; a CANCEL
 * intent flags the entries with the same URI. The worker streams the body into a .part file,
 * renames it when complete and sends local broadcasts named PREFIX plus a state, each carrying the
 * request's extras. When a download ends, the main thread drops it from the list and the service
 * stops once the list is empty.
 */
package com.zalmeno.didikempot.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <h1>FileDownloader</h1>
 * Downloads files one after another on a worker thread. CANCEL is handled at once and reaches a
 * queued or running download. Each download ends in one of DOWNLOADED, CANCELLED or ERROR.
 **/
public class FileDownloader extends Service {
	private static final String PREFIX = "com.zalmeno.didikempot.offline.FileDownloader.broadcast.";
	private static final String EXTRA = "com.zalmeno.didikempot.offline.extra.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	// queued and running downloads; touched on the main thread only
	private final List<Download> downloads = new ArrayList<>();

	private final class Download implements Runnable {
		final Intent request;
		final String key;
		volatile boolean cancelled;
		Future<?> future;

		Download(final Intent request) {
			this.request = request;
			this.key = request.getStringExtra(EXTRA + "FROM_URI");
		}

		@Override
		public void run() {
			try {
				if (cancelled)
					broadcast("CANCELLED", null);
				else
					download();
			} finally {
				// Removal is posted to the main thread, which owns the downloads list, and happens
				// whether the download succeeded, failed or was cancelled.
				handler.post(() -> finished(this));
			}
		}

		private void download() {
			final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
			final File file = new File(toPath);
			// Bytes go to a side file first; the target path is written only by the final rename,
			// after the whole body has arrived.
			final File part = new File(toPath + ".part");
			HttpURLConnection conn = null;
			broadcast("DOWNLOADING", null);
			try {
				conn = (HttpURLConnection) new URL(key).openConnection();
				final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null)
					conn.setRequestProperty("Accept", accept);
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				final int code = conn.getResponseCode();
				// Any status outside 200..299, e.g. 404, ends as ERROR with the code and URI in
				// the message.
				if (code < 200 || code >= 300) {
					broadcast("ERROR", "HTTP " + code + " " + key);
					return;
				}
				String type = conn.getContentType();
				final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && refused != null) {
					// Parameters are cut off and case folded, so "Audio/MPEG; charset=x" is
					// compared as "audio/mpeg".
					type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
					if (refused.contains(type)) {
						broadcast("ERROR", "Unacceptable type " + type + " " + key);
						return;
					}
				}
				final long total = conn.getContentLengthLong();
				long done = 0;
				long lastReport = 0;
				file.getParentFile().mkdirs();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					final byte[] buffer = new byte[16384];
					int n;
					// The cancel flag is checked before every read, so after a cancel at most the
					// buffer already being read is written.
					while (!cancelled && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						final long now = System.currentTimeMillis();
						// Progress goes out at most once per 500 ms; lastReport starts at 0, so
						// the first chunk is always reported.
						if (now - lastReport >= 500) {
							lastReport = now;
							progress(done, total);
						}
					}
				}
				if (cancelled) {
					part.delete();
					broadcast("CANCELLED", null);
					return;
				}
				// When the server sent no length, getContentLengthLong gives -1 and the final
				// report uses the byte count as the total, e.g. 12000 of 12000.
				progress(done, total > 0 ? total : done);
				if (!part.renameTo(file))
					throw new IOException("Cannot write " + toPath);
				broadcast("DOWNLOADED", null);
			} catch (IOException | RuntimeException err) {
				// Any failure deletes the partial file and reports the exception text as ERROR.
				part.delete();
				broadcast("ERROR", err.toString());
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}

		private void progress(final long done, final long total) {
			final Intent intent = reply("PROGRESS");
			intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
			intent.putExtra(EXTRA + "TOTAL_BYTES", total);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}

		// every reply echoes the request's extras
		private Intent reply(final String what) {
			final Intent intent = new Intent(PREFIX + what);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (request.getExtras() != null)
				intent.putExtras(request.getExtras());
			return intent;
		}

		void broadcast(final String what, final String message) {
			final Intent intent = reply(what);
			if (message != null)
				intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.zalmeno.didikempot.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final String key = intent.getStringExtra(EXTRA + "FROM_URI");
			// A copy is iterated because matching entries are removed from the list inside the
			// loop.
			for (Download download : new ArrayList<>(downloads))
				if (key != null && key.equals(download.key)) {
					download.cancelled = true;
					// a queued download never runs: answer for it here
					if (download.future.cancel(false)) {
						download.broadcast("CANCELLED", null);
						downloads.remove(download);
					}
				}
			// With nothing left to run the service stops; stopSelf(startId) has no effect if a
			// newer start request has arrived since.
			if (downloads.isEmpty())
				stopSelf(startId);
		} else if (intent != null) {
			final Download download = new Download(intent);
			downloads.add(download);
			// The future is stored before the main thread can handle another intent, so a later
			// CANCEL always finds it set.
			download.future = worker.submit(download);
		}
		return START_NOT_STICKY;
	}

	private void finished(final Download download) {
		downloads.remove(download);
		if (downloads.isEmpty())
			stopSelf();
	}

	@Override
	public void onDestroy() {
		// Every entry is flagged so a running copy stops at its next check, and each entry whose
		// future cancel succeeds gets a CANCELLED broadcast here.
		for (Download download : downloads) {
			download.cancelled = true;
			if (download.future.cancel(false))
				download.broadcast("CANCELLED", null);
		}
		downloads.clear();
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
