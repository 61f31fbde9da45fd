/*
 * Deletes the file at the first given path on an AsyncTask background thread and hands true or
 * false to an optional callback on the main thread.
 */
package com.zalmeno.didikempot.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * <h1>FileDeleteTask</h1>
 * Deletes a file in the background and reports the result on the main thread.
 **/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(final Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only paths[0] is used; any further paths are ignored.
		final File file = new File(paths[0]);
		// a file that is already gone counts as deleted
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if (callback != null)
			callback.onResult(result);
	}
}
